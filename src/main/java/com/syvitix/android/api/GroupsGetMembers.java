/*
 * Loads one page of a group's members through an execute script that also fetches their profiles
 * with online status and a photo field chosen by screen density. It returns the total member count
 * together with that page.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetMembers extends APIRequest {
	// Arguments: group id, offset, count, photo field name
	private static String CODE="var l=API.groups.getMembers({group_id:\"%1$d\",offset:%2$d,count:%3$d});return {count:l.count,users:API.users.get({user_ids:l.users,fields:\"online,%4$s\"})};";
	
	public GroupsGetMembers(int gid, int offset, int count){
		super("execute");
		// Locale.US keeps the formatted numbers in ASCII digits whatever the device locale is.
		param("code", String.format(Locale.US, CODE, gid, offset, count, Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(o==null){
				callback.fail(-1, "Parse error");
			}else{
				Object[] a=(Object[])o;
				callback.success((Integer)a[0], (Vector<UserProfile>)a[1]);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			Vector<UserProfile> users=new Vector<UserProfile>();
			JSONArray ar=r.getJSONObject("response").optJSONArray("users");
			if(ar!=null){
				for(int i=0;i<ar.length();i++){
					JSONObject o=ar.getJSONObject(i);
					UserProfile u=new UserProfile();
					u.firstName=o.getString("first_name");
					u.lastName=o.getString("last_name");
					u.fullName=u.firstName+" "+u.lastName;
					// This must be the same field as in the script. Otherwise the photo is left
					// empty.
					u.photo=o.optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					u.uid=o.getInt("id");
					u.online=Global.getUserOnlineStatus(o);
					users.add(u);
				}
			}
			// Packed as {count, users}; invokeCallback unpacks the same positions.
			return new Object[]{r.getJSONObject("response").getInt("count"), users};
		}catch(Exception x){}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success(int count, Vector<UserProfile> users);
		void fail(int ecode, String emsg);
	}

}
