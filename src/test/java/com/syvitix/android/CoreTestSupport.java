package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** Helpers of the start, login and menu tests; screenshot serves every screen test. */
class CoreTestSupport{
	static void pointAt(ApiStub stub){
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
	}

	/** Runs the main looper until cond holds (threads post their results back to it). */
	static void waitFor(Callable<Boolean> cond) throws Exception{
		for(int i=0;i<400;i++){
			shadowOf(Looper.getMainLooper()).idle();
			if(cond.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("condition not reached");
	}

	/** Lays the window out at 720x1280 and writes it to target/screens/<name>.png. */
	static void screenshot(Activity act, String name) throws Exception{
		View root=act.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap b=Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		FileOutputStream out=new FileOutputStream("target/screens/"+name+".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
