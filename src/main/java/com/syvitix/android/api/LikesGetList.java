/*
 * Fetches, one page at a time, the users who liked a post, photo, video, topic or comment. The
 * constructor maps the numeric item type to the API type string. parse builds a UserProfile with
 * name, photo and online status for each liker and reads the total. invokeCallback unpacks the
 * two-element result into success or fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikesGetList extends APIRequest{

	Callback callback;

	/**
	 * type: 0 post, 1 photo, 2 video, 4 board topic, 5 comment; for a comment, parentType is the
	 * type of the item it belongs to (0 post, 1 photo, 2 video, 4 topic).
	 */
	public LikesGetList(int type, int parentType, int ownerID, int itemID, int offset, int count, boolean friendsOnly, String filter){
		super("likes.getList");
		// Indexed by type. Slot 3 holds null, and slot 5 is never read because type 5 takes the
		// comment branch. parentType must stay within 0 to 4.
		String[] types={"post", "photo", "video", null, "topic", null};
		String[] commentTypes={"comment", "photo_comment", "video_comment", null, "topic_comment"};
		// Example: a comment on a photo (type 5, parentType 1) sends photo_comment, and a plain
		// video (type 2) sends video.
		param("type", type==5 ? commentTypes[parentType] : types[type]);
		param("owner_id", ownerID).param("item_id", itemID);
		param("offset", offset).param("count", count);
		if(friendsOnly)
			param("friends_only", 1);
		if(filter!=null)
			param("filter", filter);
		param("extended", 1);
		// parse reads the same density-chosen field, so the two choices must stay in step or
		// getString in parse throws.
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online");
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
			Object[] r=(Object[]) result;
			callback.success((Integer)r[0], (Vector<UserProfile>)r[1]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONArray ar=APIUtils.unwrapArray(resp, "response").array;
			Vector<UserProfile> users=new Vector<UserProfile>();
			for(int i=0;i<ar.length();i++){
				JSONObject o=ar.getJSONObject(i);
				UserProfile u=new UserProfile();
				// getInt and getString throw when a field is missing, so one incomplete user makes
				// the whole parse return null.
				u.uid=o.getInt("id");
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				u.online=Global.getUserOnlineStatus(o);
				users.add(u);
			}
			// The total comes from response.count rather than from the array length, so it can
			// exceed the number of users on this page.
			return new Object[]{resp.getJSONObject("response").getInt("count"), users};
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		public void success(int total, Vector<UserProfile> users);
		public void fail(int ecode, String emsg);
	}
}
