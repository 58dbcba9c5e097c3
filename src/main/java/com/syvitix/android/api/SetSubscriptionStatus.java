/*
 * Subscribes to or unsubscribes from a user, sending 1 or 0, and reports the integer the server
 * returns as the new status.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class SetSubscriptionStatus extends APIRequest{
	
	Callback callback;

	public SetSubscriptionStatus(int uid, boolean sub){
		super("execute.setSubscriptionStatus");
		param("id", uid);
		param("subscribe", sub ? 1 : 0);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else{
			callback.success((Integer)result);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			return resp.getInt("response");
		}catch(Exception x){}
		// Parse failure yields -1 rather than null, so invokeCallback passes -1 to success instead
		// of calling fail.
		return -1;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(int newStatus);
		public void fail(int ecode, String emsg);
	}

}
