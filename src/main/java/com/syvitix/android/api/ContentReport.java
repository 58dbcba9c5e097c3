/*
 * Picks the report method and id parameter from type: photo and video get their own method and
 * photo_id or video_id, and any other string falls to wall.reportPost with post_id. The callback
 * gets fail for an error reply and success for anything else.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class ContentReport extends APIRequest{

	Callback callback;

	/**
	 * type is "post", "photo" or "video"; reason is the report reason code.
	 */
	public ContentReport(int ownerID, int itemID, String type, int reason){
		super("photo".equals(type) ? "photos.report" : "video".equals(type) ? "video.report" : "wall.reportPost");
		param("owner_id", ownerID);
		// Example: type "video" sends video_id, while type "note" sends post_id.
		param(("photo".equals(type) || "video".equals(type) ? type : "post")+"_id", itemID);
		param("reason", reason);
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
		// Any non-error reply means the report was accepted.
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
