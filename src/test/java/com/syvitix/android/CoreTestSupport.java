package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stub.ApiStub;

/** Helpers of the start, login and menu tests. */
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
}
