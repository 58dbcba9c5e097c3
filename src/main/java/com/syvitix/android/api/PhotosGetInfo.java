/*
 * Requests one photo by its owner_photo key, with extended counters, and passes the counts to the
 * callback. parse only checks that the needed sub-objects exist and returns the raw photo object.
 * invokeCallback reads the numbers from that object.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * The counters of one photo for the viewer's bottom bar: likes, comments and tags, whether the
 * user likes it and whether it can be commented.
 */
public class PhotosGetInfo extends APIRequest {
	Callback callback;

	public PhotosGetInfo(int oid, int pid, String accessKey) {
		super("photos.getById");
		// Example: owner 5, photo 77 and key abc give photos=5_77_abc. Without a key the value is
		// 5_77.
		param("photos", oid+"_"+pid+(accessKey!=null ? "_"+accessKey : "")).param("extended", 1);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(result==null){
				callback.fail(-2, "bad response");
			}else{
				JSONObject o=(JSONObject)result;
				// A missing count reads as 0. A missing can_comment also reads as 0, so the photo
				// counts as not commentable.
				callback.success(o.optJSONObject("likes").optInt("count"), o.optJSONObject("comments").optInt("count"), o.optJSONObject("tags").optInt("count"), o.optJSONObject("likes").optInt("user_likes")==1, o.optInt("can_comment")==1);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			JSONObject o=r.getJSONArray("response").getJSONObject(0);
			// These calls only check that the objects exist: a missing one throws here. That lets
			// invokeCallback call optJSONObject on them without getting null.
			o.getJSONObject("likes");
			o.getJSONObject("comments");
			o.getJSONObject("tags");
			return o;
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		void success(int likes, int comments, int tags, boolean liked, boolean canComment);
		void fail(int ecode, String emsg);
	}
}
