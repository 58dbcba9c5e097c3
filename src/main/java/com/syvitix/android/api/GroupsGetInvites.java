/*
 * Runs a server-side execute script that loads the pending group invitations and the profiles of
 * the users who sent them, then pairs each invitation with its inviter by user id. The results
 * reach the Callback as a list of GroupInvitation.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetInvites extends APIRequest {
	// Loads the pending invitations together with the profiles of the inviting users in one call
	private static final String CODE="var g=API.groups.getInvites({fields:\"members_count\"}).items; return {g:g,u:API.getProfiles({user_ids:g@.invited_by})};";
	
	public GroupsGetInvites(){
		super("execute");
		param("code", CODE);
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((ArrayList<GroupInvitation>) o);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		ArrayList<GroupInvitation> res=new ArrayList<GroupInvitation>();
		// Any exception is logged and the list built so far is returned, so parse gives a possibly
		// partial list but never null.
		try{
			// An empty g array ends parsing early with an empty list and skips the profile lookup.
			JSONArray items=r.getJSONObject("response").optJSONArray("g");
			if(items.length()==0)
				return res;
			JSONArray users=r.getJSONObject("response").optJSONArray("u");
			// Keyed by id so each invitation's invited_by can be matched; a repeated id keeps the
			// later profile.
			HashMap<Integer, UserProfile> usersMap=new HashMap<Integer, UserProfile>();
			for(int i=0;i<users.length();i++){
				JSONObject o=users.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.uid=o.getInt("id");
				usersMap.put(u.uid, u);
			}
			for(int i=0;i<items.length();i++){
				JSONObject o=items.getJSONObject(i);
				Group g=new Group(o);
				GroupInvitation gi=new GroupInvitation();
				gi.group=g;
				// An inviter missing from u leaves this null.
				gi.inviter=usersMap.get(o.getInt("invited_by"));
				gi.size=o.getInt("members_count");
				res.add(gi);
			}
			return res;
		}catch(Exception x){
			Log.w("vk", x);
		}
		return res;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success(ArrayList<GroupInvitation> invitations);
		void fail(int ecode, String emsg);
	}

}
