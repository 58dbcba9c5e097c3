/*
 * Builds an audio.add request and turns its reply into one callback call. parse yields the integer
 * "response", or null when reading it fails. invokeCallback then maps an error to fail with its
 * code, an integer to success, and anything else, null included, to fail with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

public class AudioAdd extends APIRequest{
	Callback callback;
	
	/**
	 * The third value is sent only when it is not 0.
	 */
	public AudioAdd(int oid, int aid, int gid){
		super("audio.add");
		param("owner_id", oid);
		param("audio_id", aid);
		if(gid!=0)
			param("group_id", gid);
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(result instanceof Integer){
				// The id of the new copy in the user's own list.
				callback.success((Integer)result);
			}else{
				callback.fail(-1, "Invalid response");
			}
		}
	}
	
	@Override
	public Object parse(JSONObject resp){
		try{
			return resp.getInt("response");
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		void success(int newAid);
		void fail(int ecode, String emsg);
	}
}
