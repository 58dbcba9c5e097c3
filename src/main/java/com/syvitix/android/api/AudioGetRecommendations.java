/*
 * Fetches up to 200 recommended tracks for a user through "audio.getRecommendations" and hands
 * them to the callback as AudioFile objects. parse reads "response" directly as a JSONArray. It
 * does not go through APIUtils.unwrapArray as AudioGet and AudioSearch do, so it expects a bare
 * array.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;
import com.syvitix.android.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGetRecommendations extends APIRequest{
	Callback callback;
	public AudioGetRecommendations(int uid){
		super("audio.getRecommendations");
		param("user_id", uid);
		param("count", 200);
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
		// Any failure, including a "response" that is not an array, is logged and turns the whole
		// result into null.
		try {
			ArrayList<AudioFile> res=new ArrayList<AudioFile>();
			JSONArray arr=resp.getJSONArray("response");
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
