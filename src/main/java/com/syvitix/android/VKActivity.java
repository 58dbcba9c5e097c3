/*
 * Reports each resume and pause to AppStateTracker, after the superclass call, for every activity
 * that extends this class.
 */
package com.syvitix.android;

import android.app.Activity;

public class VKActivity extends Activity{
	@Override
	protected void onResume(){
		super.onResume();
		AppStateTracker.onActivityResumed(this);
	}

	@Override
	protected void onPause(){
		super.onPause();
		AppStateTracker.onActivityPaused();
	}
}
