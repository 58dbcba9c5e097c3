/*
 * Creates a photo album through photos.createAlbum and hands the parsed PhotoAlbum to
 * Callback.success, or the error code and message to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

public class PhotosCreateAlbum extends APIRequest {
	Callback callback;
	public PhotosCreateAlbum(String title, String descr, int privacy, int gid) {
		super("photos.createAlbum");
		param("title", title).param("description", descr).param("privacy", privacy);
		// Group ids are sent as positive numbers, so a gid of -15 becomes 15; zero means no group
		// is sent.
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
				callback.success((PhotoAlbum)result);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			JSONObject o=r.getJSONObject("response");
			return new PhotoAlbum(o);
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
		void success(PhotoAlbum album);
		void fail(int ecode, String emsg);
	}
}
