/*
 * Passes position changes on to onPositionChanged only when the position differs from the last one
 * forwarded. Because the start value is -1, the first call fires for any position except -1.
 */
package com.syvitix.android.mediapicker.entries;

public abstract class IVNavigationListener {
   private int lastCallbackPosition = -1;

   public void changePosition(int position, ImageEntry entry) {
      if(position != this.lastCallbackPosition) {
         this.lastCallbackPosition = position;
         this.onPositionChanged(position, entry);
      }

   }

   public abstract void onPositionChanged(int position, ImageEntry entry);
}
