/*
 * Deletes one photo, identified by owner id and photo id, through photos.delete; an ErrorResponse
 * goes to Callback.fail and any other result goes to success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PhotosDelete extends APIRequest {
	Callback callback;


	public PhotosDelete(int oid, int pid) {
		super("photos.delete");
        param("owner_id", oid).param("photo_id", pid);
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
		try{
			// The reply body is not read, so any reply that is not an error is treated as success.
			return Boolean.valueOf(true);
		}catch(Exception x){
			return null;
		}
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
