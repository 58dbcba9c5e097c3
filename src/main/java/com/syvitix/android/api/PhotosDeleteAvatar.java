/*
 * Sends the request that deletes the current profile photo, then hands the photo_src URL from the
 * reply to the callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Deletes the user's current profile photo. Success gets the URL of the photo shown now.
 */
public class PhotosDeleteAvatar extends APIRequest {
	Callback callback;

	public PhotosDeleteAvatar() {
		super("photos.deleteAvatar");
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			// There is no null branch, so a parse failure reaches success with a null URL rather
			// than going to fail.
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else
				callback.success((String)result);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			// photo_src must be present in the response object, or getString throws.
			return r.getJSONObject("response").getString("photo_src");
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
		void success(String newUrl);
		void fail(int ecode, String emsg);
	}
}
