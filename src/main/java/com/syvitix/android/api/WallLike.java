/*
 * Adds or removes a like, choosing likes.add or likes.delete, and reports the new counters to the
 * Callback. parse turns the response into an int array of likes, reposts and user_reposted. All
 * three are 0 when the response is not an object.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

/**
 * Likes or unlikes an item. type: 0 post, 1 photo, 2 video, 4 topic, 5 comment; for a comment,
 * parentType is the type of what holds it.
 */
public class WallLike extends APIRequest {
	Callback callback;

	public WallLike(boolean like, int ownerID, int itemID, boolean publish, int type, int parentType, String accessKey){
		super(like ? "likes.add" : "likes.delete");
		String t;
		switch(type){
			case 1: t="photo"; break;
			case 2: t="video"; break;
			case 4: t="topic"; break;
			// For a comment, parentType picks the name: 1 gives photo_comment, 2 video_comment, 4
			// topic_comment, and any other value plain comment.
			case 5: t=parentType==1 ? "photo_comment" : (parentType==2 ? "video_comment" : (parentType==4 ? "topic_comment" : "comment")); break;
			default: t="post"; break;
		}
		param("type", t).param("owner_id", ownerID).param("item_id", itemID);
		// An empty key is treated like null and is not sent.
		if(accessKey!=null && accessKey.length()>0)
			param("access_key", accessKey);
	}

	@Override
	public Object parse(JSONObject root){
		JSONObject r=root.optJSONObject("response");
		if(r==null)
			return new int[]{0, 0, 0};
		return new int[]{r.optInt("likes"), r.optInt("reposts"), r.optInt("user_reposted")};
	}

	@Override
	public void invokeCallback(Object result){
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse)result;
			callback.fail(err.errorCode, err.errorMessage);
		}else{
			int[] r=(int[])result;
			callback.success(r[0], r[1], r[2]);
		}
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}

	public interface Callback{
		public void success(int likes, int reposts, int userReposted);
		public void fail(int ecode, String emsg);
	}
}
