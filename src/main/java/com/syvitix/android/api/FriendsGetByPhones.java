/*
 * Sends one execute request, forced to HTTPS, whose code first imports the given phone numbers as
 * contacts and then returns friend suggestions. parse turns each suggested user into a UserProfile
 * with an optional university line. invokeCallback passes the resulting Vector to the Callback, or
 * reports a parse failure or an ErrorResponse to it.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetByPhones extends APIRequest {
	public FriendsGetByPhones(Vector<String> phones){
		super("execute");
		forceHTTPS(true);
		// The phones are joined with commas, and any double quote is replaced with a space so it
		// cannot end the quoted contacts string inside the code.
		param("code", String.format(Locale.US, "API.account.importContacts({contacts:\"%s\"}); return API.friends.getSuggestions({fields:\"%s\"});", TextUtils.join(",", phones).replace('"', ' '), "education,city,"+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")));
	}
	
	Callback callback;
	
	@Override
	public void invokeCallback(Object res) {
		if(callback==null)
			return;
		if(res instanceof ErrorResponse){
			callback.fail(((ErrorResponse) res).errorCode, ((ErrorResponse) res).errorMessage);
		}else if(res==null){
			// parse returns null only when it caught an exception.
			callback.fail(-1, "Parse error");
		}else{
			callback.success((Vector<UserProfile>)res);
		}
	}
	

	@Override
	public Object parse(JSONObject resp) {
		Vector<UserProfile> profiles;
		try{
			profiles=new Vector<UserProfile>();
			JSONArrayWithCount wrapped = APIUtils.unwrapArray(resp, "response");
			JSONArray respArray = wrapped != null ? wrapped.array : null;
			// An empty or absent array falls through to the final return, which gives an empty
			// Vector.
			if(respArray!=null && respArray.length()>0){
				for(int i=0; i<respArray.length(); i++){
					JSONObject o=respArray.getJSONObject(i);
					UserProfile profile=new UserProfile();
					profile.uid=o.getInt("id");
					profile.firstName=o.getString("first_name");
					profile.lastName=o.getString("last_name");
					profile.fullName=profile.firstName+" "+profile.lastName;
					profile.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					if(o.has("university_name")){
						profile.university=o.getString("university_name");
						// Keeps only the last two characters of graduation, so "2012" appends "
						// '12" after the university name.
						if(o.has("graduation") && o.getString("graduation").length()>=2)
							profile.university+=" '"+ o.getString("graduation").substring(o.getString("graduation").length()-2, o.getString("graduation").length());
					}
					profiles.add(profile);
				}
				return profiles;
			}
		}catch(Exception x){
			return null;
		}
		return profiles;
	}
	
	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
	public interface Callback{
		public void success(Vector<UserProfile> profiles);
		public void fail(int ecode, String emsg);
	}
}
