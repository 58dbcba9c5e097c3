package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All photos of one photo batch of the news feed (entry types 6 new photos, 7 new tags, 9 wall
 * photos), whose postID holds the batch's photo count: the feed is asked again for just that
 * owner and second.
 */
public class GetFullPhotoList extends APIRequest {
	Callback callback;

	public GetFullPhotoList(NewsEntry e) {
		super("newsfeed.get");
		param("filters", e.type==7 ? "photo_tag" : e.type==9 ? "wall_photo" : "photo");
		param("source_ids", e.ownerID).param("start_time", e.time).param("end_time", e.time+1);
		param("count", 1).param("max_photos", e.postID).param("photo_sizes", 1);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(result==null){
				callback.fail(-2, "bad response");
			}else
				callback.success((ArrayList<Photo>)result);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			JSONObject item=r.getJSONObject("response").getJSONArray("items").getJSONObject(0);
			JSONArray a=item.getJSONObject(item.has("photo_tags") ? "photo_tags" : "photos").getJSONArray("items");
			ArrayList<Photo> photos=new ArrayList<Photo>();
			for(int i=0;i<a.length();i++){
				photos.add(new Photo(a.getJSONObject(i)));
			}
			return photos;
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
		void success(ArrayList<Photo> photos);
		void fail(int ecode, String emsg);
	}
}
