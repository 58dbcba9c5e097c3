/*
 * Ties album-loading callbacks to a view. post schedules a runnable on that view after a delay in
 * milliseconds, and drops it when no view is bound.
 */
package com.syvitix.android.mediapicker.entries;

import android.view.View;

public abstract class AlbumsLoadCallback {
   public View bindedView;

   public AlbumsLoadCallback(View bindedView) {
      this.bindedView = bindedView;
   }

   public void post(Runnable runnable, int delay) {
      if(this.bindedView != null) {
         this.bindedView.postDelayed(runnable, (long)delay);
      }

   }

   public abstract void prepareListAnimation();
}
