/*
 * Looks up specific tracks through "audio.getById", sending their ids as one comma-joined string.
 * parse is more lenient than the other audio parsers here. It returns an empty list when
 * "response" is absent or not an array, and it logs and skips any element that fails to become an
 * AudioFile.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;
import com.syvitix.android.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGetById extends APIRequest{
	Callback callback;
	
	public AudioGetById(List<String> ids){
		super("audio.getById");
		// The ids are sent in the order given, e.g. ["1_2","3_4"] becomes "1_2,3_4".
		param("audios", TextUtils.join(",", ids));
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
		ArrayList<AudioFile> res=new ArrayList<AudioFile>();
		JSONArray a=resp.optJSONArray("response");
		// A missing or non-array "response" yields an empty list, never null.
		if(a==null)
			return res;
		for(int i=0;i<a.length();i++){
			// The try sits inside the loop, so a bad entry drops only itself and the others are
			// still added.
			try{
				res.add(new AudioFile(a.getJSONObject(i)));
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
		return res;
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		public void success(ArrayList<AudioFile> f);
		public void fail(int ecode, String emsg);
	}
}
