/*
 * Requests a page of incoming friend requests plus friend suggestions through one execute method
 * and builds FriendRequest items from them. parse resolves each entry's user id against lookup
 * tables for profiles, cities, countries and recommenders. It fills each item's info line and up
 * to five mutual friends taken from the locally stored friends list. It returns an Object[]
 * holding the requests, the recommendations and the sc total, which invokeCallback unpacks for the
 * Callback. parse reports its own failures.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.R;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;
import com.syvitix.android.data.Friends;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetRequests extends APIRequest{

	private Callback callback=null;
	
	public FriendsGetRequests(int offset, int count, boolean onlySuggests){
		super("execute.getFullFriendRequestsNew");
		param("offset", offset);
		param("count", count);
		if(onlySuggests) param("only_suggests", 1);
	}
	
	public interface Callback{
		void success(ArrayList<FriendRequest> requests, ArrayList<FriendRequest> recommendations, int totalCount);
		void fail(int ecode, String emsg);
	}
	
	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}
	
	@Override
	public void invokeCallback(Object res){
		// A null result is a parse failure, already reported to fail by parse.
		if(callback==null || res==null) return;
		if(res instanceof ErrorResponse)
			callback.fail(((ErrorResponse) res).errorCode, ((ErrorResponse) res).errorMessage);
		else{
			Object[] arr=(Object[])res;
			callback.success((ArrayList<FriendRequest>) arr[0], (ArrayList<FriendRequest>)arr[1], (Integer)arr[2]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			ArrayList<FriendRequest> requests=new ArrayList<FriendRequest>();
			ArrayList<FriendRequest> recomms=new ArrayList<FriendRequest>();
			ArrayList<UserProfile> myFriends=new ArrayList<UserProfile>();
			// The current friends list is loaded once here and then searched linearly for each
			// mutual-friend id below.
			Friends.getFriends(myFriends);
			JSONArray usersArray = resp.getJSONObject("response").optJSONArray("f");
			JSONArray profilesArray = resp.getJSONObject("response").optJSONArray("p");
			JSONArray citiesArray = resp.getJSONObject("response").optJSONArray("c");
			JSONArray countriesArray = resp.getJSONObject("response").optJSONArray("cn");
			JSONArray recomArray = resp.getJSONObject("response").optJSONArray("s");
			JSONArray recomProfilesArray = resp.getJSONObject("response").optJSONArray("s_from");
			int totalCount = resp.getJSONObject("response").optInt("sc");
			// Unlike the other keys, mc is required: getInt throws when it is missing, which ends
			// in the parse-error path.
			int myCountryID = resp.getJSONObject("response").getInt("mc");
			
			// When there are neither requests nor suggestions, or no profile data, the empty lists
			// are the result.
			if(((usersArray==null || usersArray.length()==0) && (recomArray==null || recomArray.length()==0)) || profilesArray==null)
				return new Object[]{requests, recomms, totalCount};
			
			// Profiles are keyed by id so that each request or suggestion entry can find its user
			// through user_id.
			HashMap<Integer, UserProfile> profiles=new HashMap<Integer, UserProfile>();
			HashMap<Integer, String> cities=new HashMap<Integer, String>();
			HashMap<Integer, String> countries=new HashMap<Integer, String>();
			HashMap<Integer, String> recomProfiles=new HashMap<Integer, String>();
			if(profilesArray!=null){
				for(int i=0; i<profilesArray.length(); i++){
					JSONObject o=profilesArray.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=o.getString("first_name");
					p.lastName=o.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					p.uid=o.getInt("id");
					p.country=o.optInt("country", 0);
					p.city=o.optInt("city", 0);
					// Line breaks are stripped from the name, and a graduation year is appended as
					// its value modulo 100: 2014 % 100 = 14 gives "Name'14", while 2005 gives
					// "Name'5".
					if(o.optString("university_name", "").length()>0){
						p.university=o.getString("university_name").replace("\r\n", "");
						if(o.optInt("graduation", 0)>0){
							p.university+="'"+o.getInt("graduation")%100;
						}
					}else
						p.university=null;
					profiles.put(o.getInt("id"), p);
				}
			}
			if(citiesArray!=null){
				for(int i=0;i<citiesArray.length();i++){
					cities.put(citiesArray.getJSONObject(i).getInt("id"), citiesArray.getJSONObject(i).getString("title"));
				}
			}
			if(countriesArray!=null){
				for(int i=0; i<countriesArray.length(); i++){
					countries.put(countriesArray.getJSONObject(i).getInt("id"), countriesArray.getJSONObject(i).getString("title"));
				}
			}
			if(recomProfilesArray!=null){
				for(int i=0; i<recomProfilesArray.length(); i++){
					JSONObject o=recomProfilesArray.getJSONObject(i);
					recomProfiles.put(o.getInt("id"), o.getString("first_name")+" "+o.getString("last_name"));
				}
			}
			
			for(int i=0; usersArray!=null && i<usersArray.length(); i++){
				JSONObject o=usersArray.getJSONObject(i);
				FriendRequest req=new FriendRequest();
				req.profile=profiles.get(o.get("user_id"));
				req.message=o.optString("message");
				// The info line depends on country. If it matches mc and mc is nonzero, the
				// university is shown. Country 0 shows nothing. Otherwise the country title is
				// shown, followed by ", " and the city title when city is above 0; for example,
				// country 3 and city 7 give the title for 3, a comma, then the title for 7.
				if(req.profile.country==myCountryID && myCountryID!=0)
					req.info=req.profile.university;
				else if(req.profile.country==0)
					req.info=null;
				else{
					req.info=countries.get(req.profile.country);
					if(req.profile.city>0)
						req.info+=", "+cities.get(req.profile.city);
				}
				// Only the first five mutual ids are resolved, while numMutualFriends keeps the
				// full count from the server. Ids not found among the stored friends get an empty
				// UserProfile.
				if(o.has("mutual")){
					int count=Math.min(5, o.getJSONObject("mutual").getJSONArray("users").length());
					req.mutualFriends=new UserProfile[count];
					req.numMutualFriends=o.getJSONObject("mutual").getInt("count");
					for(int ii=0;ii<count;ii++){
						int uid=o.getJSONObject("mutual").getJSONArray("users").getInt(ii);
						UserProfile p=new UserProfile();
						for(UserProfile _p:myFriends){
							if(_p.uid==uid){
								p=_p;
								break;
							}
						}
						req.mutualFriends[ii]=p;
					}
				}else{
					req.numMutualFriends=0;
				}
				requests.add(req);
			}
			if(recomArray!=null){
				for(int i=0; i<recomArray.length();i++){
					JSONObject o=recomArray.getJSONObject(i);
					FriendRequest req=new FriendRequest();
					req.profile=profiles.get(o.get("user_id"));
					// The message names the recommender, whose name is looked up by the from id in
					// the s_from map.
					req.message=VKApplication.context.getResources().getString(R.string.friends_recommend_from, recomProfiles.get(o.getInt("from")));
					// Suggestions follow the same info and mutual-friend rules as requests above.
					if(req.profile.country==myCountryID && myCountryID!=0)
						req.info=req.profile.university;
					else if(req.profile.country==0)
						req.info=null;
					else{
						req.info=countries.get(req.profile.country);
						if(req.profile.city>0)
							req.info+=", "+cities.get(req.profile.city);
					}
					if(o.has("mutual")){
						int count=Math.min(5, o.getJSONObject("mutual").getJSONArray("users").length());
						req.mutualFriends=new UserProfile[count];
						req.numMutualFriends=o.getJSONObject("mutual").getInt("count");
						for(int ii=0;ii<count;ii++){
							int uid=o.getJSONObject("mutual").getJSONArray("users").getInt(ii);
							UserProfile p=new UserProfile();
							for(UserProfile _p:myFriends){
								if(_p.uid==uid){
									p=_p;
									break;
								}
							}
							req.mutualFriends[ii]=p;
						}
					}else{
						req.numMutualFriends=0;
					}
					recomms.add(req);
				}
			}
			
			// Order matters: invokeCallback reads index 0 as requests, 1 as recommendations and 2
			// as the total count.
			return new Object[]{requests, recomms, totalCount};
			
		}catch(Exception x){
			Log.w("vk", x);
			if(callback!=null)
				callback.fail(-1, "Parse error");
			return null;
		}
	}

}
