/*
 * Fragment base giving subclasses static Log helpers that forward to Loggable; the varargs form
 * formats with String.format first.
 */
package com.syvitix.android.mediapicker.providers;

import android.support.v4.app.Fragment;

import com.syvitix.android.mediapicker.utils.Loggable;

public class FragmentClassProvider extends Fragment
{
	protected static void Log(String message)
	{
		Loggable.Log(message);
	}
	
	protected static void Log(String message, Object... args)
	{
		Loggable.Log(String.format(message, args));
	}
}
