/*
 * Mutable holder that pairs an image id with its loaded bitmap, a load time and a temporary flag.
 */
package com.syvitix.android.mediapicker.entries;

import android.graphics.Bitmap;

public class ImageDataEntry {
   private Bitmap bitmap;
   private int imageId;
   /**
    * Load time in milliseconds, read and written through getLoadedIn and setLoadedIn.
    */
   private int ms;
   /**
    * Set through setIsTemp as byte 1 for true and 0 for false.
    */
   private byte temp;

   public ImageDataEntry(int imageId) {
      this.imageId = imageId;
   }

   public Bitmap getBitmap() {
      return this.bitmap;
   }

   public int getImageId() {
      return this.imageId;
   }

   public int getLoadedIn() {
      return this.ms;
   }

   public void setBitmap(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   public void setImageId(int imageId) {
      this.imageId = imageId;
   }

   public void setIsTemp(boolean isTemp) {
      byte value;
      if(isTemp) {
         value = 1;
      } else {
         value = 0;
      }

      this.temp = value;
   }

   public void setLoadedIn(int ms) {
      this.ms = ms;
   }
}
