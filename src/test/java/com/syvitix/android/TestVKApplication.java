package com.syvitix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The application under Robolectric (robolectric.properties names it): it loads the native
 * graphics, its buffer classes and its image codecs on the main thread first, since a bitmap decoded first on an image loader thread
 * aborts or hangs the test JVM.
 */
public class TestVKApplication extends VKApplication{
	@Override
	public void onCreate(){
		ByteArrayOutputStream png=new ByteArrayOutputStream();
		Bitmap bmp=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsToBuffer(ByteBuffer.allocate(4));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		super.onCreate();
	}
}
