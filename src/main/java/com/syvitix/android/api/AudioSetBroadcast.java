/*
 * Sends an "audio.setBroadcast" request that names a track and a list of target ids. Only success
 * or failure reaches the callback, since parse returns true for any response.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;

import java.util.ArrayList;

import org.json.JSONObject;

public class AudioSetBroadcast extends APIRequest{
	Callback callback;
	public AudioSetBroadcast(AudioFile file, ArrayList<Integer> target){
		super("audio.setBroadcast");
		// With a null file the "audio" parameter is left out entirely. Otherwise it is the owner
		// id and audio id joined by an underscore, e.g. oid 5 and aid 7 give "5_7".
		if(file!=null)
			param("audio", file.oid+"_"+file.aid);
		// Targets are comma-joined, e.g. [1, 2] gives "1,2", and an empty list gives an empty
		// string.
		param("target_ids", TextUtils.join(",", target));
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
