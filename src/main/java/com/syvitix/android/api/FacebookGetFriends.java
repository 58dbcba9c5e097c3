/*
 * Fetches the signed-in user's friend list from the Facebook Graph API with the given access token
 * and turns it into UserProfile objects. doExec makes the HTTP call itself and returns the decoded
 * JSON, parse maps its "data" array to profiles, and invokeCallback sends either an ErrorResponse
 * or the list to the Callback set through setCallback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookGetFriends extends APIRequest {

	public interface Callback{
		void success(List<UserProfile> friends);
		void fail(int ecode, String emsg);
	}
	private String token;
	Callback callback;
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public FacebookGetFriends(String token){
		// doExec builds its own Graph URL, so this name does not appear in it.
		super("__facebookGetFriends");
		this.token=token;
	}
	
	@Override
	public JSONObject doExec() {
		JSONObject r=null;
		try{
			byte[] bres=Global.getURL("https://graph.facebook.com/me/friends?limit=5000&fields=id,first_name,last_name&access_token="+token);
			String res=new String(bres, "UTF-8");
			// Any network, decoding or cast failure is logged and leaves r null.
			r=(JSONObject)new JSONTokener(res).nextValue();
		}catch(Exception x){
			Log.w("vk", x);
		}
		return r;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof APIRequest.ErrorResponse){
				ErrorResponse e=(ErrorResponse) result;
				callback.fail(e.errorCode, e.errorMessage);
			}else{
				callback.success((List<UserProfile>)result);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			ArrayList<UserProfile> profiles=new ArrayList<UserProfile>();
			JSONArray data=r.getJSONArray("data");
			for(int i=0;i<data.length();i++){
				JSONObject user=data.getJSONObject(i);
				UserProfile p=new UserProfile();
				// The Facebook id is kept in extra because no numeric uid is filled here; the
				// picture URL below is built from it.
				p.extra=user.getString("id");
				p.firstName=user.getString("first_name");
				p.lastName=user.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				// The same scaled size is used for width and height, so a square picture is
				// requested.
				int r2=Global.scale(60);
				p.photo="https://graph.facebook.com/"+p.extra+"/picture?width="+r2+"&height="+r2;
				profiles.add(p);
			}
			return profiles;
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}
}
