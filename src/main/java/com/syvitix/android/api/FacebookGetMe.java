/*
 * Asks the Facebook Graph API for only the id of the account that owns the given access token.
 * doExec does the HTTP fetch and JSON decoding, parse pulls out the id string, and invokeCallback
 * passes either the error or that string to the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookGetMe extends APIRequest {

	public interface Callback{
		void success(String id);
		void fail(int ecode, String emsg);
	}
	private String token;
	Callback callback;
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public FacebookGetMe(String token){
		super("__facebookGetMe");
		this.token=token;
	}
	
	@Override
	public JSONObject doExec() {
		JSONObject r=null;
		try{
			byte[] bres=Global.getURL("https://graph.facebook.com/me?fields=id&access_token="+token);
			String res=new String(bres, "UTF-8");
			// On any failure r stays null after logging.
			r=(JSONObject)new JSONTokener(res).nextValue();
		}catch(Exception x){
			Log.w("vk", x);
		}
		return r;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof APIRequest.ErrorResponse){
				ErrorResponse e=(ErrorResponse) result;
				callback.fail(e.errorCode, e.errorMessage);
			}else{
				callback.success((String)result);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		String id=null;
		try{
			// If "id" is missing, the exception is logged and null is returned.
			id=r.getString("id");
		}catch(Exception x){
			Log.w("vk", x);
		}
		return id;
	}
}
