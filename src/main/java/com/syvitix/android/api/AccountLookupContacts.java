/*
 * Sends an execute.lookupContacts request with a comma-joined contact list and a service name,
 * then splits the reply into matched users and unmatched contacts. parse first loads the ct and cn
 * arrays into city and country id-to-title maps. It uses those maps to build each found user's
 * subtitle and returns both lists as an Object[]. invokeCallback passes that pair, an error
 * response or a parse failure on to the Callback.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLookupContacts extends APIRequest{

	Callback callback;

	public AccountLookupContacts(List<String> contacts, String service, String mycontact) {
		super("execute.lookupContacts");
		param("contacts", TextUtils.join(",", contacts));
		param("service", service);
		// mycontact is optional and is sent only when it is non-null.
		if(mycontact!=null)
			param("mycontact", mycontact);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse r = (ErrorResponse) result;
				callback.fail(r.errorCode, r.errorMessage);
			} else if (result == null) {
				callback.fail(-1, "Parse error");
			} else {
				Object[] r = (Object[]) result;
				callback.success((ArrayList<UserProfile>) r[0], (ArrayList<UserProfile>) r[1]);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			HashMap<Integer, String> cities=new HashMap<Integer, String>();
			HashMap<Integer, String> countries=new HashMap<Integer, String>();
			JSONArray arr=r.getJSONObject("response").getJSONArray("ct");
			for(int i=0;i<arr.length();i++){
				JSONObject o=arr.getJSONObject(i);
				cities.put(o.getInt("id"), o.getString("title"));
			}
			arr=r.getJSONObject("response").getJSONArray("cn");
			for(int i=0;i<arr.length();i++){
				JSONObject o=arr.getJSONObject(i);
				countries.put(o.getInt("id"), o.getString("title"));
			}
			// mc is compared with each user's country; 0 or a match lets the university stand in
			// place of the location.
			int mc=r.getJSONObject("response").getInt("mc");
			ArrayList<UserProfile> found=new ArrayList<UserProfile>();
			ArrayList<UserProfile> other=new ArrayList<UserProfile>();
			JSONObject response=r.getJSONObject("response");
			arr=response.getJSONArray("found");
			JSONArray arr2=response.getJSONArray("other");
			for(int i=0;i<arr.length();i++){
				UserProfile p=new UserProfile();
				JSONObject o=arr.getJSONObject(i);
				p.uid=o.getInt("id");
				p.firstName=o.getString("first_name");
				p.lastName=o.getString("last_name");
				p.fullName=p.firstName+" "+p.lastName;
				p.photo=o.getString(Global.displayDensity>1 ? "photo_100" : "photo_50");
				// A request_sent of 1 marks the user as a friend, and a missing key reads as 0.
				p.isFriend=o.optInt("request_sent")==1;
				p.university="";
				// Line breaks are stripped from the university name, and a positive graduation
				// year is appended as two digits. For example, 2009 % 100 = 9 is formatted as '09,
				// giving "Uni'09".
				if((mc==0 || mc==o.optInt("country")) && o.optString("university_name", "").length()>0){
					p.university=o.getString("university_name").replace("\r\n", "");
					if(o.optInt("graduation", 0)>0)
						p.university+="'"+String.format("%02d", o.getInt("graduation")%100);
				}else{
					// Otherwise the subtitle reads "country, city", and each part appears only if
					// its id is positive and present in the maps. The comma is added only when
					// both parts are known, so a user with only a known city gets just the city
					// title.
					if(o.optInt("country")>0 && countries.containsKey(o.getInt("country")))
						p.university=countries.get(o.getInt("country"));
					if(o.optInt("country")>0 && o.optInt("city")>0 && countries.containsKey(o.getInt("country")) && cities.containsKey(o.getInt("city")))
						p.university+=", ";
					if(o.optInt("city")>0 && cities.containsKey(o.getInt("city")))
						p.university+=cities.get(o.getInt("city"));
				}
				found.add(p);
			}
			for(int i=0;i<arr2.length();i++){
				UserProfile p=new UserProfile();
				JSONObject o=arr2.getJSONObject(i);
				// Unmatched contacts get uid -1 and keep only the raw contact string in extra.
				p.uid=-1;
				p.extra=o.getString("contact");
				other.add(p);
			}
			// Index 0 holds found and index 1 holds other, matching the casts in invokeCallback.
			return new Object[]{found, other};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	public static interface Callback {
		void success(ArrayList<UserProfile> users1, ArrayList<UserProfile> users2);
        void fail(int ecode, String emsg);
	}
}
