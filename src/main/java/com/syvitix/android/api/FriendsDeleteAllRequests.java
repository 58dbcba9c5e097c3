/*
 * Calls friends.deleteAllRequests with no parameters and reports only success or failure to the
 * Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class FriendsDeleteAllRequests extends APIRequest {

	public interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}

	Callback callback;

	public FriendsDeleteAllRequests(){
		super("friends.deleteAllRequests");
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
				// The success callback carries no data, since parse ignores the response.
				callback.success();
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		// Any response body counts as success; only an ErrorResponse reaches fail.
		return true;
	}
}
