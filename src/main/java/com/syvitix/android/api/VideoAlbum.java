package com.syvitix.android.api;

/**
 * A video playlist as video.getAlbums returns it.
 */
public class VideoAlbum {
	public int id;
	public String title;
}
