/*
 * Requests the tags on one photo and turns the answer into a list of PhotoTag. parse builds one
 * PhotoTag per entry of the response array. invokeCallback then hands that list to the Callback
 * set through setCallback, or gives it an ErrorResponse's code and message.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.PhotoTag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The people tagged on a photo.
 */
public class PhotosGetTags extends APIRequest {
	Callback callback;

	public PhotosGetTags(int oid, int pid, String accessKey) {
		super("photos.getTags");
		param("owner_id", oid).param("photo_id", pid);
		// A null key adds no access_key parameter, but an empty string would still be sent.
		if(accessKey!=null)
			param("access_key", accessKey);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else
				callback.success((ArrayList<PhotoTag>)result);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			JSONArray a=r.getJSONArray("response");
			ArrayList<PhotoTag> tags=new ArrayList<PhotoTag>();
			for(int i=0;i<a.length();i++){
				JSONObject t=a.getJSONObject(i);
				// optInt gives 0 when user_id is absent, but a missing tagged_name throws, and
				// then the whole list is replaced by null.
				tags.add(new PhotoTag(t.optInt("user_id"), t.getString("tagged_name")));
			}
			return tags;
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
		void success(ArrayList<PhotoTag> tags);
		void fail(int ecode, String emsg);
	}
}
