/*
 * Hides a user or community from the news feed with newsfeed.addBan, then reports plain success or
 * the error to an optional callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class NewsfeedAddBan extends APIRequest{

	Callback callback;
	
	public NewsfeedAddBan(int id){
		super("newsfeed.addBan");
		// The sign of the id picks the target: a positive id goes to uids, and zero or below is
		// negated into gids, so -42 sends gids 42.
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
	
	public Object parse(JSONObject o){
		try{
			// Returns true without reading the body.
			return true;
		}catch(Exception x){}
		return null;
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
