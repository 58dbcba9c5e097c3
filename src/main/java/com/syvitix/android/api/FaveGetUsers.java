/*
 * Requests the users bookmarked by the current account through fave.getUsers and converts the
 * response into UserProfile objects. The photo field requested depends on display density, and
 * parseProfile reads that same key, so both choices must stay in step. parse unwraps the
 * "response" array with APIUtils, and invokeCallback hands the list or the error to the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaveGetUsers extends APIRequest {
	public interface Callback{
		void success(List<UserProfile> users);
		void fail(int ecode, String emsg);
	}
	
	Callback callback;
	
	public FaveGetUsers(){
		super("fave.getUsers");
		// Screens with density above 1 get the larger photo field; online is added so the online
		// status can be read.
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online");
		// Asks for up to 10000 entries in one page, with no offset.
		param("count", 10000);
		handler(new APIHandler() {
			@Override
			public void success(JSONObject r) {
				FaveGetUsers.this.parse(r);
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				// Failures reported to the handler go straight to the Callback with the server's
				// code and message.
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public APIRequest setCallback(Callback callback) {
		this.callback=callback;
		return this;
	}
	
	private UserProfile parseProfile(JSONObject o) throws JSONException{
		UserProfile u=new UserProfile();
		u.firstName=o.getString("first_name");
		u.lastName=o.getString("last_name");
		u.fullName=u.firstName+" "+u.lastName;
		u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		u.uid=o.getInt("id");
		// Online status is worked out by Global from the same object.
		u.online=Global.getUserOnlineStatus(o);
		return u;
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
		try {
			List<UserProfile> res = new ArrayList<UserProfile>();
			JSONArray data = APIUtils.unwrapArray(r, "response").array;
			for (int i = 0; i < data.length(); i++) {
				res.add(parseProfile(data.getJSONObject(i)));
			}
			return res;
		} catch (Exception x) {
			return null;
		}
	}
}
