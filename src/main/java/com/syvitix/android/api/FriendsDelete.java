/*
 * Sends friends.delete for one user and reports the server's integer result, together with that
 * user id, to the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class FriendsDelete extends APIRequest {

	public interface Callback{
		void success(int uid, int result);
		void fail(int ecode, String emsg);
	}

	Callback callback;
	/**
	 * Stored so the callback can tell which user was removed.
	 */
	int uid;

	public FriendsDelete(int _uid){
		super("friends.delete");
		uid=_uid;
		param("user_id", uid);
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
			// If "response" is absent or not an integer, null is returned without logging.
			i=r.getInt("response");
		}catch(Exception x){}
		return i;
	}
}
