/*
 * Asks the "execute.getUserOnlines" method for the online status of a list of users. parse maps
 * each returned object's id to the value Global.getUserOnlineStatus derives from that object, and
 * invokeCallback passes the map, or an ErrorResponse's code and message, to the Callback set by
 * setCallback.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserOnlines extends APIRequest {
	Callback callback;
	public GetUserOnlines(List<Integer> uids){
		super("execute.getUserOnlines");
		// Ids are comma-joined, so [1, 2, 3] becomes "1,2,3".
		param("user_ids", TextUtils.join(",", uids));
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback==null) return;
		if(result instanceof ErrorResponse){
			ErrorResponse er=(ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		}else{
			callback.success((HashMap<Integer, Integer>) result);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			HashMap<Integer, Integer> res=new HashMap<Integer, Integer>();
			JSONArray resp=r.getJSONArray("response");
			for(int i=0;i<resp.length();i++){
				JSONObject obj=resp.getJSONObject(i);
				// A repeated id keeps the last status.
				res.put(obj.getInt("id"), Global.getUserOnlineStatus(obj));
			}
			return res;
		}catch(Exception x){
		}
		return null;
	}
	
	public APIRequest setCallback(Callback cb){
		this.callback=cb;
		return this;
	}

	public static interface Callback{
		public void success(HashMap<Integer, Integer> online);
		public void fail(int ecode, String emsg);
	}
	
}
