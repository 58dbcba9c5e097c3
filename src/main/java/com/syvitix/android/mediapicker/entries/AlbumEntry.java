/*
 * Holds one media album: its bucket id and name, its images, a preview image, and selection counts
 * with their display strings. addImage and addImageToBeginning also choose the preview and
 * increase the selected count for checked entries. The object is Parcelable. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order, and the preview is
 * stored as its index in images.
 */
package com.syvitix.android.mediapicker.entries;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.android.mediapicker.providers.LangProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlbumEntry implements Parcelable, Serializable {
   /**
    * Rebuilds an album from a parcel through the private constructor.
    */
   public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
      public AlbumEntry createFromParcel(Parcel parcel) {
         return new AlbumEntry(parcel);
      }

      public AlbumEntry[] newArray(int size) {
         return new AlbumEntry[size];
      }
   };
   /**
    * Boxed, but getBucketId and hashCode unbox it. Every constructor sets it, so it is non-null on
    * these paths.
    */
   private Integer bucket_id;
   private String bucket_name;
   private String counter;
   private boolean hasNext;
   private List<ImageEntry> images;
   /**
    * Kept as byte 1 or 0 so writeToParcel can write it directly with writeByte.
    */
   private byte isCamera;
   private ImageEntry preview;
   private int preview_id;
   private int selected_count;
   private String selected_counter;

   public AlbumEntry(int bucketId, String bucketName, int previewId) {
      this.bucket_id = bucketId;
      this.bucket_name = bucketName;
      this.preview_id = previewId;
      this.images = new ArrayList();
   }

   /**
    * The read order must mirror writeToParcel field by field. A field added in one place but not
    * the other shifts every later read.
    */
   private AlbumEntry(Parcel parcel) {
      this.bucket_id = parcel.readInt();
      this.preview_id = parcel.readInt();
      this.bucket_name = parcel.readString();
      int imageCount = parcel.readInt();
      this.images = new ArrayList();

      for(int i = 0; i < imageCount; ++i) {
         this.images.add(new ImageEntry(parcel));
      }

      int previewIndex = parcel.readInt();
      // An index of -1 restores a null preview. Otherwise the preview is the same object as that
      // list element, not a copy.
      this.preview = previewIndex < 0 ? null : this.images.get(previewIndex);
      this.isCamera = parcel.readByte();
      this.hasNext = parcel.readByte() == 1;
      this.selected_count = parcel.readInt();
      this.selected_counter = parcel.readString();
      this.counter = parcel.readString();
   }

   /**
    * Changes the preview only when the album is still empty or force is set. For example, the
    * first addImage on an empty album sets the preview, and later calls leave it alone.
    */
   private void updateThumbnailForAlbum(ImageEntry entry, boolean force) {
      if(this.images.size() == 0 || force) {
         this.preview_id = entry.getImageId();
         this.preview = entry;
      }

   }

   /**
    * Unlike addImageToBeginning, this does not refresh counter, so callers must call updateCounter
    * themselves.
    */
   public void addImage(ImageEntry entry) {
      this.updateThumbnailForAlbum(entry, false);
      this.images.add(entry);
      if(entry.getIsChecked()) {
         this.incrementSelectedCount(true);
      }

   }

   /**
    * Always makes the new entry the preview, because force is true.
    */
   public void addImageToBeginning(ImageEntry entry) {
      this.updateThumbnailForAlbum(entry, true);
      this.images.add(0, entry);
      this.updateCounter();
      if(entry.getIsChecked()) {
         this.incrementSelectedCount(true);
      }

   }

   public int describeContents() {
      return 0;
   }

   public int getBucketId() {
      return this.bucket_id.intValue();
   }

   public String getBucketName() {
      return this.bucket_name;
   }

   public int getCount() {
      return this.images.size();
   }

   public String getCounter() {
      return this.counter;
   }

   public boolean getHasNext() {
      return this.hasNext;
   }

   public List<ImageEntry> getImages() {
      return this.images;
   }

   public boolean getIsCamera() {
      boolean result;
      if(this.isCamera == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public ImageEntry getPreview() {
      return this.preview;
   }

   public int getPreviewId() {
      return this.preview_id;
   }

   public int getSelectedCount() {
      return this.selected_count;
   }

   public String getSelectedCounter() {
      return this.selected_counter;
   }

   /**
    * Based only on bucket id, so albums with the same bucket hash alike.
    */
   public int hashCode() {
      return this.bucket_id.hashCode();
   }

   /**
    * Adds plus or minus one with no lower bound, so a decrement at 0 gives -1. It then rebuilds
    * selected_counter as the lowercased localized string 16, then ": ", then the count, for
    * example count 2 incremented gives "...: 3".
    */
   public void incrementSelectedCount(boolean increment) {
      int count = this.selected_count;
      byte delta;
      if(increment) {
         delta = 1;
      } else {
         delta = -1;
      }

      this.selected_count = delta + count;
      StringBuilder builder = new StringBuilder(String.valueOf(LangProvider.getLocalizedString(16).toLowerCase())).append(": ");
      count = this.selected_count;
      this.selected_counter = builder.append(count).toString();
   }

   public void setBucketId(int bucketId) {
      this.bucket_id = bucketId;
   }

   public void setBucketName(String bucketName) {
      this.bucket_name = bucketName;
   }

   public void setCounter(String counter) {
      this.counter = counter;
   }

   public void setHasNext() {
      this.hasNext = true;
   }

   public void setIsCamera(boolean isCamera) {
      byte value;
      if(isCamera) {
         value = 1;
      } else {
         value = 0;
      }

      this.isCamera = value;
   }

   public void setPreviewId(int previewId) {
      this.preview_id = previewId;
   }

   /**
    * Formats the image count with localized plural string 80.
    */
   public void updateCounter() {
      this.setCounter(LangProvider.getLocalizedPluralString(80, this.getCount()));
   }

   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(this.bucket_id);
      parcel.writeInt(this.preview_id);
      parcel.writeString(this.bucket_name);
      parcel.writeInt(this.images.size());
      Iterator iterator = this.images.iterator();

      while(iterator.hasNext()) {
         ImageEntry entry = (ImageEntry)iterator.next();
         entry.writeToParcel(parcel, flags);
      }

      // indexOf gives -1 when preview is null or not in the list, and the constructor turns -1
      // back into null.
      parcel.writeInt(this.images.indexOf(this.preview));
      parcel.writeByte(this.isCamera);
      parcel.writeByte((byte)(this.hasNext ? 1 : 0));
      parcel.writeInt(this.selected_count);
      parcel.writeString(this.selected_counter);
      parcel.writeString(this.counter);
   }
}
