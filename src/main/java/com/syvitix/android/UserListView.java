/*
 * A FrameLayout that shows a scrollable, paged list of user profiles, fetched by one of several
 * API requests chosen by a type code. While the first page loads it shows a centered spinner. If
 * nothing could be loaded it shows an error view with retry, and if the result is empty it shows
 * an empty-text view. loadData builds the request for the current type and offsets it by
 * users.size(), or by dataOffset for check-ins. Its success callbacks split large pages into a
 * visible part in users and a buffered part in preloadedUsers. When the image loader reports that
 * the last row is reached, onScrolledToLastItem moves the buffer into users and starts a
 * background preload, or loads directly when the buffer is empty. currentReq, preloading and
 * preloadOnReady coordinate these calls, and detaching from the window cancels the pending request
 * and clears the flags.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.AccountGetBanned;
import com.syvitix.android.api.FaveGetLinks;
import com.syvitix.android.api.FaveGetUsers;
import com.syvitix.android.api.GroupsGetMembers;
import com.syvitix.android.api.LikesGetList;
import com.syvitix.android.api.PlacesGetCheckinProfiles;
import com.syvitix.android.api.PollsGetVoters;
import com.syvitix.android.api.SubscriptionsGetFollowers;
import com.syvitix.android.api.UsersGetSubscriptions;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own item-click listener and as the image loader's listener, which reports scroll
 * events including reaching the last row.
 */
public class UserListView extends FrameLayout implements AdapterView.OnItemClickListener, ListImageLoaderWrapper.Listener {

	/**
	 * Holds the list and its empty view; stays hidden until the first successful load, so the
	 * spinner is shown alone before that.
	 */
	private FrameLayout contentWrap;
	
	/**
	 * Type codes passed to the constructor; loadData checks them one after another to pick the
	 * request it issues.
	 */
	public static final int TYPE_LIKES=0;
	public static final int TYPE_GROUP_MEMBERS=1;
	public static final int TYPE_CHAT_MEMBERS=2;
	public static final int TYPE_PREDEFINED=3;
	public static final int TYPE_FAVE=4;
	public static final int TYPE_FOLLOWERS=5;
	public static final int TYPE_POLL_VOTERS=6;
	public static final int TYPE_FAVE_LINKS=7;
	public static final int TYPE_BLACKLIST=8;
	public static final int TYPE_CHECKINS=9;
	public static final int TYPE_USER_SUBSCRIPTIONS=10;

	public ListView list;
	protected FrameLayout footerView;
	protected ProgressBar progress;
	protected ListImageLoaderWrapper imgLoader;
	/**
	 * Profiles the adapter shows, in load order; for most paged types its size is the offset of
	 * the next request.
	 */
	protected Vector<UserProfile> users=new Vector<UserProfile>();
	/**
	 * Profiles already fetched but not yet shown; onScrolledToLastItem moves them into users when
	 * the last row is reached.
	 */
	protected Vector<UserProfile> preloadedUsers=new Vector<UserProfile>();
	/**
	 * The pending request, or null; every callback clears it, and onScrolledToLastItem uses it to
	 * avoid starting a second load.
	 */
	private APIRequest currentReq;
	private ListAdapter adapter;
	protected boolean dataLoading=false;
	protected boolean moreAvailable=false;
	/**
	 * While set, the next result goes wholly into preloadedUsers; likes and user subscriptions
	 * request 50 instead of 100, and check-ins 25 instead of 50.
	 */
	protected boolean preloading=false;
	private EmptyView emptyView;
	/**
	 * Set when the last row is reached while a preload is in flight; that request's success
	 * callback then starts the next preload at once.
	 */
	protected boolean preloadOnReady=false;
	
	/**
	 * Selects the row layout with a subtitle line, filled with firstName.
	 */
	protected boolean hasExtended=false;
	
