/*
 * A playlist's id and title, held as a plain value.
 */
package com.syvitix.android;

public class AudioPlaylist {
	public int id;
	public String title;

	public AudioPlaylist(int id, String title){
		this.id=id;
		this.title=title;
	}
}
