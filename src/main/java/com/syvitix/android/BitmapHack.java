package com.syvitix.android;

import android.graphics.Bitmap;

/**
 * Moved bitmap memory out of the Java heap on old platforms. On current ones bitmaps need no
 * such trick: Global.useBitmapHack is false and these do nothing.
 */
public class BitmapHack{
	public static void hackBitmap(Bitmap b){
	}

	public static void unhackBitmap(Bitmap b){
	}
}
