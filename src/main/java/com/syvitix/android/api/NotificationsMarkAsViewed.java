/*
 * Sends the notifications.markAsViewed request and reports back through a Callback: an
 * ErrorResponse goes to fail with its code and message, and every other result goes to success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class NotificationsMarkAsViewed extends APIRequest {
	Callback callback;
	public NotificationsMarkAsViewed() {
		super("notifications.markAsViewed");
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else
				callback.success();
		}
	}

	@Override
	public Object parse(JSONObject r) {
		// The reply body is never read, so any reply that is not an error counts as success.
		return Boolean.valueOf(true);
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
	
	public interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}
}
