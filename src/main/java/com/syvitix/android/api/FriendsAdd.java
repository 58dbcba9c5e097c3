/*
 * Sends friends.add for one user, optionally with a message, and reports the server's integer
 * result together with that user id to the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class FriendsAdd extends APIRequest {

	public interface Callback{
		void success(int uid, int result);
		void fail(int ecode, String emsg);
	}

	Callback callback;
	/**
	 * Kept so the callback can tell which user the result belongs to.
	 */
	int uid;

	public FriendsAdd(int _uid, String text){
		super("friends.add");
		uid=_uid;
		param("user_id", uid);
		// A null text sends no text parameter at all.
		if(text!=null)
			param("text", text);
	}

	public APIRequest setCallback(Callback callback) {
		this.callback=callback;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse e=(ErrorResponse)result;
				callback.fail(e.errorCode, e.errorMessage);
			}else{
				callback.success(uid, (Integer)result);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		Integer i=null;
		try{
			// A missing or non-integer response is swallowed and null is returned.
			i=r.getInt("response");
		}catch(Exception x){}
		return i;
	}
}
