/*
 * Gallery view callbacks: an item hovered at a position, select mode starting and closing, and a
 * touch event for single-image selection.
 */
package com.syvitix.android.mediapicker.entries;

import android.view.MotionEvent;
import android.view.View;

public interface GalleryCallback {
   void onItemOvered(View parent, int position, View item);

   void onSelectModeClosed(View view);

   void onSelectModeStarted(View view);

   boolean selectSingleImage(View view, MotionEvent event);
}
