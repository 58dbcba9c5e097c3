/*
 * Searches tracks by a free-text query through "audio.search" and asks for 200 results. parse
 * unwraps the "response" array through APIUtils and builds one AudioFile per element.
 * invokeCallback delivers the list to success, or an ErrorResponse's code and message to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;
import com.syvitix.android.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioSearch extends APIRequest{
	
	Callback callback;

	public AudioSearch(String query){
		super("audio.search");
		param("q", query);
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
		// A single malformed element makes parse log the exception and return null instead of a
		// partial list.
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
