/*
 * Builds a friends.get request for one user's friend list and turns the response items into
 * UserProfile objects. The constructor picks the fields to fetch. parse reads response.items
 * through parseProfile. invokeCallback passes either the parsed list or an ErrorResponse to the
 * Callback set by setCallback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsGet extends APIRequest {

	/**
	 * A uid of 0 is handled the same as Global.uid: both get the extra fields and the hints order.
	 */
	public FriendsGet(int uid, boolean online){
		super("friends.get");
		// The photo key requested here must match the key parseProfile reads, because both test
		// Global.displayDensity>1 and getString throws when a key is missing.
		String fields = Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec";
		fields+=",online,sex";
		if(uid==Global.uid || uid==0)
			fields+=",bdate,first_name_gen,last_name_gen";
		param("fields", fields);
		if(uid==0 || uid==Global.uid)
			param("order", "hints");
		param("user_id", uid);
	}
	
	Callback callback;

	@Override
	public void invokeCallback(Object res) {
		if(callback==null) return;
		if(res instanceof ErrorResponse){
			callback.fail(((ErrorResponse) res).errorCode, ((ErrorResponse) res).errorMessage);
		}else{
			callback.success((ArrayList<UserProfile>) res);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			ArrayList<UserProfile> friends=new ArrayList<UserProfile>();
			JSONArray arr=resp.getJSONObject("response").getJSONArray("items");
			if(arr!=null){
				for(int i=0; i<arr.length(); i++){
					friends.add(parseProfile(arr.getJSONObject(i)));
				}
			}
			return friends;
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}
	
	private UserProfile parseProfile(JSONObject obj) throws JSONException{
		UserProfile p=new UserProfile();
		p.firstName=obj.getString("first_name");
		p.lastName=obj.getString("last_name");
		p.fullName=p.firstName+" "+p.lastName;
		p.photo=obj.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		p.uid=obj.getInt("id");
		p.online=Global.getUserOnlineStatus(obj);
		// optInt yields 0 when sex is absent, so only a value of 1 sets f.
		p.f=obj.optInt("sex")==1;
		p.bdate=obj.optString("bdate");
		// These keys are present only when the constructor asked for them; their two values are
		// joined with a space and stored in university.
		if(obj.has("first_name_gen"))
			p.university=obj.getString("first_name_gen")+" "+obj.getString("last_name_gen");
		return p;
	}

	public APIRequest setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(ArrayList<UserProfile> friends);
		public void fail(int eCode, String eMsg);
	}
}
