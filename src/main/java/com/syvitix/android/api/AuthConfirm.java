/*
 * Confirms a phone number with a code through "auth.confirm", optionally with a password, and
 * reports the resulting user_id. invokeCallback handles three kinds of result: an ErrorResponse
 * goes to fail with its own code, an Integer goes to success, and anything else goes to fail with
 * -1. That last case includes the null from a failed parse.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AuthConfirm extends APIRequest{

	Callback callback;

	public AuthConfirm(String phone, String code, String pass){
		super("auth.confirm");
		param("phone", phone);
		param("code", code);
		// A null pass leaves the "password" parameter out.
		if(pass!=null)
			param("password", pass);
		param("client_id", "YOUR_CLIENT_ID");
		param("client_secret", "YOUR_CLIENT_SECRET");
		param("intro", 3);
	}

	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(result instanceof Integer){
				callback.success((Integer)result);
			}else{
				callback.fail(-1, "Invalid response");
			}
		}
	}

	@Override
	public Object parse(JSONObject resp){
		try{
			// optInt yields 0 when user_id is absent, so a response object without it still
			// reaches success, with id 0.
			return resp.getJSONObject("response").optInt("user_id");
		}catch(Exception x){
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		void success(int id);
		void fail(int ecode, String emsg);
	}
}
