package com.syvitix.android.mediapicker.entries;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitix.android.mediapicker.providers.LruCacheProvider;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.Loggable;
import com.syvitix.android.mediapicker.utils.StrictCache;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ImageEntry implements Parcelable, Serializable {

    /**
     * Shared by every instance and counted down once per synthetic id, so temporary entries get 0,
     * -1, -2 and so on; nothing resets it.
     */
    private static int LAST_TEMP_IMAGE_ID = 0;
    private Integer imageId;
    private Integer bucketId;
    private int dateTaken;
    private String path;
    /**
     * Kept as a byte so it goes straight into a parcel; only the value 1 means checked, and isTemp
     * follows the same rule.
     */
    private byte isChecked;
    private byte isTemp;
    private int orientation;
    private int cropWidth;
    private int cropHeight;
    private StyleEntry style;
    private BitmapEntry data;

    /**
     * Set on the first getCacheKey call and reused after that, so a later style or temp change
     * does not alter the key.
     */
    private String cacheKey;
    private String cacheKeySmall;

    public ImageEntry(int bucketId, int imageId, int dateTaken, String path, int orientation) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        if (path != null && !path.startsWith("file://")) path = "file://" + path;
        this.path = path;
        this.orientation = orientation;
    }

    public ImageEntry(int imageId, String path, int orientation) {
        this.imageId = imageId;
        // No bucket is set, so hasBucket stays false; the date is the current time in seconds.
        this.dateTaken = getCurrentDateTaken();
        if (path != null && !path.startsWith("file://")) path = "file://" + path;
        this.path = path;
        this.orientation = orientation;
    }

    public ImageEntry(int bucketId, String path, boolean isTemp, int orientation) {
        // Arguments evaluate left to right, so the id is taken before the decrement and the date
        // uses the decremented counter: from 0 the id is 0 and dateTaken is now+1, the next entry
        // gets -1 and now+2, so entries made within one second still get distinct, rising dates.
        this(bucketId, LAST_TEMP_IMAGE_ID--, getCurrentDateTaken() + Math.abs(LAST_TEMP_IMAGE_ID), path, orientation);
        setIsTemp(isTemp);
    }

    /**
     * bucketId stays null here, so getBucketId throws on unboxing unless a bucket is set first.
     */
    public ImageEntry(Integer imageId) {
        this.imageId = imageId;
    }

    public ImageEntry(String path) {
        // The counter is used up even when initWithValues below replaces imageId and dateTaken
        // with parsed values.
        this.imageId = LAST_TEMP_IMAGE_ID--;
        this.dateTaken = getCurrentDateTaken() + Math.abs(LAST_TEMP_IMAGE_ID);
        if (path.startsWith("file://")) {
            this.path = path;
        } else {
            initWithValues(parseImagePath(path));
        }
    }

    public ImageEntry(HashMap<String, String> reader) {
        initWithValues(reader);
    }

    /**
     * Style and bitmap holder are shared with the original, not copied; isChecked and the cache
     * keys are not carried over, so the copy starts unchecked and computes its own keys.
     */
    public ImageEntry(ImageEntry other) {
        this.imageId = other.imageId;
        this.bucketId = other.bucketId;
        this.dateTaken = other.dateTaken;
        this.orientation = other.orientation;
        this.path = other.path;
        this.style = other.style;
        this.data = other.data;
        this.cropWidth = other.cropWidth;
        this.cropHeight = other.cropHeight;
        this.isTemp = other.isTemp;
    }

    public ImageEntry(Parcel parcel) {
        // bucketId is read as a nullable value to match writeValue in writeToParcel; every read
        // here must follow that method's order.
        this.bucketId = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.imageId = parcel.readInt();
        this.dateTaken = parcel.readInt();
        this.isChecked = parcel.readByte();
        this.cropWidth = parcel.readInt();
        this.cropHeight = parcel.readInt();
        this.path = parcel.readString();
        this.orientation = parcel.readInt();
        this.isTemp = parcel.readByte();

        // A flag byte of 1 means a StyleEntry follows in the parcel.
        byte hasStyle = parcel.readByte();
        if (hasStyle == 1) {
            this.style = StyleEntry.createFromParcel(parcel);
        }
    }

    public static final Parcelable.Creator<ImageEntry> CREATOR = new Parcelable.Creator<ImageEntry>() {
        @Override
        public ImageEntry createFromParcel(Parcel source) {
            return new ImageEntry(source);
        }

        @Override
        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };

    private static Comparator<ImageEntry> comparator;
    /**
     * Lazily builds one shared comparator that orders entries by ascending dateTaken, oldest
     * first.
     */
    public static Comparator<ImageEntry> getComparator() {
        if (comparator == null) {
            comparator = new Comparator<ImageEntry>() {
                @Override
                public int compare(ImageEntry a, ImageEntry b) {
                    return a.getDateTaken().compareTo(b.getDateTaken());
                }
            };
        }
        return comparator;
    }

    private static int getCurrentDateTaken() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private void initWithValues(HashMap<String, String> reader) {
        StyleEntry style = new StyleEntry();
        if (reader.containsKey("filter"))
            style.setFiltered(Integer.parseInt(reader.get("filter")));
        if (reader.containsKey("text"))
            style.setText(reader.get("text"));
        if (reader.containsKey("crop")) {
            // crop is a comma list of floats, e.g. "0.1,0.2,0.9,0.8" gives a four-element rect.
            String[] parts = reader.get("crop").split(",");
            float[] rect = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                rect[i] = Float.parseFloat(parts[i]);
            }
            style.setCropped(rect);
        }
        // Only the key's presence matters, not its value.
        if (reader.containsKey("enhanced"))
            style.setEnhanced(true);

        int imageId = Integer.parseInt(reader.get("image_id"));
        int orientation = Integer.parseInt(reader.get("orientation"));
        String path = reader.get("path");

        this.imageId = imageId;
        this.dateTaken = getCurrentDateTaken();
        if (path != null && !path.startsWith("file://")) path = "file://" + path;
        this.path = path;
        this.orientation = orientation;

        // Only the exact value "1" marks the entry as temporary.
        setIsTemp("1".equals(reader.get("temp")));
        setStyle(style);
    }

    public static HashMap<String, String> parseImagePath(String path) {
        Loggable.Log("Parsing image path %s", path);
        String[] pathParts = path.split("\\?");
        String query = pathParts[pathParts.length - 1];
        if (pathParts.length != 2) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < pathParts.length - 1; i++) {
                parts.add(pathParts[i]);
            }
            path = TextUtils.join("?", parts);
        } else {
            path = pathParts[0];
        }
        HashMap<String, String> result = new HashMap<String, String>();
        String[] computedQuery = query.split("&");
        for (String keyValue : computedQuery) {
            String[] str = keyValue.split("=");
            result.put(str[0], Uri.decode(str[1]));
        }

        path = path.substring("impick://".length(), path.length());
        result.put("path", "file://" + path);

        for (String key : result.keySet()) {
            Loggable.Error("Parsed %s -> %s", key, result.get(key));
        }
        return result;
    }

    /**
     * The full-size cache entry is evicted only while no style is applied; after that a style
     * holding nothing is dropped, so getIsStyled turns false.
     */
    public void checkStyleTopicality() {
        if (style != null) {
            if (!getUseAlternateThumb())
                StrictCache.instance().remove(getCacheKey(false));
            if (!style.getIsStyled())
                style = null;
        }
    }

    /**
     * Passing null recycles the current bitmap before the holder is dropped.
     */
    public void clearImageData() {
        setImageData((BitmapEntry) null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBucketId() {
        return bucketId;
    }

    /**
     * Temp entries are keyed by path because their ids are synthetic, others by imageId. The small
     * key adds the provider's suffix only while no style is applied; with applied styles both
     * sizes share one key.
     */
    public String getCacheKey(boolean useSmall) {
        if (cacheKey == null)
            cacheKey = LruCacheProvider.instance().getImageCacheKey(getIsStyled(), getIsTemp() ? path : imageId + "");

        if (useSmall && !getUseAlternateThumb()) {
            if (cacheKeySmall == null)
                cacheKeySmall = cacheKey + LruCacheProvider.instance().getSmallImageCacheKeySuffix();
            return cacheKeySmall;
        } else {
            return cacheKey;
        }
    }

    public int getCropHeight() {
        return cropHeight;
    }

    /**
     * "0" means no crop, both when unstyled and when the style has no crop data; otherwise the
     * floats are comma-joined, e.g. 0.1,0.2,0.9,0.8.
     */
    public String getCropKeys() {
        String cropString = "";
        if (!getIsStyled()) cropString = "0";
        else {
            float[] cData = getStyle().getCropData();
            if (cData == null) cropString = "0";
            else {
                for (float v : cData) {
                    cropString += (cropString.length() > 0 ? "," : "") + v;
                }
            }
        }
        return cropString;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public Integer getDateTaken() {
        return dateTaken;
    }

    public int getFilterId() {
        return getIsStyled() ? getStyle().getFilterId() : 0;
    }

    public BitmapEntry getImageData() {
        return data;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean getIsChecked() {
        return isChecked == 1;
    }

    /**
     * Failure is reported only while the holder still has a bitmap.
     */
    public boolean getIsImageFailed() {
        return data != null && data.get() != null && data.getFailed();
    }

    /**
     * A recycled bitmap counts as not loaded, so getIsThumb turns true after clearImageData.
     */
    public boolean getIsImageLoaded() {
        return data != null && data.get() != null && !data.get().isRecycled();
    }

    public boolean getIsLoaded() {
        return getIsImageLoaded();
    }

    public boolean getIsStyled() {
        return style != null;
    }

    public boolean getIsTemp() {
        return isTemp == 1;
    }

    public boolean getIsThumb() {
        return !getIsImageLoaded();
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPath() {
        return path;
    }

    public String getResultPath() {
        String result = "";
        if (!getIsStyled()) {
            return Uri.fromFile(new File(GalleryPickerUtils.getFilePath(path))).toString();
        } else {
            result = path;
            if (result.startsWith("file://")) {
                result = result.substring("file://".length(), result.length());
            }
            List<String> style = new ArrayList<>();
            if (getStyle().getIsFiltered())
                style.add("filter=" + getStyle().getFilterId());
            if (getStyle().getIsTexted())
                style.add("text=" + Uri.encode(getStyle().getText()));
            if (getStyle().getIsCropped()) {
                String crop = "";
                for (float aCropData : getStyle().getCropData()) {
                    crop += (crop.length() > 0 ? "," : "") + aCropData;
                }
                style.add("crop=" + Uri.encode(crop));
            }
            if (getStyle().getIsEnhanced())
                style.add("enhanced=1");

            style.add("image_id=" + imageId);
            style.add("orientation=" + orientation);
            if (getIsTemp()) style.add("temp=1");

            result = "impick://" + result + "?" + TextUtils.join("&", style);
        }
        return result;
    }

    public StyleEntry getStyle() {
        return getStyle(false);
    }

    public StyleEntry getStyle(boolean createIfNull) {
        if (createIfNull && style == null)
            style = new StyleEntry();
        return style;
    }

    public boolean getUseAlternateThumb() {
        return style != null && style.getAppliedStylesCount() > 0;
    }

    public boolean hasBucket() {
        return bucketId != null;
    }

    @Override
    public int hashCode() {
        // Hashes imageId only and throws if imageId is null.
        return imageId.hashCode();
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    /**
     * Reuses the existing holder when there is one, then passes it on so cropWidth and cropHeight
     * take the new bitmap's size.
     */
    public void setImageData(Bitmap newData) {
        if (this.data != null) {
            this.data.set(newData);
        } else {
            this.data = new BitmapEntry(newData);
        }
        setImageData(this.data);
    }

    /**
     * Crop size follows the bitmap's width and height. Passing null recycles the current bitmap
     * before dropping the holder, so no caller may draw it afterwards.
     */
    public void setImageData(BitmapEntry newData) {
        if (newData != null && newData.get() != null) {
            cropWidth = newData.get().getWidth();
            cropHeight = newData.get().getHeight();
        }
        if (newData == null && this.data != null && this.data.get() != null) {
            this.data.get().recycle();
        }
        this.data = newData;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked ? (byte) 1 : (byte) 0;
    }

    public void setIsTemp(boolean isTemp) {
        this.isTemp = isTemp ? (byte) 1 : (byte) 0;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setStyle(StyleEntry style) {
        this.style = style;
    }

    @Override
    public String toString() {
        return getResultPath();
    }

    public void toggleChecked() {
        setIsChecked(!getIsChecked());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor; imageId is written as a primitive, so a
        // null imageId throws here.
        dest.writeValue(bucketId);
        dest.writeInt(imageId);
        dest.writeInt(dateTaken);
        // Unchecked is written as 2, which still reads back as unchecked because getIsChecked
        // tests only for 1.
        dest.writeByte((byte)(getIsChecked() ? 1 : 2));
        dest.writeInt(cropWidth);
        dest.writeInt(cropHeight);
        dest.writeString(path);
        dest.writeInt(orientation);
        dest.writeByte(isTemp);
        if (style == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            style.writeToParcel(dest);
        }
    }
}
