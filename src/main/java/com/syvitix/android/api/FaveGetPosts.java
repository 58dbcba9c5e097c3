/*
 * Requests a page of the user's bookmarked posts and reports them to a Callback. The request is
 * extended, so the reply also carries the profiles the posts refer to. parse returns an array of
 * the entry list, then the count, and invokeCallback unpacks it by position in that order. A parse
 * failure becomes null and is reported as code -2.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.NewsEntry;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's bookmarked posts: (entries, total count).
 */
public class FaveGetPosts extends APIRequest {
	Callback callback;

	public FaveGetPosts(int offset, int count){
		super("fave.getPosts");
		param("offset", offset).param("count", count).param("extended", 1).param("photo_sizes", 1);
	}

	@Override
	public Object parse(JSONObject root){
		try{
			JSONObject r=root.getJSONObject("response");
			// optInt gives 0 when count is missing, so such a reply reports a total of 0 instead
			// of failing.
			return new Object[]{NewsEntry.parseList(r), r.optInt("count")};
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
			callback.success((ArrayList<NewsEntry>)r[0], (Integer)r[1]);
		}
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}

	public interface Callback{
		public void success(ArrayList<NewsEntry> news, int total);
		public void fail(int ecode, String emsg);
	}
}
