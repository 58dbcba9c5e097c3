/*
 * Declares one callback that receives an opened image's index, entry, the full entry list and its
 * view.
 */
package com.syvitix.android.mediapicker.entries;

import com.syvitix.android.mediapicker.ui.LocalImageView;

import java.util.List;

public interface ImagesGridCallback {
    void onImageOpened(int index, ImageEntry entry, List<ImageEntry> imageList, LocalImageView image);
}
