/*
 * Writes picker messages to Logcat under two tags, one for GL work and one for the rest,
 * formatting messages through a shared helper.
 */
package com.syvitix.android.mediapicker.utils;

import android.util.Log;

/**
 * Logging for the picker. A message is a String.format pattern only when arguments follow; a
 * message without a '%' gets its arguments appended, so Log(tag, text) keeps both.
 */
public class Loggable {
	private static final String TAG = "imagepicker";
	private static final String GL_TAG = "imagepicker_gl";

	private static String format(String message, Object... args) {
		// No arguments means the message is logged as given, even if it holds a '%'.
		if (message == null || args == null || args.length == 0)
			return message;
		if (message.indexOf('%') == -1) {
			StringBuilder sb = new StringBuilder(message);
			// Log("Loaded", 3) gives "Loaded 3".
			for (Object arg : args)
				sb.append(' ').append(arg);
			return sb.toString();
		}
		try {
			return String.format(message, args);
		} catch (Throwable t) {
			return message;
		}
	}

	public static void Error(String message, Object... args) {
		Log.e(TAG, format(message, args));
	}

	/**
	 * A single Throwable argument picks this overload over the varargs one, so it is logged as a
	 * stack trace, not appended as text.
	 */
	public static void Error(String message, Throwable t) {
		Log.e(TAG, message, t);
	}

	public static void Error(String message, Throwable t, Object... args) {
		Log.e(TAG, format(message, args), t);
	}

	public static void Warn(String message, Object... args) {
		Log.w(TAG, format(message, args));
	}

	public static void Info(String message) {
		Log.i(TAG, message);
	}

	public static void Log(String message, Object... args) {
		Log.d(TAG, format(message, args));
	}

	public static void GLError(String message, Object... args) {
		Log.e(GL_TAG, format(message, args));
	}

	public static void GLError(String message, Throwable t) {
		Log.e(GL_TAG, message, t);
	}

	public static void GLWarn(String message, Object... args) {
		Log.w(GL_TAG, format(message, args));
	}

	public static void GLWarn(String message, Throwable t, Object... args) {
		Log.w(GL_TAG, format(message, args), t);
	}

	public static void GLVerbose(String message, Object... args) {
		Log.v(GL_TAG, format(message, args));
	}

	public static void IPWarn(String message, Object... args) {
		Log.w(TAG, format(message, args));
	}

	/**
	 * Logged just before a thread waits for work on another one.
	 */
	public static void ThreadBlock(String where) {
		// Verbose level, so these lines show only when verbose logging is on.
		Log.v(TAG, "Blocking " + Thread.currentThread().getName() + " at " + where);
	}

	public static String YN(boolean value) {
		return value ? "Y" : "N";
	}
}
