/*
 * Fetches the audio list of one owner through "audio.get". parse unwraps the "response" array
 * through APIUtils and builds an AudioFile from each element. invokeCallback then hands that list
 * to success, or an ErrorResponse's code and message to fail; a request without a callback drops
 * its result.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;
import com.syvitix.android.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGet extends APIRequest{
	Callback callback;
	public AudioGet(int uid){
		super("audio.get");
		param("owner_id", uid);
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success((ArrayList<AudioFile>)result);
			}
		}
	}

	@Override
	public Object parse(JSONObject resp){
		// One malformed element aborts the whole parse: the exception is logged and null is
		// returned, so no partial list is built.
		try {
			ArrayList<AudioFile> res=new ArrayList<AudioFile>();
			JSONArray arr=APIUtils.unwrapArray(resp, "response").array;
			for(int i=0;i<arr.length();i++){
				JSONObject o=arr.getJSONObject(i);
				res.add(new AudioFile(o));
			}
			return res;
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		public void success(ArrayList<AudioFile> files);
		public void fail(int ecode, String emsg);
	}
}
