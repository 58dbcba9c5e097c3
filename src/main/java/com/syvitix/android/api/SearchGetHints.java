/*
 * Looks up quick search hints for a query and turns each profile or community hint into a
 * UserProfile in one combined list. The constructor asks for both the user and the community photo
 * fields, picked by density, because parse reads photo_100 or photo_50 for communities and
 * photo_medium_rec or photo_rec for profiles. Hints of any other type are skipped. invokeCallback
 * passes the list to success, or an ErrorResponse to fail.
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

public class SearchGetHints extends APIRequest{

	Callback callback;

	public SearchGetHints(String q){
		super("search.getHints");
		param("q", q);
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec,photo_100" : "photo_rec,photo_50")+",online,verified");
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else{
			callback.success((List<UserProfile>)result);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONArray ar=resp.getJSONArray("response");
			ArrayList<UserProfile> hints=new ArrayList<UserProfile>();
			for(int i=0;i<ar.length();i++){
				JSONObject h=ar.getJSONObject(i);
				UserProfile u=new UserProfile();
				// type is read with getString, so a hint without it throws, and the whole parse
				// yields null instead of skipping that one hint.
				if("group".equals(h.getString("type"))){
					// Communities are stored with their id negated
					JSONObject o=h.getJSONObject("group");
					u.uid=-o.getInt("id");
					u.fullName=o.getString("name");
					u.photo=o.getString(Global.displayDensity>1 ? "photo_100" : "photo_50");
				}else if("profile".equals(h.getString("type"))){
					JSONObject o=h.getJSONObject("profile");
					u.uid=o.getInt("id");
					u.firstName=o.getString("first_name");
					u.lastName=o.getString("last_name");
					u.fullName=u.firstName+" "+u.lastName;
					u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					u.online=Global.getUserOnlineStatus(o);
					// Only a verified value of exactly 1 counts; an absent value reads as 0 and
					// gives false.
					u.verified=o.optInt("verified")==1;
				}else
					continue;
				// The description is the subtitle; without one the plain row is used
				u.university=h.optString("description", null);
				hints.add(u);
			}
			return hints;
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		public void success(List<UserProfile> hints);
		public void fail(int ecode, String emsg);
	}
}
