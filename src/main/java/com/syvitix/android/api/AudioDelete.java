/*
 * Builds an "audio.delete" request for one track identified by owner id and audio id. parse turns
 * any response into true, and invokeCallback sends an ErrorResponse's code and message to fail and
 * anything else to a no-argument success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class AudioDelete extends APIRequest{
	Callback callback;
	
	public AudioDelete(int oid, int aid){
		super("audio.delete");
		param("owner_id", oid);
		param("audio_id", aid);
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success();
			}
		}
	}
	
	@Override
	public Object parse(JSONObject resp){
		try{
			return true;
		}catch(Exception x){
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		void success();
		void fail(int ecode, String emsg);
	}
}
