/*
 * Fetches one page of photos from an album through photos.get, asking for extended data and photo
 * sizes. parse packs the total count and the page's Photo objects into an Object[] of {Integer
 * count, Vector<Photo>}. invokeCallback unpacks that array into Callback.success, and a null parse
 * result becomes fail(-1, "Parse error").
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosGet extends APIRequest {
	Callback callback;
	int uid;

	public PhotosGet(int uid, int pid, int offset, int count, boolean rev) {
		super("photos.get");
		this.uid=uid;
		param("album_id", pid).param("owner_id", uid).param("extended", 1);
		param("photo_sizes", 1);
		param("offset", offset).param("count", count);
		// rev=1 is sent only when requested; the four-argument constructor always passes false.
		if(rev)
			param("rev", 1);
	}
	public PhotosGet(int uid, int pid, int offset, int count) {
		this(uid, pid, offset, count, false);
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
			JSONArrayWithCount wrapped=APIUtils.unwrapArray(r, "response");
			// When unwrapArray yields nothing, the photo list stays empty and the count is read
			// from response.count instead, which defaults to 0 if absent.
			JSONArray jphotos=wrapped!=null ? wrapped.array : null;

			Vector<Photo> photos=new Vector<Photo>();
			if(jphotos!=null)
			for(int i=0;i<jphotos.length();i++){
				JSONObject o=jphotos.getJSONObject(i);
				photos.add(new Photo(o));
			}
			
			return new Object[]{wrapped!=null ? wrapped.count : r.getJSONObject("response").optInt("count"), photos};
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
		void success(int total, Vector<Photo> results);
		void fail(int ecode, String emsg);
	}
}
