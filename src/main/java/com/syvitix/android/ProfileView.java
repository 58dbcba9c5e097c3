/*
 * Builds a profile screen for a user or, when uid is negative, a group: loadInitial fills the
 * header from the API, adds a strip of photos when any exist, shows the cached own wall and then
 * pages the wall through loadData. friendStatus, filled by users.get and changed by the friend
 * menu actions, decides which menu items appear, and each change invalidates the options menu. The
 * list and its paging state come from NewsView; this class supplies the header, the wall request
 * and the menus.
 */
package com.syvitix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.api.FriendsAdd;
import com.syvitix.android.api.FriendsDelete;
import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsGetById;
import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.cache.UserWallCache;
import com.syvitix.android.data.Friends;
import com.syvitix.android.fragments.ProfileFragment;
import com.syvitix.android.ui.PhotoFeedView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A user's or (for a negative uid) a group's profile: a header with avatar, name and status above
 * the wall, which NewsView shows and pages.
 */
public class ProfileView extends NewsView{
	private int uid;
	private ProfileFragment fragment;
	private View header;
	private PhotoFeedView photoFeed;
	/**
	 * URL of the avatar last asked for; setUserPhoto compares against it to drop stale loads, and
	 * a non-empty value tells the update dialog a photo exists.
	 */
	private String photo;
	// friends.areFriends form: 0 none, 1 request sent, 2 incoming request, 3 friends; -1 unknown
	private int friendStatus=-1;

	public ProfileView(Activity activity, int uid, ProfileFragment fragment){
		super(activity, true);
		this.uid=uid;
		this.fragment=fragment;
		init();
		// Only the feed reads its saved cursor; a wall starts at its top
		offset=0;
		setEmptyLabel(R.string.no_posts);
		emptyView.setButtonVisible(false);
	}

