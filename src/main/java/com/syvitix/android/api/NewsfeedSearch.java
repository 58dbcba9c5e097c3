/*
 * Searches posts by text, one page at a time, and returns entries with the next_from and
 * new_offset marks. parse and invokeCallback share the three-element array layout, in that order.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.NewsEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Posts matching a query.
 */
public class NewsfeedSearch extends APIRequest {
	Callback callback;

	public NewsfeedSearch(String q, String from, int offset, int count){
		super("newsfeed.search");
		param("q", q).param("extended", 1).param("photo_sizes", 1);
		// Unlike the comments request, offset is sent even on a first page, because it sits
		// outside this check.
		if(!"0".equals(from))
			param("start_from", from);
		param("offset", offset).param("count", count);
	}

	@Override
	public Object parse(JSONObject root){
		try{
			JSONObject r=root.getJSONObject("response");
			// A failed parse returns null without logging, and invokeCallback reports it as code
			// -2.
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
