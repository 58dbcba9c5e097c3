/*
 * Builds an "account.setInfo" request that sends one integer as the "intro" parameter and reports
 * back through a callback with no data on success. parse yields true for any response, so the
 * outcome depends only on whether invokeCallback receives an ErrorResponse.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AccountSetInfo extends APIRequest{
	Callback callback;
	
	public AccountSetInfo(int changed){
		super("account.setInfo");
		param("intro", changed);
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success();
			}
		}
	}
	
	@Override
	public Object parse(JSONObject resp){
		try{
			return true;
		}catch(Exception x){
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}
}
