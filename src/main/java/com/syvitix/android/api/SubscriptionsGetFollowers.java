/*
 * Fetches a page of a user's followers, asking for the photo field that fits the screen density.
 * parse turns each entry into a UserProfile with name, photo, id and online state and pairs the
 * list with the total. invokeCallback unpacks that pair for the Callback or reports an error, and
 * a null from parse becomes a failure with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionsGetFollowers extends APIRequest{

	Callback callback;
	
	public SubscriptionsGetFollowers(int uid, int offset, int count){
		super("users.getFollowers");
		param("fields", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		param("user_id", uid);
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
			Object[] arr=(Object[])result;
			callback.success((Integer)arr[0], (Vector<UserProfile>)arr[1]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		// Any exception silently drops the whole page and returns null. Missing name or photo
		// fields are read as empty strings.
		try {
			Vector<UserProfile> users=new Vector<UserProfile>();
			JSONArrayWithCount wrapped=APIUtils.unwrapArray(resp, "response");
			// When unwrapArray gives null, the list stays empty and the total falls back to
			// response.count, which optInt reads as 0 if absent.
			JSONArray ausers=wrapped!=null ? wrapped.array : null;
			if(ausers!=null){
				for(int i=0;i<ausers.length();i++){
					JSONObject u=ausers.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=(u.optString("first_name"));
					p.lastName=(u.optString("last_name"));
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=u.optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					// Unlike the name and photo, id is required: an entry without it throws and
					// the whole page is lost.
					p.uid=u.getInt("id");
					p.online=Global.getUserOnlineStatus(u);
					users.add(p);
				}
			}
			return new Object[]{wrapped!=null ? wrapped.count : resp.getJSONObject("response").optInt("count"), users};
		} catch (Exception x){
		}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(int total, Vector<UserProfile> users);
		public void fail(int ecode, String emsg);
	}
	
}
