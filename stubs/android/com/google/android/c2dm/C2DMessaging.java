/*
 * Stand-in for the device's push messaging library (com.google.android.c2dm), which is not part of
 * this build. This device has no push service, so there is nothing to register with: no
 * registration id ever arrives and unregistering has nothing to undo.
 */
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging{
	public static void register(Context context, String senderId){
	}

	public static void unregister(Context context){
	}
}
