package com.syvitix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.android.c2dm.C2DMessaging;
import com.syvitix.android.api.C2DMUnregisterDevice;
import com.syvitix.android.data.Friends;
import com.syvitix.android.data.Groups;

/**
 * The connection that brings new events. So far it holds the unread feedback count and ends the
 * session on logout.
 */
public class LongPollService extends Service{
	/** Unread notifications (the Feedback counter in the menu). */
	public static int numNotifications;

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	/**
	 * Ends the session: with unregisterPush the server forgets this device's push id first, while
	 * the token still works. Then the session, the per-user prefs, the cache databases and the
	 * friends, groups and notifications held in memory are cleared. Blocking; call it off the UI thread.
	 */
	public static void logOut(boolean unregisterPush){
		Context ctx=VKApplication.context;
		SharedPreferences prefs=ctx.getSharedPreferences((String) null, 0);
		String regID=prefs.getString("c2dm_regID", null);
		if(unregisterPush){
			if(regID!=null)
				new C2DMUnregisterDevice(regID).execSync();
			C2DMessaging.unregister(ctx);
		}
		ctx.stopService(new Intent(ctx, LongPollService.class));
		Auth.setData(null, null, 0, false);
		prefs.edit().remove("username").remove("userphoto").remove("c2dm_regID").commit();
		for(String db:ctx.databaseList())
			ctx.deleteDatabase(db);
		Friends.clear();
		Groups.clear();
		NotificationsView.reset();
		numNotifications=0;
	}
}
