/*
 * Requests the saved links and hands them to the callback as a list of UserProfile rows. parse
 * unwraps the response array and builds one row per item, and any exception there drops the whole
 * list and returns null. invokeCallback passes error replies to fail and anything else to success,
 * so a parse that returned null reaches success as null.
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

public class FaveGetLinks extends APIRequest{

	Callback callback;

	public FaveGetLinks(){
		super("fave.getLinks");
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
			JSONArray ar=APIUtils.unwrapArray(resp, "response").array;
			ArrayList<UserProfile> links=new ArrayList<UserProfile>();
			for(int i=0;i<ar.length();i++){
				JSONObject o=ar.getJSONObject(i);
				// A link is shown as a user row: the title as the name, the description as the
				// subtitle, and the URL kept in lastName for opening it.
				UserProfile p=new UserProfile();
				p.fullName=o.optString("title");
				p.firstName=o.optString("description");
				p.lastName=o.getString("url");
				// Density above 1 takes photo_100 and lower density takes photo_50; a missing key
				// leaves photo null.
				p.photo=o.optString(Global.displayDensity>1 ? "photo_100" : "photo_50", null);
				links.add(p);
			}
			return links;
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		public void success(List<UserProfile> links);
		public void fail(int ecode, String emsg);
	}
}
