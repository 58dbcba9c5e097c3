/*
 * Fetches up to 50 friend suggestions in one execute call, together with the titles of their
 * cities and countries and the country of the current user. Each suggestion becomes a UserProfile.
 * The mutual flag set in the constructor both adds a mutual filter to the request and lets parse
 * show the mutual-friend count. Whichever one-line description parse chooses is stored in the
 * profile's university field.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.R;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetSuggestions extends APIRequest {

	boolean mutual=false;
	
	public FriendsGetSuggestions(boolean mutual) {
		super("execute");
		this.mutual=mutual;
		// The execute code returns f (the suggestions), ct and cn (lookup arrays built from f's
		// city and country ids), and mc, the country of the profile with id Global.uid.
		param("code", String.format(Locale.US, "var f=API.friends.getSuggestions({fields:\"%s,education,city,country,common_count\",count:50%s});var cities=API.places.getCityById({city_ids:f@.city});var countries=API.places.getCountryById({country_ids:f@.country});return {f:f,ct:cities,cn:countries,mc:API.getProfiles({user_ids:%d,fields:\"country\"})[0].country};", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec", mutual ? ",filter:\"mutual\"" : "", Global.uid));
	}

	Callback callback;
	
	@Override
	public void invokeCallback(Object res) {
		if(callback==null) return;
		if(res instanceof ErrorResponse)
			callback.fail(((ErrorResponse) res).errorCode, ((ErrorResponse) res).errorMessage);
		else if(res==null)
			callback.fail(-2, "Parse error");
		else
			callback.success((ArrayList<UserProfile>) res);
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			HashMap<Integer, String> cities = new HashMap<Integer, String>();
			HashMap<Integer, String> countries = new HashMap<Integer, String>();
			JSONArray citiesArray = resp.getJSONObject("response").getJSONArray("ct");
			for(int i=0;i<citiesArray.length();i++){
				JSONObject c=citiesArray.getJSONObject(i);
				cities.put(c.getInt("id"),c.getString("title"));
			}
			JSONArray countriesArray = resp.getJSONObject("response").getJSONArray("cn");
			for(int i=0;i<countriesArray.length();i++){
				JSONObject c=countriesArray.getJSONObject(i);
				countries.put(c.getInt("id"),c.getString("title"));
			}
			int myCountry = resp.getJSONObject("response").getInt("mc");
			ArrayList<UserProfile> friends=new ArrayList<UserProfile>();
			JSONArray usersArray = resp.getJSONObject("response").getJSONArray("f");
			for(int i=0;i<usersArray.length();i++){
				JSONObject o=usersArray.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				u.uid=o.getInt("id");
				// Starting from an empty string lets the location branch append with += even when
				// no country part was added.
				u.university="";
				// Priority: a plural mutual-friend phrase when mutual is on and common_count is
				// above 0; otherwise the university when mc is 0 or equals the user's country;
				// otherwise the location.
				if(mutual && o.has("common_count") && o.getInt("common_count")>0){
					u.university=Global.langPlural(R.array.num_mutual_friends_req, o.optInt("common_count"), VKApplication.context.getResources());
				}else if((myCountry==0 || myCountry==o.optInt("country")) && o.optString("university_name", "").length()>0){
					u.university=o.getString("university_name").replace("\r\n", "");
					// %02d keeps two digits, so 2005 % 100 = 5 is shown as "'05".
					if(o.optInt("graduation", 0)>0)
						u.university+="'"+String.format("%02d",o.getInt("graduation")%100);
				}else{
					// Country 4 with city 9 gives the title for 4, then ", ", then the title for
					// 9; with city 0 only the country title remains.
					if(o.optInt("country")>0)
						u.university=countries.get(o.getInt("country"));
					if(o.optInt("country")>0 && o.optInt("city")>0)
						u.university+=", ";
					if(o.optInt("city")>0)
						u.university+=cities.get(o.getInt("city"));
				}
				friends.add(u);
			}
			return friends;
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
	public interface Callback{
		public void success(ArrayList<UserProfile> friends);
		public void fail(int eCode, String eMsg);
	}
}
