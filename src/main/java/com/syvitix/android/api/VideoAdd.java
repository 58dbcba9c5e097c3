/*
 * Sends oid and vid as owner_id and video_id. parse reads the response as a plain int, and
 * invokeCallback hands it to success, or hands an ErrorResponse's code and message to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Adds someone's video to the current user's videos; the answer is the id of the new copy.
 */
public class VideoAdd extends APIRequest {

	public VideoAdd(int oid, int vid) {
		super("video.add");
		param("owner_id", oid).param("video_id", vid);
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((Integer)o);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			// getInt throws when response is missing or is not a number; the exception is logged
			// and parse returns null.
			return r.getInt("response");
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success(int id);
		void fail(int ecode, String emsg);
	}

}
