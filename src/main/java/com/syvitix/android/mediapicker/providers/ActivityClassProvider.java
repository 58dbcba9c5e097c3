package com.syvitix.android.mediapicker.providers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

/**
 * Base of the picker's activities, and the picker's source of sizes and faces. The statics read the
 * application's display metrics, so they work before any activity exists.
 */
public class ActivityClassProvider extends FragmentActivity
{
	private static Context staticLocalContext;
	private static Typeface lobsterTypeface;

	private static DisplayMetrics getDisplayMetrics()
	{
		return ResourceProvider.getApplicationContext().getResources().getDisplayMetrics();
	}

	public static int dp(int value)
	{
		return dp((float) value);
	}

	public static int dp(float value)
	{
		return (int) Math.ceil(value * getDensity());
	}

	/**
	 * The density is capped at maxDensity, e.g. dp(146, 2.5f) gives 365 on any screen of density
	 * 2.5 or more.
	 */
	public static int dp(float value, float maxDensity)
	{
		return (int) Math.ceil(value * Math.min(getDensity(), maxDensity));
	}

	public static float getDensity()
	{
		return getDisplayMetrics().density;
	}

	public static int getScreenMaxSize()
	{
		DisplayMetrics metrics = getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getScreenMinSize()
	{
		DisplayMetrics metrics = getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	public static Typeface getDefaultTypeface()
	{
		return getDefaultTypeface(false);
	}

	public static Typeface getDefaultTypeface(boolean bold)
	{
		return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
	}

	/**
	 * The caption face, loaded once from the picker's assets.
	 */
	public static Typeface getLobsterTypeface()
	{
		if (lobsterTypeface == null)
			lobsterTypeface = Typeface.createFromAsset(ResourceProvider.getApplicationContext().getAssets(), AssetsProvider.getFontPath("lobster.ttf"));
		return lobsterTypeface;
	}

	/**
	 * The running picker activity; dialogs are built on it.
	 */
	public static Context getStaticLocalContext()
	{
		return staticLocalContext;
	}

	public static void setStaticLocalContext(Context context)
	{
		staticLocalContext = context;
	}

	public int getListPadding()
	{
		return 0;
	}

	/**
	 * Keeps the current orientation until unblockOrientation.
	 */
	public void blockOrientation()
	{
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void unblockOrientation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
