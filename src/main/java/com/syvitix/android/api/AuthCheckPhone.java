/*
 * Submits a phone number to "auth.checkPhone" together with client_id and client_secret, and
 * reports either a bare success or an error. The constructor installs an APIHandler that forwards
 * failures to the callback and passes successes to parse. parse returns true for any response.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AuthCheckPhone extends APIRequest{

	Callback callback;

	public AuthCheckPhone(String phone){
		super("auth.checkPhone");
		param("phone", phone);
		param("client_id", "YOUR_CLIENT_ID");
		param("client_secret", "YOUR_CLIENT_SECRET");
		handler(new APIHandler(){
			public void fail(int ecode, String emsg){
				// callback is read only when the failure arrives, so a callback set after
				// construction still gets it.
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
			public void success(JSONObject json){
				parse(json);
			}
		});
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
