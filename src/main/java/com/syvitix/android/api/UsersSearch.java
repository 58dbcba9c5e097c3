/*
 * Runs a people search for a query and returns one page of matches together with the total. The
 * photo field chosen by density in the constructor is the same one parse reads back for each user.
 * parse packs the list and the count into a two-element Object[], which invokeCallback unpacks for
 * success. A null from a failed parse goes to fail as -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersSearch extends APIRequest{

	Callback callback;

	public UsersSearch(String q, int offset, int count){
		super("users.search");
		param("q", q).param("offset", offset).param("count", count);
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online");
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
			Object[] r=(Object[]) result;
			callback.success((ArrayList<UserProfile>)r[0], (Integer)r[1]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			// If any user entry lacks id, a name or the photo field, the exception drops the whole
			// page as null rather than skipping that user.
			JSONArray ar=APIUtils.unwrapArray(resp, "response").array;
			ArrayList<UserProfile> users=new ArrayList<UserProfile>();
			for(int i=0;i<ar.length();i++){
				JSONObject o=ar.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.uid=o.getInt("id");
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				u.online=Global.getUserOnlineStatus(o);
				users.add(u);
			}
			return new Object[]{users, resp.getJSONObject("response").getInt("count")};
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		public void success(ArrayList<UserProfile> result, int total);
		public void fail(int ecode, String emsg);
	}
}
