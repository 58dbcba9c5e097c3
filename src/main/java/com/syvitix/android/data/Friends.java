/*
 * Holds the logged-in user's friends, loaded by reload from FriendsGet, with a search index built
 * over them, and a map of other profiles fetched by getUsers. Every static field is guarded by the
 * lock on the friends list, which the request callbacks also take before changing state;
 * broadcasts are sent after that lock is released. currentReq marks a load under way so reload
 * starts at most one at a time, and clear cancels it. getUsers answers from memory where it can,
 * asks users.get for the rest, and delivers on the main thread in every path.
 */
package com.syvitix.android.data;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.SearchIndexer;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.FriendsGet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The logged-in user's friends, in the server's hints order, plus every other profile loaded
 * through getUsers.
 */
public class Friends {
	private static final ArrayList<UserProfile> friends=new ArrayList<UserProfile>();
	private static final HashMap<Integer, UserProfile> others=new HashMap<Integer, UserProfile>();
	private static final SearchIndexer<UserProfile> indexer=new SearchIndexer<UserProfile>();
	/**
	 * Set only by a successful load and reset by clear; while true, reload without force does
	 * nothing.
	 */
	private static boolean loaded=false;
	/**
	 * Non-null while a friends request is in flight; both callbacks null it so the next reload can
	 * start.
	 */
	private static APIRequest currentReq;

	public static void getFriends(ArrayList<UserProfile> out){
		synchronized(friends){
			// Copied under the lock, so the caller holds a snapshot that a later reload does not
			// change.
			out.addAll(friends);
		}
	}

	public static void reload(boolean force){
		synchronized(friends){
			if((loaded && !force) || currentReq!=null)
				return;
			currentReq=new FriendsGet(Global.uid, false).setCallback(new FriendsGet.Callback(){
				@Override
				public void success(ArrayList<UserProfile> result){
					synchronized(friends){
						currentReq=null;
						// A null result keeps the old list, index and loaded flag, and sends no
						// broadcast.
						if(result==null)
							return;
						friends.clear();
						friends.addAll(result);
						// The index is rebound and rebuilt after each list change, so search sees
						// the new friends.
						indexer.bind(friends);
						indexer.build();
						loaded=true;
					}
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.android.FRIEND_LIST_CHANGED"), "com.syvitix.android.permission.ACCESS_DATA");
				}
				@Override
				public void fail(int ecode, String emsg){
					synchronized(friends){
						currentReq=null;
					}
					Log.w("vk", "friends.get failed: "+ecode+" "+emsg);
					// Hosts re-read the list on this broadcast, which also ends a pull to refresh; "error" tells them it failed.
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.android.FRIEND_LIST_CHANGED").putExtra("error", ecode).putExtra("msg", emsg), "com.syvitix.android.permission.ACCESS_DATA");
				}
			}).exec();
		}
	}

	/** On log out: forgets the list and the other profiles, and drops a load under way. */
	public static void clear(){
		synchronized(friends){
			if(currentReq!=null)
				currentReq.cancel();
			currentReq=null;
			friends.clear();
			others.clear();
			loaded=false;
		}
	}

	public static List<UserProfile> search(String q){
		synchronized(friends){
			// Searching under the lock keeps a concurrent reload from rebuilding the index
			// mid-search.
			return indexer.search(q);
		}
	}

	public static UserProfile getFromAll(int uid){
		synchronized(friends){
			for(UserProfile u:friends)
				if(u.uid==uid)
					return u;
			if(others.containsKey(uid))
				return others.get(uid);
		}
		// An unknown uid gets a placeholder with empty names that is not stored, so a later
		// getUsers still fetches it.
		UserProfile u=new UserProfile();
		u.uid=uid;
		u.fullName=u.firstName=u.lastName="";
		return u;
	}

	public static void getUsers(ArrayList<Integer> uids, final GetUsersCallback cb){
		final ArrayList<UserProfile> res=new ArrayList<UserProfile>();
		final ArrayList<Integer> need=new ArrayList<Integer>();
		synchronized(friends){
			for(int uid:uids){
				UserProfile found=null;
				for(UserProfile u:friends)
					if(u.uid==uid)
						found=u;
				// others is consulted only when no friend matched, so a friend entry wins over a
				// stored profile.
				if(found==null)
					found=others.get(uid);
				if(found!=null)
					res.add(found);
				else
					need.add(uid);
			}
		}
		// Every path posts to the main looper, even when all profiles were in memory, so the
		// callback always runs there.
		final Handler h=new Handler(Looper.getMainLooper());
		if(need.size()==0){
			h.post(new Runnable(){ public void run(){
				cb.onUsersLoaded(res);
			}});
			return;
		}
		// Screens denser than 1 request the medium photo; the same key is read back from each
		// response object.
		final String photoKey=Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec";
		new APIRequest("users.get").param("user_ids", TextUtils.join(",", need)).param("fields", photoKey+",online,sex").handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				try{
					JSONArray arr=r.getJSONArray("response");
					for(int i=0;i<arr.length();i++){
						JSONObject o=arr.getJSONObject(i);
						UserProfile p=new UserProfile();
						p.uid=o.getInt("id");
						p.firstName=o.getString("first_name");
						p.lastName=o.getString("last_name");
						p.fullName=p.firstName+" "+p.lastName;
						p.photo=o.optString(photoKey);
						p.online=Global.getUserOnlineStatus(o);
						// sex 1 sets f; a missing field reads as 0 and leaves it false.
						p.f=o.optInt("sex")==1;
						synchronized(friends){
							// Remembered in others, so later getUsers and getFromAll calls find it
							// without a request.
							others.put(p.uid, p);
						}
						res.add(p);
					}
				}catch(Exception x){
					// A parse error stops the loop but still delivers the profiles gathered so
					// far.
					Log.w("vk", x);
				}
				h.post(new Runnable(){ public void run(){
					cb.onUsersLoaded(res);
				}});
			}
			@Override
			public void fail(int ecode, String emsg){
				h.post(new Runnable(){ public void run(){
					// On failure the callback still runs, with only the profiles found in memory.
					cb.onUsersLoaded(res);
				}});
			}
		}).exec();
	}

	public interface GetUsersCallback{
		public void onUsersLoaded(ArrayList<UserProfile> users);
	}
}
