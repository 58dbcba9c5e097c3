package com.syvitix.android;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The threads that requests run on: one API thread with a Looper, so that callbacks delivered
 * there may show toasts, and a background thread for other slow work.
 */
public class APIController{
	private static Handler apiHandler, bgHandler;

	private static synchronized Handler apiHandler(){
		if(apiHandler==null){
			HandlerThread t=new HandlerThread("api");
			t.start();
			apiHandler=new Handler(t.getLooper());
		}
		return apiHandler;
	}

	private static synchronized Handler bgHandler(){
		if(bgHandler==null){
			HandlerThread t=new HandlerThread("bg");
			t.start();
			bgHandler=new Handler(t.getLooper());
		}
		return bgHandler;
	}

	public static void runInApi(Runnable r){
		apiHandler().post(r);
	}

	public static void runInBg(Runnable r){
		bgHandler().post(r);
	}
}
