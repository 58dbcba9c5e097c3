/*
 * Deletes one item and uses its type to choose both the API method and the name of the id
 * parameter. invokeCallback ignores the value parse returns: any answer that is not an
 * ErrorResponse is reported as plain success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

/**
 * Deletes a post, photo, video or board topic.
 */
public class WallDelete extends APIRequest {
	Callback callback;

	public WallDelete(int ownerID, int itemID, int type){
		// type 0 wall post, 1 photo, 2 video, 4 board topic
		super(type==1 ? "photos.delete" : (type==2 ? "video.delete" : (type==4 ? "board.deleteTopic" : "wall.delete")));
		param("owner_id", ownerID);
		if(type==1)
			param("photo_id", itemID);
		else if(type==2)
			param("video_id", itemID);
		else if(type==4)
			param("group_id", -ownerID).param("topic_id", itemID);
		else
			param("post_id", itemID);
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
