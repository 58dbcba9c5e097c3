/*
 * Requests newsfeed.getLists, turns each item into a NewsfeedList holding its id and title, and
 * passes the list to an optional callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.NewsfeedList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedGetLists extends APIRequest {

	Callback callback;

	public NewsfeedGetLists() {
		super("newsfeed.getLists");
	}

	public APIRequest setCallback(Callback c) {
		callback = c;
		return this;
	}

	@Override
	public void invokeCallback(Object resp) {
		if (callback != null) {
			if (resp instanceof ErrorResponse) {
				ErrorResponse err = (ErrorResponse) resp;
				callback.fail(err.errorCode, err.errorMessage);
			} else {
				// parse never returns null, so this cast always gets a list, possibly empty.
				callback.success((ArrayList<NewsfeedList>) resp);
			}
		}
	}

	public Object parse(JSONObject r) {
		ArrayList<NewsfeedList> lists = new ArrayList<NewsfeedList>();
		// A failure partway through ends the loop but keeps the lists already added. A malformed
		// response therefore arrives as a partial or empty success, not as fail.
		try {
			// The array is taken from "response" by APIUtils.unwrapArray.
			JSONArray arr = APIUtils.unwrapArray(r, "response").array;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				NewsfeedList l = new NewsfeedList(o.getInt("id"), o.getString("title"));
				lists.add(l);
			}
		} catch (Exception x) {
		}
		return lists;
	}

	public interface Callback {
		public void success(ArrayList<NewsfeedList> lists);

		public void fail(int ecode, String emsg);
	}

}
