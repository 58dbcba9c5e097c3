/*
 * Updates an album's title, description, privacy and optional group through photos.editAlbum, then
 * reports the result through Callback without returning any album data.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PhotosEditAlbum extends APIRequest {
	Callback callback;
	public PhotosEditAlbum(int aid, String title, String descr, int privacy, int gid) {
		super("photos.editAlbum");
		param("album_id", aid).param("title", title).param("description", descr);
		// PRIVACY_EXTENDED stands for list-based or user-based rules that a single privacy number
		// cannot express, so in that case no privacy parameter is sent.
		if(privacy!=PhotoAlbum.PRIVACY_EXTENDED)
			param("privacy", privacy);
		// A group album sends its group id as a positive number, as createAlbum does.
		if(gid!=0)
			param("group_id", Math.abs(gid));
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