	private int type;
	/**
	 * Offset for the next check-in request, taken from the server's response rather than from
	 * users.size().
	 */
	private int dataOffset=0;
	/**
	 * Read by key in most type branches of loadData without a null check, so those types need a
	 * non-null bundle.
	 */
	private Bundle args;
	private ErrorView error;

	public UserListView(Context context, int type, Bundle _args) {
		super(context);
		this.type=type;
		// Fave links always use the subtitle layout; other types use it only when the bundle has
		// extended set to true.
		if((type==TYPE_FAVE_LINKS) || (_args!=null && _args.getBoolean("extended")))
			hasExtended=true;
		args=_args;
		init();
	}

	private void init() {
		// Footer holding a small spinner, shown only while moreAvailable is true.
		footerView=new FrameLayout(getContext());
		ProgressBar pr=new ProgressBar(getContext());
		LayoutParams lp=new LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pr.setLayoutParams(lp);
		pr.setVisibility(View.GONE);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pr);
		
		setBackgroundColor(0xffffffff);
		list=new ListView(getContext());
		// The wrapper loads photos through UserPhotosAdapter and reports scroll events back to
		// this view.
		imgLoader=new ListImageLoaderWrapper(new UserPhotosAdapter(), list, this);
		// Added before setAdapter because older platform versions reject footers added after an
		// adapter is set; passing false makes the footer unclickable.
		list.addFooterView(footerView, null, false);
		// Kept in a field because updateList and invalidateList cast it back to a concrete adapter
		// type.
		list.setAdapter(adapter=getAdapter());
		list.setDivider(null);
		// On API 9 and below the cache color hint is set to white so rows do not flash dark while
		// scrolling.
		if(Build.VERSION.SDK_INT<=9){
			list.setCacheColorHint(0xffffffff);
			list.setBackgroundColor(0xffffffff);
		}
		list.setOnScrollListener(imgLoader);
		list.setSelector(R.drawable.highlight);
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Replaces the null divider set above with a one-pixel-scaled gray line.
		list.setDivider(new ColorDrawable(0xffe5e5e5));
		list.setDividerHeight(Global.scale(1));
		list.setOnItemClickListener(this);
		
		contentWrap=new FrameLayout(getContext());
		contentWrap.addView(list);
		
		emptyView=EmptyView.create(getContext());
		// A caller-supplied emptyText overrides the default empty-list string.
		emptyView.setText(args!=null && args.containsKey("emptyText") ? args.getString("emptyText") : getResources().getString(R.string.empty_list));
		contentWrap.addView(emptyView);
		// The list shows emptyView by itself whenever the adapter count is zero.
		list.setEmptyView(emptyView);
		contentWrap.setVisibility(View.GONE);
		addView(contentWrap);

