/*
 * Loads one page of bookmarked videos together with their owners' names and photos in a single
 * "execute" call. The CODE script fetches the videos, then fetches profiles for their owner_id
 * values, returning both under "v" and "u". parse indexes the profiles by id, attaches name and
 * photo to each VideoFile by its oid, and packs the total and the videos into a two-element array
 * that invokeCallback unpacks.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaveGetVideos extends APIRequest {

	public interface Callback{
		void success(int total, Vector<VideoFile> videos);
		void fail(int ecode, String emsg);
	}

	Callback callback;

	public APIRequest setCallback(Callback callback) {
		this.callback=callback;
		return this;
	}

	public FaveGetVideos(int offset, int count){
		super("execute");
		// Locale.US keeps the numbers as plain ASCII digits in the script; offset 40 and count 20
		// give offset:40,count:20.
		param("code", String.format(Locale.US, CODE, offset, count,  Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse e=(ErrorResponse)result;
				callback.fail(e.errorCode, e.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<VideoFile>)r[1]);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			Vector<VideoFile> videos=new Vector<VideoFile>();
			int total=0;
			JSONArrayWithCount wrapped = APIUtils.unwrapArray(r.getJSONObject("response"), "v");
			JSONArray items = wrapped != null ? wrapped.array : null;
			// Owner profiles are optional; without them the videos still load, just with null
			// owner names and photos.
			JSONArray profiles = r.getJSONObject("response").optJSONArray("u");
			HashMap<Integer, String> _profiles = new HashMap<Integer, String>();
			HashMap<Integer, String> _photos = new HashMap<Integer, String>();
			if (profiles != null) {
				for (int i = 0; i < profiles.length(); i++) {
					int uid = profiles.getJSONObject(i).getInt("id");
					_profiles.put(uid, profiles.getJSONObject(i).getString("first_name") + " " + profiles.getJSONObject(i).getString("last_name"));
					_photos.put(uid, profiles.getJSONObject(i).getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"));
				}
			}
			if(items!=null){
				// total is the count reported by the server for the whole list, not the size of
				// this page.
				total = APIUtils.unwrapArray(r.getJSONObject("response"), "v").count;
				for(int i=0;i<items.length();i++){
					JSONObject e=items.getJSONObject(i);
					VideoFile video=new VideoFile(e);
					// Owners with no matching profile get a null name and photo.
					video.ownerName = _profiles.get(video.oid);
					video.ownerPhoto = _photos.get(video.oid);
					videos.add(video);
				}
			}
			return new Object[]{ total, videos };
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	/**
	 * v@.owner_id collects the owner_id of every returned video into the list passed to
	 * getProfiles.
	 */
	private static final String CODE = "var v=API.fave.getVideos({offset:%d,count:%d});return {v:v,u:API.getProfiles({uids:v@.owner_id,fields:\"%s\"})};";
}
