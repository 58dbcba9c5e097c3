/*
 * Builds a request for one page of the news feed and parses the reply into feed entries plus the
 * marks for the next page. To fetch the following page, the caller passes the nextFrom and
 * nextOffset it got from success back into a new request. parse returns a three-element array of
 * entries, next_from and new_offset. invokeCallback unpacks that array by position.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.NewsEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A page of the news feed: (entries, next_from, new_offset).
 */
public class NewsfeedGet extends APIRequest {
	Callback callback;

	public NewsfeedGet(String from, int offset, int count, boolean photos, int listID){
		super("newsfeed.get");
		// "0" asks for the first page
		if(!"0".equals(from))
			param("start_from", from);
		param("offset", offset).param("count", count).param("extended", 1);
		if(photos){
			param("filters", "photo,photo_tag,wall_photo").param("photo_sizes", 1);
		}else{
			// Example: listID 5 sends source_ids=list5. A listID of 0, or any value below -3,
			// sends no source_ids, so the full feed is returned. Photo mode above ignores listID
			// entirely.
			param("filters", "post,photo,photo_tag,wall_photo,topic,video").param("photo_sizes", 1);
			// 0 all sources, -1 recommended, -2 friends, -3 groups, >0 a custom list
			if(listID==-1)
				param("source_ids", "recommended");
			else if(listID==-2)
				param("source_ids", "friends,following");
			else if(listID==-3)
				param("source_ids", "groups,pages");
			else if(listID>0)
				param("source_ids", "list"+listID);
		}
	}

	@Override
	public Object parse(JSONObject root){
		try{
			JSONObject r=root.getJSONObject("response");
			// A missing next_from becomes "0", the same mark that makes the constructor ask for
			// the first page. A missing new_offset becomes 0.
			return new Object[]{NewsEntry.parseList(r), r.optString("next_from", "0"), r.optInt("new_offset")};
		}catch(Exception x){
			return null;
		}
	}

	@Override
	public void invokeCallback(Object result){
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse)result;
			callback.fail(err.errorCode, err.errorMessage);
		}else if(result==null){
			callback.fail(-2, "bad response");
		}else{
			Object[] r=(Object[])result;
			callback.success((ArrayList<NewsEntry>)r[0], (String)r[1], (Integer)r[2]);
		}
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}

	public interface Callback{
		public void success(ArrayList<NewsEntry> news, String nextFrom, int nextOffset);
		public void fail(int ecode, String emsg);
	}
}
