/*
 * Callback base in which only image styling and position changes must be implemented. Background,
 * click, dismiss and zoom events do nothing by default, so subclasses override only what they
 * need.
 */
package com.syvitix.android.mediapicker.entries;

import android.view.View;

public abstract class IVCallback {
   public abstract void onImageStyled(ImageEntry entry);

   public abstract void onPositionChanged(int position, ImageEntry entry);

   public void onBackgroundUpdate(float value) {
   }

   public void onClick(View view) {
   }

   public void onDismiss() {
   }

   public void onPrepareDismiss() {
   }

   public void onZoomChanged(float zoom, float max, float min) {
   }
}