		progress=new ProgressBar(getContext());
		LayoutParams lp2=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp2);
		progress.setVisibility(View.VISIBLE);
		addView(progress);
		
		error=(ErrorView)inflate(getContext(), R.layout.error, null);
		addView(error);
		error.setVisibility(View.GONE);
		// Retry is offered only when users is empty, so the new request starts again from offset
		// 0.
		error.setOnRetryListener(new OnClickListener() {
			public void onClick(View v) {
				error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
	}
	
	/**
	 * Subclasses may supply another adapter, but updateList needs it to be a BaseAdapter.
	 */
	protected ListAdapter getAdapter(){
		return new UserListAdapter();
	}
	
	/**
	 * Posts the invalidation 10 ms later, on the view's handler; this needs the adapter to be a
	 * UserListAdapter.
	 */
	public void invalidateList(){
		postDelayed(new Runnable(){
			public void run(){
				((UserListAdapter)adapter).notifyDataSetInvalidated();
			}
		}, 10);
	}

	/**
	 * Issues the request for the current type and returns at once; results arrive through the
	 * callbacks. Trace for likes: the first call asks for 100 from offset 0. At the last row, the
	 * 50 buffered profiles move to users (now 100), and a preload asks for 50 from offset 100.
	 */
	public void loadData() {
		// Only the fave branch sets dataLoading, and both of its callbacks clear it.
		if(dataLoading)
			return;
		// Likes request 100 profiles normally and 50 when preloading.
		if(type==TYPE_LIKES){
			currentReq=new LikesGetList(args.getInt("ltype", 0), args.getInt("lptype", 0), args.getInt("oid", 0), args.getInt("item_id", 0), users.size(), preloading ? 50 : 100, args.getBoolean("friends_only"), args.getString("filter"))
			.setCallback(new LikesGetList.Callback(){
				public void success(int total, Vector<UserProfile> profiles) {
					currentReq=null;
					// Show the first page now and keep the rest for the next scroll
					if(preloading)
						preloadedUsers.addAll(profiles);
					else if(profiles.size()>50){
						// A 100-profile page puts the first 50 into users and the other 50 into
						// preloadedUsers; a page of 30 goes wholly into users.
						users.addAll(profiles.subList(0, 50));
						preloadedUsers.addAll(profiles.subList(50, profiles.size()));
					}else
						users.addAll(profiles);
					// Cleared before checking preloadOnReady, so a chained call below starts as a
					// new preload with preloading set again.
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					// Counts only shown profiles; with total 120, 50 shown and 50 buffered, it
					// stays true.
					moreAvailable=(users.size()<total);
					progress.setVisibility(View.GONE);
					// Child 0 of the footer is the small spinner created in init.
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(contentWrap.getVisibility()!=View.VISIBLE)
						contentWrap.setVisibility(View.VISIBLE);
				}
				// With nothing on screen the error view replaces the spinner; otherwise the list
				// stays and only a toast is shown.
				public void fail(int ecode, String emsg) {
					currentReq=null;
					if(users.size()==0)
					{
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(error, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					else{
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}
		if(type==TYPE_GROUP_MEMBERS){
			// Group members always request 100 profiles, even when preloading.
			currentReq=new GroupsGetMembers(args.getInt("gid", 0), users.size(), 100).setCallback(new GroupsGetMembers.Callback(){
				public void success(int total, Vector<UserProfile> profiles) {
					currentReq=null;
					if(preloading)
						preloadedUsers.addAll(profiles);
					else if(profiles.size()>50){
						users.addAll(profiles.subList(0, 50));
						preloadedUsers.addAll(profiles.subList(50, profiles.size()));
					}else
						users.addAll(profiles);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=(users.size()<total);
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(contentWrap.getVisibility()!=View.VISIBLE)
						contentWrap.setVisibility(View.VISIBLE);
				}
				public void fail(int ecode, String emsg) {
					currentReq=null;
					if(users.size()==0)
					{
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(error, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					else{
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}
		// Shows the profiles passed under "users" in the bundle, without any request; there is
		// never more to load.
		if(type==TYPE_PREDEFINED){
			ArrayList<UserProfile> vu=args.getParcelableArrayList("users");
			users.addAll(vu);
			updateList();
			moreAvailable=false;
			progress.setVisibility(View.GONE);
			footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
			if(contentWrap.getVisibility()!=View.VISIBLE)
				contentWrap.setVisibility(View.VISIBLE);
		}
		if(type==TYPE_FOLLOWERS){
			// Followers of the given uid always request 100 profiles per page.
			currentReq=new SubscriptionsGetFollowers(args.getInt("uid", 0), users.size(), 100).setCallback(new SubscriptionsGetFollowers.Callback(){
				public void success(int total, Vector<UserProfile> profiles) {
					currentReq=null;
					if(preloading)
						preloadedUsers.addAll(profiles);
					else if(profiles.size()>50){
						users.addAll(profiles.subList(0, 50));
						preloadedUsers.addAll(profiles.subList(50, profiles.size()));
					}else
						users.addAll(profiles);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=(users.size()<total);
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(contentWrap.getVisibility()!=View.VISIBLE)
						contentWrap.setVisibility(View.VISIBLE);
				}
				public void fail(int ecode, String emsg) {
					currentReq=null;
					if(users.size()==0)
					{
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(error, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					else{
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}
		
		if(type==TYPE_BLACKLIST){
			// Blacklist entries come back as an ArrayList, offset by users.size(), 100 per page.
			currentReq=new AccountGetBanned(users.size(), 100).setCallback(new AccountGetBanned.Callback(){
				public void success(int total, ArrayList<UserProfile> profiles) {
					currentReq=null;
					if(preloading)
						preloadedUsers.addAll(profiles);
					else if(profiles.size()>50){
						users.addAll(profiles.subList(0, 50));
						preloadedUsers.addAll(profiles.subList(50, profiles.size()));
					}else
						users.addAll(profiles);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					// As for the other paged types, only profiles in users count against total.
					moreAvailable=(users.size()<total);
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(contentWrap.getVisibility()!=View.VISIBLE)
						contentWrap.setVisibility(View.VISIBLE);
				}
				public void fail(int ecode, String emsg) {
					currentReq=null;
					// Unlike the likes, group and follower branches, this failure path also clears
					// dataLoading.
					dataLoading=false;
					if(users.size()==0)
					{
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(error, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					else{
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}
		
		if(type==TYPE_POLL_VOTERS){
			// Voters for one poll answer, identified by owner, poll and answer ids, always
			// requested 100 per page.
			currentReq=new PollsGetVoters(args.getInt("oid", 0), args.getInt("poll_id", 0), args.getInt("answer_id", 0), users.size(), 100).setCallback(new PollsGetVoters.Callback(){
				public void success(int total, Vector<UserProfile> profiles) {
					currentReq=null;
					if(preloading)
						preloadedUsers.addAll(profiles);
					else if(profiles.size()>50){
						users.addAll(profiles.subList(0, 50));
						preloadedUsers.addAll(profiles.subList(50, profiles.size()));
					}else
						users.addAll(profiles);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=(users.size()<total);
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(contentWrap.getVisibility()!=View.VISIBLE)
						contentWrap.setVisibility(View.VISIBLE);
				}
				public void fail(int ecode, String emsg) {
					currentReq=null;
					dataLoading=false;
					if(users.size()==0)
					{
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(error, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					else{
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}
		
		if(type==TYPE_FAVE){
			// Fave users load once in a single unpaged request; the call returns as soon as any
			// profile is shown.
			if(users.size()>0) return;
				dataLoading=true;
				currentReq=new FaveGetUsers().setCallback(new FaveGetUsers.Callback(){
					public void success(List<UserProfile> result) {
						currentReq=null;
						users.addAll(result);
						
						preloading=false;
						if(preloadOnReady){
							preloading=true;
							preloadOnReady=false;
							loadData();
						}
						updateList();
						moreAvailable=false;
						progress.setVisibility(View.GONE);
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						dataLoading=false;
						if(contentWrap.getVisibility()!=View.VISIBLE)
							contentWrap.setVisibility(View.VISIBLE);
					}
					@Override
					public void fail(int ecode, String emsg) {
						dataLoading=false;
						currentReq=null;
						if(users.size()==0)
						{
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(error, true, 300);
							Global.showViewAnimated(progress, false, 300);
						}
						else{
							Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
						}
					}
				}).exec(this);
		}
		
		if(type==TYPE_FAVE_LINKS){
				// Fave links come in a single unpaged request, so moreAvailable is always false
				// after success.
				currentReq=new FaveGetLinks().setCallback(new FaveGetLinks.Callback() {
					public void fail(int ecode, String emsg) {
						currentReq=null;
						dataLoading=false;
						if(users.size()==0)
						{
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(error, true, 300);
							Global.showViewAnimated(progress, false, 300);
						}
						else{
							Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
						}
					}
					public void success(List<UserProfile> profiles) {
						currentReq=null;
						users.addAll(profiles);
						preloading=false;
						if(preloadOnReady){
							preloading=true;
							preloadOnReady=false;
							loadData();
						}
						updateList();
						moreAvailable=false;
						progress.setVisibility(View.GONE);
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						if(contentWrap.getVisibility()!=View.VISIBLE)
							contentWrap.setVisibility(View.VISIBLE);
					}
				}).exec(this); 
		}
		
		if(type==TYPE_CHECKINS){
			// Check-ins are paged by dataOffset and request 50, or 25 when preloading;
			// Bundle.getInt returns 0 if place_id is missing.
			currentReq=new PlacesGetCheckinProfiles(args.getInt("place_id"), dataOffset, preloading ? 25 : 50).setCallback(new PlacesGetCheckinProfiles.Callback(){
				public void success(ArrayList<UserProfile> profiles, int offset, int total) {
					currentReq=null;
					// The offset returned with the response is stored for the next request.
					dataOffset=offset;
					if(preloading)
						preloadedUsers.addAll(profiles);
					else if(profiles.size()>25){
						users.addAll(profiles.subList(0, 25));
						preloadedUsers.addAll(profiles.subList(25, profiles.size()));
					}else
						users.addAll(profiles);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=(users.size()<total);
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(contentWrap.getVisibility()!=View.VISIBLE)
						contentWrap.setVisibility(View.VISIBLE);
				}
				public void fail(int ecode, String emsg) {
					currentReq=null;
					dataLoading=false;
					if(users.size()==0)
					{
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(error, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					else{
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}
		
		if(type==TYPE_USER_SUBSCRIPTIONS){
			// Subscriptions of the given uid request 100, or 50 when preloading, with the same 50
			// split as likes.
			currentReq=new UsersGetSubscriptions(args.getInt("uid", 0), users.size(), preloading ? 50 : 100).setCallback(new UsersGetSubscriptions.Callback(){
				public void success(ArrayList<UserProfile> profiles, int total) {
					currentReq=null;
					if(preloading)
						preloadedUsers.addAll(profiles);
					else if(profiles.size()>50){
						users.addAll(profiles.subList(0, 50));
						preloadedUsers.addAll(profiles.subList(50, profiles.size()));
					}else
						users.addAll(profiles);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=(users.size()<total);
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					if(contentWrap.getVisibility()!=View.VISIBLE)
						contentWrap.setVisibility(View.VISIBLE);
				}
				public void fail(int ecode, String emsg) {
					currentReq=null;
					dataLoading=false;
					if(users.size()==0)
					{
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(error, true, 300);
						Global.showViewAnimated(progress, false, 300);
					}
					else{
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}
		
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the pending request and clears the flags, so a later load is not blocked by a
		// request that will never call back.
		if(currentReq!=null){
			currentReq.cancel();
			currentReq=null;
			dataLoading=false;
			preloading=false;
			preloadOnReady=false;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Converts the list position to an index into users; the footer cannot reach here because
		// it was added as not selectable.
		pos-=list.getHeaderViewsCount();
		if(type==TYPE_FAVE_LINKS){
			// Fave links keep the link URL in lastName
			Intent intent=new Intent(getContext(), LinkRedirActivity.class);
			// Opens the stored URL through LinkRedirActivity instead of a profile.
			intent.setData(Uri.parse(users.get(pos).lastName));
			getContext().startActivity(intent);
			return;
		}
		Bundle args=new Bundle();
		// Other types open the profile for the row's uid; this needs the context to be an
		// Activity.
		args.putInt("id", users.get(pos).uid);
		Navigate.to("ProfileFragment", args, (Activity)getContext());
	}

	public void onPause() {
		// Stops image loading while paused; onResume restarts it.
		imgLoader.deactivate();
	}
	
	public void onResume() {
		imgLoader.activate();
	}

	public void onScrollStarted() {}
	public void onScrollStopped() {}
	/**
	 * Called by the image loader when the last row is reached; does nothing unless moreAvailable
	 * is true.
	 */
	public void onScrolledToLastItem() {
		// Ignored while a visible load is pending, but handled while only a preload is pending.
		if(currentReq!=null && !preloading) return;
		if(moreAvailable){
			// A preload is in flight: clearing preloading makes its results go straight into
			// users, and preloadOnReady makes it chain the next preload.
			if(preloading){
				preloading=false;
				preloadOnReady=true;
			}
			else{
				// Buffered profiles are shown at once, and a preload then fetches the page after
				// them, using the enlarged users.size() as its offset.
				if(preloadedUsers.size()>0){
					users.addAll(preloadedUsers);
					updateList();
					preloadedUsers.clear();
					preloading=true;
					loadData();
				}
				else
					loadData();
			}
		}
	}
	
	/**
	 * Refreshes rows first, then asks the image loader to fetch photos for the rows now present.
	 */
	public void updateList(){
		((BaseAdapter)adapter).notifyDataSetChanged();
		imgLoader.updateImages();
	}
	
	/**
	 * Feeds the image loader exactly one photo URL per user, indexed as in users.
	 */
	private class UserPhotosAdapter extends ListImageLoaderAdapter{
		
		public String getImageURL(int position, int image) {
			return users.get(position).photo;
		}
		
		public int getImageCountForItem(int pos) {
			return 1;
		}

		public int getItemCount() {
			return users.size();
		}

		/**
		 * Positions come in as indexes into users and are shifted by the header count to list
		 * positions. Off-screen rows are skipped; the visible row is captured now and updated on
		 * the UI thread.
		 */
		public void imageLoaded(int pos, int image, final Bitmap bitmap) {
			pos+=list.getHeaderViewsCount();
			
			if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition()) return;
			// getChildAt counts from the first visible row, so with first visible 10 and position
			// 12 it takes child 2.
			final View itemView=list.getChildAt(pos-list.getFirstVisiblePosition());
			post(new Runnable(){
				public void run(){
					if(itemView==null) return;
					View v=itemView.findViewById(R.id.flist_item_photo);
					if(v!=null)
						((ImageView)v).setImageBitmap(bitmap);
				}
			});
		}
	}
	
	/**
	 * Builds rows straight from users; getItemId returns the position.
	 */
	protected class UserListAdapter extends BaseAdapter{

		public int getCount() {
			return users.size();
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View v;
			if(convertView!=null)
				v=convertView;
			else{
				// Both layouts share the row ids used below, so recycled views work with either.
				v=inflate(getContext(), hasExtended ? R.layout.friend_list_item_subtitle : R.layout.friend_list_item, null);
				if(hasExtended){
					ImageView onlineIcon=(ImageView)v.findViewById(R.id.flist_item_online);
					onlineIcon.setImageResource(R.drawable.ic_online);
				}
			}
			v.setFocusable(false);
			UserProfile u=users.get(pos);
			((TextView)v.findViewById(R.id.flist_item_text)).setText(u.fullName);
			// Any positive online value shows the icon; 1 selects ic_online, and any other value
			// selects ic_online_mobile.
			v.findViewById(R.id.flist_item_online).setVisibility(u.online>0 ? View.VISIBLE : View.GONE);
			ImageView onlineIcon=(ImageView)v.findViewById(R.id.flist_item_online);
			onlineIcon.setImageResource(u.online==1 ? R.drawable.ic_online : R.drawable.ic_online_mobile);
			if(hasExtended){
				((TextView)v.findViewById(R.id.flist_item_subtext)).setText(u.firstName);
			}
			// Uses the cached bitmap when the loader already has one, else a placeholder that
			// imageLoaded replaces later.
			if(imgLoader.isAlreadyLoaded(u.photo))
				((ImageView)v.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(u.photo));
			else
				((ImageView)v.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.user_placeholder);
			return v;
		}
		
	}

}
