/*
 * Sets the current user's status text and reports only whether it went through.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class StatusSet extends APIRequest{
	
	Callback callback;

	public StatusSet(String status){
		super("status.set");
		param("text", status);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else{
			callback.success();
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			// The response body is never read, so any reply that is not an ErrorResponse ends in
			// success with no payload.
			return true;
		}catch(Exception x){}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}

}
