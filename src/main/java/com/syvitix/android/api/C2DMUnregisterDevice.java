/*
 * Builds an account.unregisterDevice request for a token and reports the outcome to an optional
 * Callback. An ErrorResponse result becomes fail, and any other result becomes success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class C2DMUnregisterDevice extends APIRequest{	
	Callback callback;
	public C2DMUnregisterDevice(String token){
		super("account.unregisterDevice");
		param("token", token);
		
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
	public Object parse(JSONObject r){
		try {
			return true;
		} catch (Exception e) {}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse err = (ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		} else {
			callback.success();
		}	
	}
	
	/**
	 * Returns this so the call can be chained. If no callback is set, neither the handler nor
	 * invokeCallback reports anything.
	 */
	public APIRequest setCallback(Callback c){
		callback = c;
		return this;
	}
	
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
}
