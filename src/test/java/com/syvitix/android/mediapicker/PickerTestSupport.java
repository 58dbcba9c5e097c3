package com.syvitix.android.mediapicker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers of the media picker tests: photos on the device's storage, waits, taps, screenshots. */
class PickerTestSupport{
	/** Writes a JPEG of one colour with a dark band, into dir (absolute, or under the device's storage). */
	static File photo(String dir, String name, int w, int h, int color) throws Exception{
		File d=dir.startsWith("/") ? new File(dir) : new File(Environment.getExternalStorageDirectory(), dir);
		d.mkdirs();
		File f=new File(d, name);
		Bitmap b=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(b);
		c.drawColor(color);
		c.clipRect(0, h/3, w, h/2);
		c.drawColor(0xff202020);
		FileOutputStream out=new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Runs the main looper (its clock too) until cond holds; the picker's threads post back to it. */
	static void waitFor(Callable<Boolean> cond) throws Exception{
		for(int i=0;i<300;i++){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if(cond.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached");
	}

	/** Lets posted work and short animations finish. */
	static void settle() throws Exception{
		for(int i=0;i<20;i++){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(15);
		}
	}

	/** A finger down and up at x,y of the view, as the touch system hands them to it. */
	static void tap(View v, float x, float y){
		long t=SystemClock.uptimeMillis();
		MotionEvent down=MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		v.dispatchTouchEvent(down);
		MotionEvent up=MotionEvent.obtain(t, t+50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** Opens the picker as the app starts it, and waits until the image in the viewer has loaded. */
	static GalleryPickerActivity openViewer(android.content.Intent intent) throws Exception{
		intent.setClassName("com.syvitix.android", GalleryPickerActivity.class.getName());
		final GalleryPickerActivity a=org.robolectric.Robolectric.buildActivity(GalleryPickerActivity.class, intent).setup().get();
		waitFor(() -> a.getGalleryContext().currentImage!=null && a.getGalleryContext().currentImage.getIsImageLoaded());
		settle();
		layout(a.getWindow().getDecorView());
		return a;
	}

	static void tap(View v){
		tap(v, v.getWidth()/2f, v.getHeight()/2f);
	}

	/**
	 * Clicks a footer button: the plain complete (289) and cancel (288) by their caption's holder,
	 * the editor row's big buttons (291, 292) and actions (320-322) themselves. The footer lets a
	 * tap through only 400 ms after the last one, so this waits that long first.
	 */
	static void clickFooter(View root, int id) throws Exception{
		Thread.sleep(450);
		View v=root.findViewById(id);
		(id==288 || id==289 ? (View)v.getParent() : v).performClick();
	}

	/** Lays the window out at 720x1280, as a phone screen. */
	static void layout(View root){
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
	}

	/** Lays the window out at 720x1280 and writes it to target/screens/NAME.png. */
	static File screenshot(View root, String name) throws Exception{
		layout(root);
		Bitmap b=Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir=new File("target/screens");
		dir.mkdirs();
		File f=new File(dir, name+".png");
		FileOutputStream out=new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
