/*
 * Holds the edits applied to one picked media item: an enhance flag, a filter id, crop values and
 * overlay text. It keeps a running count of the enhance, crop and filter styles in stylesCount.
 * The setters and removeCropData change that count only when a style switches between present and
 * absent, while the copy constructor recounts it from the fields. createFromParcel reads fields in
 * the exact order writeToParcel writes them, so the two must change together. splitLinesByWidth
 * breaks the text into lines for a width and caches them until setText runs or a different width
 * is asked for.
 */
package com.syvitix.android.mediapicker.entries;

import android.os.Parcel;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class StyleEntry {
    /**
     * Counts the enhanced, cropped and filtered styles; text is never counted.
     */
    private byte stylesCount; // Styles count for bitmap
    /**
     * 1 means enhanced; any other value reads as not enhanced.
     */
    private byte isEnhanced;
    /**
     * A value of 0 or less means no filter.
     */
    private int filter_id;
    /**
     * null means not cropped.
     */
    private float[] cropData;
    /**
     * null means there is no text layer.
     */
    private String text;
    // Internal using data
    private int last_words_width;
    private List<String> lines;

    public StyleEntry() {}

    /**
     * Copies the style fields but not the cached lines; the crop array reference is shared, so
     * changing its elements affects both entries.
     */
    public StyleEntry(StyleEntry data) {
        filter_id = data.filter_id;
        cropData = data.cropData;
        text = data.text;
        isEnhanced = data.isEnhanced;
        stylesCount = getStyleCount();
    }

    public static StyleEntry createFromParcel(Parcel in) {
        StyleEntry styleEntry = new StyleEntry();
        styleEntry.stylesCount = in.readByte();
        styleEntry.isEnhanced = in.readByte();
        // Each optional value is preceded by a flag byte; a missing filter leaves filter_id at 0.
        if (in.readByte() == 1) styleEntry.filter_id = in.readInt();
        if (in.readByte() == 1) {
            int size = in.readInt();
            styleEntry.cropData = new float[size];
            for (int i = 0; i < size; ++i) styleEntry.cropData[i] = in.readFloat();
        }
        if (in.readByte() == 1) styleEntry.text = in.readString();
        return styleEntry;
    }

    private byte getStyleCount() {
        byte res = 0;
        if (getIsEnhanced()) res++;
        if (getIsCropped()) res++;
        if (getIsFiltered()) res++;
        return res;
    }

    private void updateStylesCount(boolean add) {
        // Callers pass whether the style is present after their change, so true adds one and false
        // subtracts one.
        stylesCount += add ? 1 : -1;
    }

    public int getAppliedStylesCount() { return stylesCount; }
    public float[] getCropData() { return cropData; }
    public int getFilterId() { return filter_id; }
    public boolean getIsCropped() { return cropData != null; }
    public boolean getIsEnhanced() { return isEnhanced == 1; }
    public boolean getIsFiltered() { return filter_id > 0; }
    public boolean getIsProcessed() { return getIsFiltered() || getIsEnhanced(); }
    public boolean getIsStyled() { return getIsFiltered() || getIsCropped() || getIsTexted() || getIsEnhanced(); }
    public boolean getIsTexted() { return text != null; }
    public String getText() { return text; }
    /**
     * Only the enhance flag and crop values form the key. For example, enhanced with crop {0.5,
     * 1.0} gives "10.5,1.0", and not enhanced and uncropped gives "00".
     */
    public String getTextureKey() {
        String result = "";
        if (!getIsCropped()) result = "0";
        else {
            for (float cd : cropData) {
                result += (result.length() > 0 ? "," : "") + cd;
            }
        }
        return (getIsEnhanced() ? "1" : "0") + result;
    }
    public int getTextureStylesCount() { return (getIsCropped() ? 1 : 0) + (getIsEnhanced() ? 1 : 0); }

    /**
     * Remove crop data from entry
     * @return Returns old data
     */
    public float[] removeCropData() {
        // Returning early keeps stylesCount from being decremented when nothing was cropped.
        if (cropData == null) return null;
        float[] data = cropData;
        cropData = null;
        // getIsCropped is now false, so this subtracts one.
        updateStylesCount(getIsCropped());
        return data;
    }

    public void setCropped(float[] data) {
        // References are compared, so passing the same array again does nothing, and swapping one
        // array for another leaves the count unchanged.
        if (cropData != data) {
            boolean changed = (cropData == null) != (data == null);
            cropData = data;
            if (changed) updateStylesCount(getIsCropped());
        }
    }

    public void setEnhanced(boolean value) {
        int intValue = value ? 1 : 0;
        if (isEnhanced != intValue) {
            isEnhanced = (byte)intValue;
            updateStylesCount(getIsEnhanced());
        }
    }

    public void setFiltered(int filterId) {
        if (filter_id != filterId) {
            // Switching between two positive ids, say 3 to 5, changes no count; 0 to 5 adds one
            // and 5 to 0 removes one.
            boolean changed = getIsFiltered() != (filterId > 0);
            filter_id = filterId;
            if (changed) updateStylesCount(getIsFiltered());
        }
    }

    public void setText(String text) {
        // References are compared, so a new string with equal contents still clears the cached
        // lines.
        if (this.text != text) {
            this.text = text;
            lines = null;
            last_words_width = -1;
        }
    }

    /**
     * Splits text layer text into lines by max width
     * @param maxWidth Max line width
     * @param p_text Paint that managed to measure dimension needed
     * @return Text lines, or null if there is no text
     */
    public List<String> splitLinesByWidth(int maxWidth, TextPaint p_text) {
        if (!getIsTexted()) return null;
        else if (lines != null && last_words_width == maxWidth) return lines;
        last_words_width = maxWidth;
        lines = new ArrayList<String>();
        // No need to split
        if (maxWidth <= 0 || p_text.measureText(text) <= maxWidth) {
            lines.add(text.trim());
            return lines; // Wow, that's easy
        }
        String source = text.trim();
        int line_start = 0;
        int line_end = source.length();
        String line = source;
        int idx = 0;
        boolean needToResearch = true;
        // Iterations are capped to avoid looping forever on widths too narrow for any character
        for (int repeater = 0; repeater < 5000 && needToResearch && line_start < line_end; repeater++) {
            float mw = p_text.measureText(line);
            // A single character is accepted even when it is wider than maxWidth, which keeps
            // line_start moving forward.
            if (mw > maxWidth && line.length() > 1) {
                // Cuts at the last space when the line has an inner space and no space at either
                // end; otherwise it drops one trailing character.
                if (line.contains(" ") && !line.startsWith(" ") && !line.endsWith(" "))
                    idx = line.lastIndexOf(" ");
                else
                    idx = line.length() - 1;
                line = line.substring(0, idx);
                if (line.startsWith(" ")) {
                    line_start++;
                    line = line.substring(1);
                }
            } else {
                // Once the candidate fits, it becomes a line, and the rest of the source from
                // line_start becomes the next candidate.
                lines.add(line.trim());
                line_start += line.length();
                needToResearch = line_start < line_end;
                if (needToResearch)
                    line = source.substring(line_start, line_end);
            }
        }
        return lines;
    }

    public void writeToParcel(Parcel out) {
        boolean
            isCropped = getIsCropped(),
            isFiltered = getIsFiltered(),
            isTexted = getIsTexted();
        // stylesCount is written as stored, not recounted.
        out.writeByte(stylesCount);
        out.writeByte(isEnhanced);
        out.writeByte((byte)(isFiltered ? 1 : 0));
        if (isFiltered) out.writeInt(getFilterId());
        out.writeByte((byte)(isCropped ? 1 : 0));
        if (isCropped) {
            out.writeInt(cropData.length);
            for (float cd : cropData) out.writeFloat(cd);
        }
        out.writeByte((byte)(isTexted ? 1 : 0));
        if (isTexted) out.writeString(text);
    }
}
