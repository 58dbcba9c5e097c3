/*
 * Requests one page of a user's photos, with offset and count choosing the page and extra flags
 * asking for extended, newest-first entries with size data. parse turns the response array into
 * Photo objects and pairs them with the total count. invokeCallback then unpacks that pair, or
 * reports an error, to the Callback given to setCallback; with no callback the result is dropped.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGetUserPhotos extends APIRequest{

	Callback callback;
	
	public PhotosGetUserPhotos(int user_id, int offset, int count){
		super("photos.getUserPhotos");
		param("user_id", user_id).param("offset", offset).param("count", count);
		param("extended", 1).param("sort", "desc").param("photo_sizes", 1);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else if(result==null){
			callback.fail(-1, "Parse error");
		}else{
			// Index 0 holds the total from the wrapper and index 1 the photo list, the order parse
			// builds.
			Object[] arr=(Object[])result;
			callback.success((Integer)arr[0], (Vector<Photo>)arr[1]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONArray ar=APIUtils.unwrapArray(resp, "response").array;
			Vector<Photo> photos=new Vector<Photo>();
			for(int i=0;i<ar.length();i++){
				JSONObject o=ar.getJSONObject(i);
				Photo p=new Photo(o);
				photos.add(p);
			}
			return new Object[]{APIUtils.unwrapArray(resp, "response").count, photos};
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(int count, Vector<Photo> photos);
		public void fail(int ecode, String emsg);
	}
}
