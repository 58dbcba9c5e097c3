/*
 * Contract for an item with one image URL that sets or clears its bitmap on a view.
 */
package com.syvitix.android;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageAttachment {
	public void setImage(View itemView, Bitmap bitmap, boolean fromCache);
	public void clearImage(View itemView);
	public String getImageURL();
}
