/*
 * An Entry holding a Bitmap plus a failed flag. setFailed is the only writer, so once set the flag
 * stays true.
 */
package com.syvitix.android.mediapicker.entries;

import android.graphics.Bitmap;

public class BitmapEntry extends Entry<Bitmap> {
   private boolean failed;

   public BitmapEntry() {
   }

   public BitmapEntry(Bitmap bitmap) {
      this.set(bitmap);
   }

   public boolean getFailed() {
      return this.failed;
   }

   public void setFailed() {
      this.failed = true;
   }
}
