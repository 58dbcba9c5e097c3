/*
 * Builds a newsfeed.deleteBan request that lifts a feed ban on one user or group and reports the
 * outcome to the Callback given through setCallback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class NewsfeedDeleteBan extends APIRequest{

	Callback callback;

	public NewsfeedDeleteBan(int id){
		super("newsfeed.deleteBan");
		// A positive id is a user, any other a group, sent negated as in newsfeed.addBan.
		if(id>0)
			param("uids", id);
		else
			param("gids", -id);
	}

	@Override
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

	/**
	 * The response body is ignored.
	 */
	public Object parse(JSONObject o){
		return true;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}

	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
}
