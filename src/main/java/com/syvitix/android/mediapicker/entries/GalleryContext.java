package com.syvitix.android.mediapicker.entries;

import com.syvitix.android.mediapicker.gallery.AlbumsListFragment;
import com.syvitix.android.mediapicker.gallery.ImageViewerFragment;
import com.syvitix.android.mediapicker.gallery.ImagesGridFragment;

/**
 * What the picker is showing: the album list, the open album's grid, the viewer and the image in
 * it, and the camera album once found.
 */
public class GalleryContext {
   public AlbumsListFragment albumsFragment;
   public ImagesGridFragment currentAlbumFragment;
   public ImageViewerFragment currentViewerFragment;
   public ImageEntry currentImage;
   public int currentImageIndex = -1;
   public int currentAlbumIndex;
   public int currentCameraBucketId;
   public boolean currentCameraBucketFound;

   public boolean hasAlbumsFragment() {
      return this.albumsFragment != null;
   }
}
