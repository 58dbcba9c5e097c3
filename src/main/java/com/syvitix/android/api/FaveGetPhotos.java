/*
 * Requests one page of the user's liked photos, with size data, and reports the result to a
 * Callback. parse turns the reply array into Photo objects and packs the server's total and the
 * photos into a two-element array. invokeCallback unpacks that array by position. If no callback
 * is set, the result is dropped.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.Photo;

import java.util.Vector;

import org.json.JSONObject;

/**
 * One page of the photos the user has liked. Success gets the server's total plus this page.
 */
public class FaveGetPhotos extends APIRequest {
	Callback callback;

	public FaveGetPhotos(int offset, int count) {
		super("fave.getPhotos");
		param("offset", offset).param("count", count).param("photo_sizes", 1);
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
				// Index order must match parse: index 0 is the Integer total and index 1 is the
				// photo vector.
				callback.success((Integer)arr[0], (Vector<Photo>)arr[1]);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			JSONArrayWithCount a=APIUtils.unwrapArray(r, "response");
			Vector<Photo> photos=new Vector<Photo>();
			for(int i=0;i<a.array.length();i++){
				photos.add(new Photo(a.array.getJSONObject(i)));
			}
			return new Object[]{a.count, photos};
		}catch(Exception x){
			// Any failure is logged and null is returned, which invokeCallback reports as code -1
			// "Parse error".
			Log.w("vk", x);
			return null;
		}
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		void success(int total, Vector<Photo> photos);
		void fail(int ecode, String emsg);
	}
}
