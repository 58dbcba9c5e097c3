/*
 * Starts a restore for a phone number through "auth.restore", passing a sid and optionally a voice
 * flag. The sid from the response is returned to the callback as a String.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AuthRestore extends APIRequest{
	Callback callback;
	public AuthRestore(String phone, String sid, boolean voice){
		super("auth.restore");
		param("phone", phone);
		param("sid", sid);
		// voice is sent as 1 only when true; false leaves the parameter out.
		if(voice)
			param("voice", 1);
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success((String)result);
			}
		}
	}
	
	@Override
	public Object parse(JSONObject resp){
		try{
			// A missing "response" object or "sid" key throws, and parse returns null.
			return resp.getJSONObject("response").getString("sid");
		}catch(Exception x){
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		void success(String sid);
		void fail(int ecode, String emsg);
	}
}
