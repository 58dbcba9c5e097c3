package com.syvitix.android;

import android.app.Application;
import android.content.Context;

public class VKApplication extends Application{
	public static Context context;

	@Override
	public void onCreate(){
		super.onCreate();
		context=getApplicationContext();
		Global.init(context);
		// The saved session (Auth.setData) makes the user logged in again.
		Global.uid=getSharedPreferences((String) null, 0).getInt("uid", 0);
	}
}
