package com.syvitix.android;

/**
 * An attachment laid out in a post's thumbnail mosaic.
 */
public interface ThumbAttachment {
	public int getWidth();
	public int getHeight();
	public void setViewSize(float w, float h, boolean breakAfter, boolean floating);
	public void setPaddingAfter(boolean paddingAfter);
	public String getThumbURL();
}
