package com.syvitix.android.mediapicker.providers;

import android.content.Context;

import com.syvitix.android.VKApplication;

/**
 * The application context for assets, display metrics, the ContentResolver and toasts. It is read
 * from loader threads and before any picker activity exists.
 */
public class ResourceProvider
{
	public static Context getApplicationContext()
	{
		return VKApplication.context;
	}
}
