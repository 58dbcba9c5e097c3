/*
 * Receives album list events: a chosen album with its position, and camera bucket ids found.
 */
package com.syvitix.android.mediapicker.entries;

public interface AlbumsListCallback {
   void onAlbumChosen(int position, AlbumEntry album);

   void onCameraAlbumFound(int bucketId);

   void onVKCameraAlbumFound(int bucketId);
}
