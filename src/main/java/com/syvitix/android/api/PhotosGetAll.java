/*
 * Fetches a page of all photos of an owner through photos.getAll, with extended data and sizes. It
 * returns the total and the Photo list the same way as PhotosGet, as an Object[] {count, photos}
 * that invokeCallback unpacks.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGetAll extends APIRequest {
	Callback callback;

	public PhotosGetAll(int uid, int offset, int count) {
		super("photos.getAll");
		param("owner_id", uid).param("offset", offset).param("count", count).param("extended", 1);
		param("photo_sizes", 1);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				Object[] arr=(Object[])result;
				callback.success((Integer)arr[0], (Vector<Photo>)arr[1]);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			// Any failure, including unwrapArray returning null, is caught and gives a null
			// result, which the callback reports as fail(-1, "Parse error").
			JSONArray jphotos=APIUtils.unwrapArray(r, "response").array;

			Vector<Photo> photos=new Vector<Photo>();
			for(int i=0;i<jphotos.length();i++){
				JSONObject o=jphotos.getJSONObject(i);
				photos.add(new Photo(o));
			}
			
			// unwrapArray is called a second time here only to read the count.
			return new Object[]{APIUtils.unwrapArray(r, "response").count, photos};
		}catch(Exception x){
			return null;
		}
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
	
	public interface Callback{
		void success(int total, Vector<Photo> results);
		void fail(int ecode, String emsg);
	}
}
