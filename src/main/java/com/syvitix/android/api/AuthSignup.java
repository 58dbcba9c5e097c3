/*
 * Registers a new account through "auth.signup" with names, sex, phone and client credentials,
 * plus an optional sid and voice flag. The sid read back from the response is passed to the
 * callback as a String.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AuthSignup extends APIRequest{

	Callback callback;

	public AuthSignup(String first_name, String last_name, int sex, String phone, String sid, boolean voice){
		super("auth.signup");
		param("first_name", first_name);
		param("last_name", last_name);
		param("sex", sex);
		param("phone", phone);
		param("client_id", "YOUR_CLIENT_ID");
		param("client_secret", "YOUR_CLIENT_SECRET");
		if(voice)
			param("voice", 1);
		// A null sid is not sent at all.
		if(sid!=null)
			param("sid", sid);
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
			// optString returns an empty string when sid is absent, so only a missing "response"
			// object leads to null.
			return resp.getJSONObject("response").optString("sid");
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
