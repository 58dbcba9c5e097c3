/*
 * Deletes an album through photos.deleteAlbum and reports the outcome through Callback; success
 * takes no data because parse ignores the reply.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PhotosDeleteAlbum extends APIRequest {
	Callback callback;
	public PhotosDeleteAlbum(int aid, int gid) {
		super("photos.deleteAlbum");
		param("album_id", aid);
		// Only a positive gid is sent. Unlike the create and edit requests, a negative id is not
		// converted to positive here, so it is left out.
		if(gid>0)
			param("group_id", gid);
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
