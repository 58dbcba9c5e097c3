/*
 * Fetches the news feed ban list and splits it into people and communities, both held as
 * UserProfile. parse returns an Object[] pair of the two lists, and invokeCallback unpacks that
 * pair into success. A null from parse is reported as fail(-1, "Parse error").
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedGetBanned extends APIRequest{

	Callback callback;
	
	public NewsfeedGetBanned(){
		super("newsfeed.getBanned");
		// Extended mode with these fields supplies the names and photos read in parse.
		param("extended", 1);
		param("fields", "photo_rec,photo_medium_rec");
	}
	
	@Override
	public void invokeCallback(Object resp) {
		if(callback!=null){
			if(resp instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)resp;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(resp==null){
				callback.fail(-1, "Parse error");
			}else{
				// Index 0 holds people and index 1 holds communities, the order parse builds.
				Object arr[]=(Object[])resp;
				callback.success((ArrayList<UserProfile>)arr[0], (ArrayList<UserProfile>)arr[1]);
			}
		}
	}
	
	public Object parse(JSONObject r){
		try{
			ArrayList<UserProfile> profiles=new ArrayList<UserProfile>();
			ArrayList<UserProfile> groups=new ArrayList<UserProfile>();
			// Either array may be absent, and a missing one just leaves its list empty.
			JSONArray arr=r.getJSONObject("response").optJSONArray("profiles");
			JSONArray garr=r.getJSONObject("response").optJSONArray("groups");
			if(arr!=null){
				for(int i=0;i<arr.length();i++){
					JSONObject o=arr.getJSONObject(i);
					UserProfile u=new UserProfile();
					u.uid=o.getInt("id");
					u.fullName=o.getString("first_name")+" "+o.getString("last_name");
					// A display density above 1 picks the larger photo field. People use the *_rec
					// fields and communities use photo_100 or photo_50.
					u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					profiles.add(u);
				}
			}
			if(garr!=null){
				for(int i=0;i<garr.length();i++){
					JSONObject o=garr.getJSONObject(i);
					UserProfile u=new UserProfile();
					// Community ids are stored negated, the same sign rule NewsfeedAddBan uses to
					// choose gids.
					u.uid=-o.getInt("id");
					u.fullName=o.getString("name");
					u.photo=o.getString(Global.displayDensity>1 ? "photo_100" : "photo_50");
					groups.add(u);
				}
			}
			return new Object[]{profiles,groups};
		}catch(Exception x){
			// Any missing field throws and drops both lists, so the caller gets null.
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	public interface Callback{
		public void success(ArrayList<UserProfile> profiles, ArrayList<UserProfile> groups);
		public void fail(int ecode, String emsg);
	}
}
