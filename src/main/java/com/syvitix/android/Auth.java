package com.syvitix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Direct login (a POST form to <oauth_url>/token) and the saved session. The session lives in
 * the prefs named by null: access_token, secret, uid, plus username and userphoto for the menu.
 */
public class Auth{
	public static final int REAUTH_SUCCESS=0, REAUTH_CANCELED=1, REAUTH_OPEN_BROWSER=2, REAUTH_ERROR_INCORRECT_PASSWORD=3, REAUTH_ERROR_NETWORK=4;
	/** The server's error text, or for REAUTH_OPEN_BROWSER the URL to open. */
	public static String lastError;

	public interface AuthResultReceiver{
		void authDone(int result, HashMap<String, String> params);
	}

	/**
	 * Logs in on a background thread and reports to r from that thread.
	 */
	public static void authorizeAsync(final String login, final String pass, final AuthResultReceiver r){
		new Thread(new Runnable(){
			@Override
			public void run(){
				int result=authorize(login, pass);
				r.authDone(result, null);
			}
		}).start();
	}

	private static int authorize(String login, String pass){
		JSONObject resp;
		try{
			Context ctx=VKApplication.context;
			String base=PreferenceManager.getDefaultSharedPreferences(ctx).getString("oauth_url", ctx.getResources().getString(R.string.oauth_url));
			String form="grant_type=password&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&scope="+URLEncoder.encode("nohttps,all", "UTF-8")
					+"&username="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(pass, "UTF-8");
			resp=(JSONObject)new JSONTokener(APIRequest.post(base+"/token", form)).nextValue();
		}catch(Exception x){
			Log.w("vk", x);
			lastError=null;
			return REAUTH_ERROR_NETWORK;
		}
		if(resp.has("access_token")){
			// The login names the user until users.get gives the real name.
			VKApplication.context.getSharedPreferences((String) null, 0).edit().putString("username", login).commit();
			setData(resp.optString("access_token"), resp.optString("secret"), resp.optInt("user_id"), true);
			return REAUTH_SUCCESS;
		}
		if("need_validation".equals(resp.optString("error"))){
			lastError=resp.optString("redirect_uri");
			return REAUTH_OPEN_BROWSER;
		}
		lastError=resp.optString("error_description", resp.optString("error"));
		return REAUTH_ERROR_INCORRECT_PASSWORD;
	}

	/**
	 * Saves the session and sets Global.uid; userId 0 with null token ends it. With loadInfo the
	 * user's name and photo are fetched for the menu and settings (blocking, so call it off the
	 * UI thread).
	 */
	public static void setData(String accessToken, String secret, int userId, boolean loadInfo){
		SharedPreferences prefs=VKApplication.context.getSharedPreferences((String) null, 0);
		prefs.edit().putString("access_token", accessToken).putString("secret", secret).putInt("uid", userId).commit();
		Global.uid=userId;
		if(!loadInfo)
			return;
		Object r=new APIRequest("users.get").param("user_ids", userId).param("fields", "photo_100").execSync();
		if(r instanceof JSONObject){
			JSONArray users=((JSONObject)r).optJSONArray("response");
			JSONObject u=users!=null ? users.optJSONObject(0) : null;
			if(u!=null)
				prefs.edit().putString("username", u.optString("first_name")+" "+u.optString("last_name")).putString("userphoto", u.optString("photo_100")).commit();
		}
	}

	/**
	 * The contacts sync choice of WelcomeActivity: 0 all, 1 existing contacts only, 2 off.
	 */
	public static int getCurrentSyncOption(Context context){
		return context.getSharedPreferences((String) null, 0).getInt("sync_option", 2);
	}
}
