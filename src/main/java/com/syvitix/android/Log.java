/*
 * Static wrappers that pass each level's call straight to android.util.Log with the same tag,
 * message and throwable, so the app's logging goes through one class.
 */
package com.syvitix.android;

/**
 * The app's log: forwards to android.util.Log under the caller's tag.
 */
public class Log{
	public static void d(String tag, String msg){
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg){
		android.util.Log.i(tag, msg);
	}

	public static void v(String tag, String msg){
		android.util.Log.v(tag, msg);
	}

	public static void w(String tag, String msg){
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, Throwable x){
		android.util.Log.w(tag, x);
	}

	public static void w(String tag, String msg, Throwable x){
		android.util.Log.w(tag, msg, x);
	}

	public static void e(String tag, String msg){
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable x){
		android.util.Log.e(tag, msg, x);
	}
}
