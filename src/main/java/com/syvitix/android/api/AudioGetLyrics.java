/*
 * Requests the lyrics for one lyrics_id through "audio.getLyrics" and delivers them as a String.
 * parse reads response.text and logs and returns null if that fails. The constructor also installs
 * an APIHandler whose fail forwards to the callback and whose success calls parse.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

public class AudioGetLyrics extends APIRequest{

	Callback callback;
	
	public AudioGetLyrics(int lid){
		super("audio.getLyrics");
		param("lyrics_id", lid);
		handler(new APIHandler(){
			// callback is read when the handler runs, so a callback set after construction still
			// receives the failure.
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
			public void success(JSONObject json){
				parse(json);
			}
		});
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success((String)result);
			}
		}
	}

	@Override
	public Object parse(JSONObject resp){
		try {
			// Expects {"response":{"text":...}}; if either key is missing, getJSONObject or
			// getString throws.
			return resp.getJSONObject("response").getString("text");
		} catch (Exception x) {
			Log.w("vk", x);
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		public void success(String text);
		public void fail(int ecode, String emsg);
	}
	
}
