/*
 * Requests the groups of one user with extended info plus start_date, turns the response items
 * into Group objects, and reports them through the Callback given to setCallback. The handler
 * installed in the constructor runs parse on success and forwards each failure straight to the
 * callback with its code and message.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGet extends APIRequest {
	public GroupsGet(int uid){
		super("groups.get");
		param("user_id", uid);
		// param returns the request, so calls can be chained.
		param("extended", 1).param("fields", "start_date");
		handler(new APIHandler(){
			@Override
			public void success(JSONObject r){
				parse(r);
			}
			@Override
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((ArrayList<Group>) o);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		// Any exception, such as a missing response or items key, is logged and makes parse return
		// null instead of a list.
		try{
			ArrayList<Group> res=new ArrayList<Group>();
			JSONArray list=r.getJSONObject("response").getJSONArray("items");
			if(list!=null){
				for(int i=0;i<list.length();i++){
					JSONObject o=list.getJSONObject(i);
					res.add(new Group(o));
				}
				return res;
			}else{
				return res;
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success(ArrayList<Group> groups);
		void fail(int ecode, String emsg);
	}
}
