/*
 * Fetches one page of the users who chose a given answer in a poll. The constructor picks the
 * photo field by screen density, and parse reads that same field back, so the two choices must
 * stay in step. parse returns a two-element array, total first and list second, which
 * invokeCallback unpacks for success. An ErrorResponse, or a null left by a parse failure, goes to
 * fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollsGetVoters extends APIRequest{

	Callback callback;

	public PollsGetVoters(int ownerID, int pollID, int answerID, int offset, int count){
		super("polls.getVoters");
		param("owner_id", ownerID).param("poll_id", pollID).param("answer_ids", answerID);
		param("offset", offset).param("count", count);
		// A density above 1 asks for photo_medium_rec, otherwise photo_rec; online is requested so
		// getUserOnlineStatus has its data.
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
			callback.fail(-1, "Invalid response");
		}else{
			Object[] r=(Object[]) result;
			callback.success((Integer)r[0], (Vector<UserProfile>)r[1]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			// One entry per asked answer; only one answer is asked for.
			JSONObject users=resp.getJSONArray("response").getJSONObject(0).getJSONObject("users");
			JSONArray ar=users.getJSONArray("items");
			Vector<UserProfile> result=new Vector<UserProfile>();
			for(int i=0;i<ar.length();i++){
				JSONObject o=ar.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.uid=o.getInt("id");
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				u.online=Global.getUserOnlineStatus(o);
				result.add(u);
			}
			// count is the server's total for the answer, not the size of this page, so with
			// offset and count paging it can exceed result.size().
			return new Object[]{users.getInt("count"), result};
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
