/*
 * Fetches a page of users who checked in at a place and reports them with a next offset and a
 * total. parse builds UserProfile objects from the items array, then reads new_offset and count.
 * invokeCallback unpacks that three-element array in the same order for the Callback, and a null
 * from parse becomes a failure with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesGetCheckinProfiles extends APIRequest{
	
	Callback callback;
	
	public PlacesGetCheckinProfiles(int id, int offset, int count){
		super("execute.getPlaceCheckins");
		param("place_id", id);
		param("offset", offset);
		param("count", count);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else if(result==null){
			callback.fail(-1, "Parse error");
		}else{
			Object[] r=(Object[])result;
			callback.success((ArrayList<UserProfile>)r[0], (Integer)r[1], (Integer)r[2]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONArray arr=resp.getJSONObject("response").optJSONArray("items");
			ArrayList<UserProfile> profiles=new ArrayList<UserProfile>();
			// A missing items array yields an empty list, but new_offset and count are still read
			// with getInt, so their absence throws and parse returns null.
			if(arr!=null){
				for(int i=0;i<arr.length();i++){
					JSONObject u=arr.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.uid=(u.getInt("id"));
					p.firstName=(u.getString("first_name"));
					p.lastName=(u.getString("last_name"));
					p.fullName=p.firstName+" "+p.lastName;
					// Screens with density above 1, e.g. 2, take the medium picture; density 1
					// takes the smaller one.
					p.photo=u.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					profiles.add(p);
				}
			}
			return new Object[]{profiles, resp.getJSONObject("response").getInt("new_offset"), resp.getJSONObject("response").getInt("count")};
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(ArrayList<UserProfile> items, int newOffset, int count);
		public void fail(int ecode, String emsg);
	}
}
