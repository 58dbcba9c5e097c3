package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the current network state: whether there is a connection and whether it is a mobile one
 * (where the photo viewer doesn't preload and the player doesn't retry).
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private static boolean known, connected, mobile;

	@Override
	public void onReceive(Context context, Intent intent) {
		update(context);
	}

	private static void update(Context context){
		NetworkInfo info=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		connected=info!=null && info.isConnected();
		mobile=connected && info.getType()==ConnectivityManager.TYPE_MOBILE;
		known=true;
		Log.i("vk", "Network state: connected="+connected+", mobile="+mobile);
	}

	public static boolean isConnected(){
		if(!known)
			update(VKApplication.context);
		return connected;
	}

	public static boolean isMobile(){
		if(!known)
			update(VKApplication.context);
		return mobile;
	}
}
