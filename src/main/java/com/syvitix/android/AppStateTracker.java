package com.syvitix.android;

import android.app.Activity;

/**
 * Tracks which of the app's activities is in the foreground.
 */
public class AppStateTracker{
	private static Activity current;

	public static void onActivityResumed(Activity act){
		current=act;
	}

	public static void onActivityPaused(){
		current=null;
	}
}
