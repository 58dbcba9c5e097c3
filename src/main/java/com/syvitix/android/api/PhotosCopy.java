/*
 * Asks the server to copy one photo, named by owner and photo id, and passes the id of the new
 * copy to the callback. The access key is sent only when one is given.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Copies someone's photo into the user's saved photos. Success gets the copy's id.
 */
public class PhotosCopy extends APIRequest {
	Callback callback;

	public PhotosCopy(int oid, int pid, String accessKey) {
		super("photos.copy");
		param("owner_id", oid).param("photo_id", pid);
		if(accessKey!=null)
			param("access_key", accessKey);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			// Any result that is not an Integer, including the null parse returns on failure, is
			// reported as code -1 "Invalid response".
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(result instanceof Integer)
				callback.success((Integer)result);
			else
				callback.fail(-1, "Invalid response");
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			// response must be a plain number. getInt throws otherwise, and parse returns null.
			return r.getInt("response");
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
		void success(int id);
		void fail(int ecode, String emsg);
	}
}