	@Override
	protected void addHeaderViews(){
		header=inflate(getContext(), R.layout.profile_header, null);
		header.findViewById(R.id.profile_photo).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// The own avatar opens the update dialog, told whether a photo is set; anyone
				// else's opens their profile photos.
				if(uid==Global.uid)
					fragment.showUpdatePhotoDlg(photo!=null && photo.length()>0);
				else
					openProfilePhotos();
			}
		});
		list.addHeaderView(header, null, false);
		// Made now but only added to the list once photos have loaded.
		photoFeed=new PhotoFeedView(getContext());
	}

	@Override
	protected int getPostsOffset(){
		return 0;
	}

	@Override
	protected boolean canHideFromFeed(){
		return false;
	}

	public void loadInitial(){
		if(uid<0){
			// A negative uid is a group, so its id is -uid.
			new GroupsGetById(new int[]{-uid}).setCallback(new GroupsGetById.Callback(){
				@Override
				public void success(Group[] result){
					// No group in the answer leaves the header as it is.
					if(result==null || result.length==0)
						return;
					Group g=result[0];
					// Type 2 is a public page, type 1 an event (closed when isClosed>0), anything
					// else a group by isClosed: 0 open, 1 closed, other private. E.g. type 0 with
					// isClosed 2 gives private_group.
					int info=g.type==2 ? R.string.public_page : g.type==1 ? (g.isClosed>0 ? R.string.closed_event : R.string.open_event) : (g.isClosed==0 ? R.string.open_group : g.isClosed==1 ? R.string.closed_group : R.string.private_group);
					// Groups pass online 0, so the online icon stays hidden.
					setHeader(g.name, getResources().getString(info), g.photo, 0);
				}
				@Override
				public void fail(int ecode, String emsg){
					onError(ecode, emsg);
				}
			}).exec(this);
		}else{
			// Denser screens ask for the larger avatar, and the same key is read back below.
			String photoKey=Global.displayDensity>1 ? "photo_200" : "photo_100";
			new APIRequest("users.get").param("user_ids", uid).param("fields", photoKey+",online,sex,status,friend_status").handler(new APIRequest.APIHandler(){
				@Override
				public void success(JSONObject r){
					try{
						JSONObject o=r.getJSONArray("response").getJSONObject(0);
						// A missing friend_status leaves -1, which shows neither friend item.
						friendStatus=o.optInt("friend_status", -1);
						setHeader(o.getString("first_name")+" "+o.getString("last_name"), o.optString("status"), o.optString(Global.displayDensity>1 ? "photo_200" : "photo_100"), Global.getUserOnlineStatus(o));
						// The menu is rebuilt only while the fragment is attached, so the right
						// friend item appears.
						if(fragment.getActivity()!=null)
							fragment.getActivity().supportInvalidateOptionsMenu();
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
				@Override
				public void fail(int ecode, String emsg){
					onError(ecode, emsg);
				}
			}).exec(this);
		}
		// The photo strip goes under the header once there are photos to show
		new PhotosGetAll(uid, 0, 25).setCallback(new PhotosGetAll.Callback(){
			@Override
			public void success(int total, Vector<Photo> photos){
				// With no photos the strip is never added.
				if(total==0)
					return;
				list.addHeaderView(photoFeed, null, false);
				photoFeed.init(photos, uid, total);
			}
			@Override
			public void fail(int ecode, String emsg){
			}
		}).exec(this);
		// The own wall shows its cached copy until the network answers
		if(uid==Global.uid && UserWallCache.hasEntries(getContext()))
			onDataLoaded(UserWallCache.get(getContext()), true);
		// Runs after the cache is shown, so the network result replaces it.
		loadData(true);
	}

	private void setHeader(String name, String info, String photo, int online){
		((TextView)header.findViewById(R.id.profile_name)).setText(name);
		((TextView)header.findViewById(R.id.profile_info)).setText(info);
		// online 1 shows the plain icon, any other positive value the mobile one; 0 hides it.
		header.findViewById(R.id.profile_online).setVisibility(online>0 ? View.VISIBLE : View.GONE);
		((ImageView)header.findViewById(R.id.profile_online)).setImageResource(online==1 ? R.drawable.ic_online : R.drawable.ic_online_mobile);
		setUserPhoto(photo);
	}

	public void setUserPhoto(final String url){
		photo=url;
		final ImageView iv=(ImageView)header.findViewById(R.id.profile_photo);
		// The placeholder goes up first, so an empty URL or a slow load shows no earlier avatar.
		iv.setImageResource(uid<0 ? R.drawable.group_placeholder : R.drawable.user_placeholder);
		if(url==null || url.length()==0)
			return;
		// ImageCache.get runs off the UI thread; the bitmap is posted back to it.
		new Thread(new Runnable(){
			@Override
			public void run(){
				final Bitmap bmp=ImageCache.get(url);
				if(bmp!=null)
					post(new Runnable(){
						@Override
						public void run(){
							// Drops the bitmap if setUserPhoto was called again with another URL
							// meanwhile.
							if(url.equals(photo))
								iv.setImageBitmap(bmp);
						}
					});
			}
		}).start();
	}

	@Override
	public void onPause(){
		super.onPause();
		// The photo strip follows the list's pause and resume.
		photoFeed.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		photoFeed.onResume();
	}

	public void openProfilePhotos(){
		PhotoAlbum album=new PhotoAlbum();
		// -6 is the profile photos album
		album.id=-6;
		album.oid=uid;
		album.title=getResources().getString(R.string.profile_photos);
		Bundle args=new Bundle();
		args.putParcelable("album", album);
		Navigate.to("PhotoListFragment", args, (Activity)getContext());
	}

	@Override
	public void loadData(final boolean refresh){
		// One request at a time: a call while loading is ignored, even a refresh.
		if(dataLoading)
			return;
		dataLoading=true;
		if(refresh)
			offset=0;
		final int count=20;
		currentReq=new APIRequest("wall.get").param("owner_id", uid).param("offset", offset).param("count", count).param("extended", 1).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				currentReq=null;
				ArrayList<NewsEntry> posts=new ArrayList<NewsEntry>();
				int total=0;
				try{
					posts=NewsEntry.parseList(r.getJSONObject("response"));
					total=r.getJSONObject("response").optInt("count");
				}catch(Exception x){
					Log.w("vk", x);
				}
				// offset grows by the asked count even when fewer posts came, and a failed parse
				// leaves total 0, which ends paging. E.g. with 45 posts, offsets 0, 20 and 40
				// load, then 60 ≥ 45 stops.
				offset+=count;
				// Only a refresh of the own wall replaces its cache, so later pages never
				// overwrite it.
				if(refresh && uid==Global.uid)
					UserWallCache.replace(posts, getContext());
				onDataLoaded(posts, refresh);
				// The wall ends at its post count
				if(offset>=total){
					moreAvailable=false;
					footerView.getChildAt(0).setVisibility(View.GONE);
				}
			}
			@Override
			public void fail(int ecode, String emsg){
				currentReq=null;
				// Clearing the flag lets the next loadData call try again.
				dataLoading=false;
				if(refresh)
					list.refreshDone();
				onError(ecode, emsg);
			}
		}).exec(this);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Friend items are only for other users; e.g. status 2, an incoming request, offers add,
		// and 1, a sent request, offers remove.
		if(uid>0 && uid!=Global.uid){
			if(friendStatus==0 || friendStatus==2)
				menu.add(0, R.id.profile_add_friend, 0, R.string.add_friend);
			if(friendStatus==3 || friendStatus==1)
				menu.add(0, R.id.profile_remove_friend, 0, R.string.remove_friend);
		}
		// One's own documents, or a community's
		if(uid==Global.uid || uid<0)
			menu.add(0, R.id.profile_docs, 0, R.string.docs);
	}

	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.profile_docs){
			Bundle args=new Bundle();
			args.putInt("oid", uid);
			Navigate.to("DocumentsFragment", args, (Activity)getContext());
			return true;
		}
		if(item.getItemId()==R.id.profile_add_friend){
			new FriendsAdd(uid, null).setCallback(new FriendsAdd.Callback(){
				@Override
				public void success(int uid, int result){
					// friends.add answers 1 for a sent request, 2 for an accepted one
					friendStatus=result==2 ? 3 : 1;
					afterFriendChange();
				}
				@Override
				public void fail(int ecode, String emsg){
					// Error code -1 gets its own message, any other failure the generic one.
					Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getContext()).exec(this);
			return true;
		}
		if(item.getItemId()==R.id.profile_remove_friend){
			new FriendsDelete(uid).setCallback(new FriendsDelete.Callback(){
				@Override
				public void success(int uid, int result){
					// After removal the menu offers add again.
					friendStatus=0;
					afterFriendChange();
				}
				@Override
				public void fail(int ecode, String emsg){
					Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getContext()).exec(this);
			return true;
		}
		return false;
	}

	private void afterFriendChange(){
		// The friends list reloads and the menu is rebuilt from the new friendStatus.
		Friends.reload(true);
		if(fragment.getActivity()!=null)
			fragment.getActivity().supportInvalidateOptionsMenu();
	}
}
