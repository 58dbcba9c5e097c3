package com.syvitix.android.ui;

import android.graphics.Bitmap;

/**
 * What a list tells its image loader: how many items, how many images each has, their URLs,
 * and where a loaded bitmap goes (possibly called off the UI thread).
 */
public abstract class ListImageLoaderAdapter{
	public abstract int getItemCount();
	public abstract int getImageCountForItem(int item);
	public abstract String getImageURL(int item, int image);
	public abstract void imageLoaded(int item, int image, Bitmap bmp);
}
