/*
 * Replaces the message of one post, given with its owner, and reports only success or failure.
 * invokeCallback never reads the value parse returns, so anything other than an ErrorResponse
 * counts as done.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

/**
 * Changes the text of a wall post.
 */
public class WallEdit extends APIRequest {
	Callback callback;

	/**
	 * The post id comes first and the owner id second, the reverse of WallDelete's order.
	 */
	public WallEdit(int postID, int ownerID, String text){
		super("wall.edit");
		param("owner_id", ownerID).param("post_id", postID).param("message", text);
	}

	@Override
	public Object parse(JSONObject root){
		return root.opt("response");
	}

	@Override
	public void invokeCallback(Object result){
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse)result;
			callback.fail(err.errorCode, err.errorMessage);
		}else{
			callback.success();
		}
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
