package com.syvitix.android;

import com.google.android.c2dm.C2DMessaging;

/**
 * Push notifications instead of the long-poll connection.
 */
public class C2DM{
	private static final String SENDER="push@syvitix.com";

	public static void start(){
		C2DMessaging.register(VKApplication.context, SENDER);
	}
}
