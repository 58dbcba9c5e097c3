/*
 * Sends a messages.setActivity request that shows typing to a peer, then reports success or the
 * error to an optional callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class MessagesSetActivity extends APIRequest{
	Callback callback;
	public MessagesSetActivity(int peer){
		super("messages.setActivity");
		// The peer is always sent as user_id, with the fixed type "typing".
		param("user_id", peer).param("type", "typing");
	}
	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}

	public void invokeCallback(Object resp) {
		if(callback!=null){
			if(resp instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)resp;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success();
			}
		}
	}
	
	public Object parse(JSONObject r){
		// The body is never read, so any response that is not an ErrorResponse counts as success.
		return true;
	}
	
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}

}
