package com.syvitix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application under Robolectric (robolectric.properties names it): it loads the native
 * graphics, its buffer classes and its image codecs on the main thread first, since a bitmap decoded first on an image loader thread
 * aborts or hangs the test JVM. At a test's end it lets the requests still queued on the API
 * thread finish while it lives, since their callbacks broadcast through it.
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

	@Override
	public void onTerminate(){
		final CountDownLatch done=new CountDownLatch(1);
		APIController.runInApi(new Runnable(){ public void run(){
			done.countDown();
		}});
		try{
			done.await(10, TimeUnit.SECONDS);
		}catch(InterruptedException x){
		}
		super.onTerminate();
	}
}
