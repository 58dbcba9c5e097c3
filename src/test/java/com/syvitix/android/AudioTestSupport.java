/*
 * Builds JSON bodies shaped like the API's track lists for an ApiStub server to return, and drives
 * Robolectric's main looper and view tree in the music tests. track makes one item and list wraps
 * items in a response with a count. waitFor polls a condition while letting posted work run, find
 * searches a view tree depth-first, and layout sizes the window to a fixed 720x1280 so list rows
 * exist before a test reads them.
 */
package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

/** Small helpers shared by the music tests. */
class AudioTestSupport {

	/**
	 * The url key is left out entirely when url is null, so track(1,5,"A","B",60,null) gives
	 * {"id":5,"owner_id":1,"artist":"A","title":"B","duration":60}.
	 */
	static String track(int oid, int aid, String artist, String title, int duration, String url){
		return "{\"id\":"+aid+",\"owner_id\":"+oid+",\"artist\":\""+artist+"\",\"title\":\""+title+"\",\"duration\":"+duration
				+(url!=null ? ",\"url\":\""+url+"\"" : "")+"}";
	}

	/**
	 * count is the number of items passed, so list() yields count 0 and an empty items array.
	 */
	static String list(String... items){
		StringBuilder sb=new StringBuilder("{\"response\":{\"count\":"+items.length+",\"items\":[");
		for(int i=0;i<items.length;i++)
			sb.append(i>0 ? "," : "").append(items[i]);
		return sb.append("]}}").toString();
	}

	/** Runs the main looper until cond holds (work on other threads posts back to it). */
	static void waitFor(Callable<Boolean> cond) throws Exception{
		// Gives up after 600 rounds of 25 ms sleeps, roughly 15 seconds plus the time spent in
		// idle and the condition.
		for(int i=0;i<600;i++){
			shadowOf(Looper.getMainLooper()).idle();
			if(cond.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("condition not reached");
	}

	static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> cls){
		// Pre-order search: the root itself is checked first, then children in index order, so the
		// first match in layout order wins; null if nothing matches.
		if(cls.isInstance(root))
			return (T)root;
		if(root instanceof ViewGroup){
			ViewGroup g=(ViewGroup)root;
			for(int i=0;i<g.getChildCount();i++){
				T v=find(g.getChildAt(i), cls);
				if(v!=null)
					return v;
			}
		}
		return null;
	}

	static void layout(Activity a){
		View root=a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
	}

}
