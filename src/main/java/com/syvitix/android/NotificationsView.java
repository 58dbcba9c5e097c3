/*
 * Shows the user's notification feed as a pull-to-refresh list with paging, a preload buffer and
 * lazily loaded avatars and attachment images. loadData issues a NotificationsGet request, and its
 * callback fills two static vectors: visible rows in notifications and the next page in preloaded.
 * onScrolledToLastItem moves the buffer into view and starts the next preload.
 * NotificationsAdapter builds one of three row layouts per entry. NotificationsImagesAdapter maps
 * each row to a numbered list of image URLs that ListImageLoaderWrapper fetches and hands back
 * through imageLoaded. The dataLoading, preloading and preloadOnReady flags decide which request
 * may start next.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.NotificationEntry;
import com.syvitix.android.api.NotificationsGet;
import com.syvitix.android.api.WallLike;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.OverlayTextView;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Vector;

/**
 * Acts as the refresh listener of its own RefreshableListView and as the listener of the image
 * loader wrapper; init builds all child views, so every constructor calls it.
 */
public class NotificationsView extends FrameLayout implements ListImageLoaderWrapper.Listener, RefreshableListView.OnRefreshListener {
	/**
	 * Static, so rows survive when the view is recreated; both adapters index into this vector by
	 * list position.
	 */
	public static Vector<NotificationEntry> notifications=new Vector<NotificationEntry>();
	/**
	 * Entries already fetched but not yet shown; getCount adds them in, while the list adapter
	 * counts only notifications.
	 */
	public static Vector<NotificationEntry> preloaded=new Vector<NotificationEntry>();
	private RefreshableListView list;
	private boolean dataLoading;
	/**
	 * offset and from are paging cursors returned by each successful response; loadData(true)
	 * resets them to 0 and "0".
	 */
	private int offset;
	private String from;
	private NotificationsAdapter adapter;
	private ListImageLoaderWrapper imgWrapper;
	/**
	 * Pool of avatar ImageViews shared across rows: getView parks views it takes out of a row here
	 * and reuses them in rows that need more avatars.
	 */
	private Vector<ImageView> gReusableViews=new Vector<ImageView>();
	private FrameLayout footerView;
	private ErrorView error;
	private ProgressBar progress;
	/**
	 * Set after each successful load; onScrolledToLastItem fetches nothing while it is false.
	 */
	private boolean moreAvailable;
	private APIRequest currentReq;
	private EmptyView noNewsView;
	/**
	 * Deferred list.refresh() set by refresh() while a load runs; the success callback runs it
	 * only when that load asked for cached data, and clears it in either case.
	 */
	private Runnable afterLoad;
	/**
	 * preloading marks the running request as a 20-row fill of the preloaded buffer;
	 * preloadOnReady asks the success callback to start another preload once the current load
	 * finishes.
	 */
	private boolean preloading, preloadOnReady;

	/**
	 * Seconds since the epoch of the last successful refresh, persisted under
	 * "notifications_updated"; 0 means never, and getLastUpdatedTime then shows the "not updated"
	 * text.
	 */
	private static int lastUpdateTime=0;
	/**
	 * View id of the overlay icon that getView adds to a row on demand and finds again through
	 * findViewById on recycled rows.
	 */
	private static final int ID_REPLY_OVERLAY_ICON=500;
	// Indexed by action, then gender (male, female, several users), then parent type
	private String[][][] langInfo;

	public NotificationsView(Context context) {
		super(context);
		init();
	}

	public NotificationsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NotificationsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Builds the text table, the footer spinner, the list with both adapters, the centred progress
	 * spinner, the empty view, the click listeners and the error view, stacked in this FrameLayout
	 * in that order.
	 */
	private void init(){
		langInfo=new String[][][]{
				{getResources().getStringArray(R.array.ntf_like_m), getResources().getStringArray(R.array.ntf_like_f), getResources().getStringArray(R.array.ntf_like_x)},
				{getResources().getStringArray(R.array.ntf_rt_m), getResources().getStringArray(R.array.ntf_rt_f), getResources().getStringArray(R.array.ntf_rt_x)},
				{getResources().getStringArray(R.array.ntf_follow_m), getResources().getStringArray(R.array.ntf_follow_f), getResources().getStringArray(R.array.ntf_follow_x)},
				{getResources().getStringArray(R.array.ntf_accepted_m), getResources().getStringArray(R.array.ntf_accepted_f), getResources().getStringArray(R.array.ntf_accepted_x)}
		};
		setBackgroundColor(0xffe0e0e0);
		FrameLayout.LayoutParams lp;
		footerView=new FrameLayout(getContext());
		ProgressBar pr=new ProgressBar(getContext());
		lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pr.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pr);
		// The footer spinner starts hidden; the success callback shows it only while moreAvailable
		// is true.
		pr.setVisibility(View.GONE);
		
		list=new RefreshableListView(getContext());
		list.addFooterView(footerView);
		if(list.getAdapter()==null){
			list.setAdapter(adapter=new NotificationsAdapter());
		}
		list.setDivider(null);
		// Below API 11 the list gets an opaque white cache colour hint and background.
		if(Build.VERSION.SDK_INT<11){
			list.setCacheColorHint(0xffffffff);
			list.setBackgroundColor(0xffffffff);
		}
		list.setTopColor(0xffe0e0e0);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnRefreshListener(this);
		addView(list);
		// The wrapper reads URLs from NotificationsImagesAdapter and reports finished bitmaps back
		// through imageLoaded.
		imgWrapper=new ListImageLoaderWrapper(new NotificationsImagesAdapter(), list, this);
		
		progress=new ProgressBar(getContext());
		lp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		// Shows the centred spinner only when neither vector has entries, so reopening a view over
		// kept static data shows rows at once.
		progress.setVisibility(getCount()==0 ? View.VISIBLE : View.GONE);
		addView(progress);
		
		noNewsView=EmptyView.create(getContext());
		noNewsView.setText(R.string.no_replies);
		noNewsView.setVisibility(GONE);
		addView(noNewsView);
		// Opens a profile using the user id stored as the clicked view's tag; views tagged with
		// anything but an Integer are ignored.
		profileClickListener=new OnClickListener(){
			@Override
			public void onClick(View v) {
				Object tag=v.getTag();
				if(tag==null || !(tag instanceof Integer)) return;
				Bundle args=new Bundle();
				args.putInt("id", (Integer)tag);

				Navigate.to("ProfileFragment", args, (Activity)getContext());
			}
		};
		entryClickListener=new OnClickListener(){
			@Override
			public void onClick(View v) {
				Object tag=v.getTag();
				if(tag==null || !(tag instanceof Integer)) return;
				// The tag here is the row position set by getView; a parent of type 5 is swapped
				// for ppost when one exists.
				NewsEntry e=notifications.get((Integer)tag).parent;
				if(e.type==5 && notifications.get((Integer)tag).ppost!=null) e=notifications.get((Integer)tag).ppost;
				Log.i("vk", "Entry = "+e);
				if(e!=null){
					if(e.type==4){
						Bundle args=new Bundle();
						args.putCharSequence("title", e.text);
						args.putInt("gid", -e.ownerID);
						args.putInt("tid", e.postID);
						// Rounds the comment count down to a multiple of 20, so 47 comments opens
						// the topic at offset 40.
						args.putInt("offset", e.numComments-e.numComments%20);
						Navigate.to("BoardTopicViewFragment", args, (Activity)getContext());
					}else{
						Bundle args=new Bundle();
						args.putParcelable("entry", e);
						Navigate.to("PostViewFragment", args, (Activity)getContext());
					}
				}
			}
		};
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position,
					long id) {
				
				// List positions include header rows, so they are shifted before indexing
				// notifications; footer and out-of-range clicks return early.
				final int pos=position-list.getHeaderViewsCount();
				if(pos<0 || pos>=notifications.size()) return;
				NotificationEntry ent=notifications.get(pos);
				// Opens ppost instead of the parent unless the entry points at a post or has no
				// ppost.
				NewsEntry e=(ent.parentType==NotificationEntry.P_POST || ent.ppost==null) ? ent.parent : ent.ppost;
				if(e.type==4){
					Bundle args=new Bundle();
					args.putCharSequence("title", e.text);
					args.putInt("gid", -e.ownerID);
					args.putInt("tid", e.postID);
					args.putInt("offset", e.numComments-e.numComments%20);
					Navigate.to("BoardTopicViewFragment", args, (Activity)getContext());
				}else{
					Bundle args=new Bundle();
					args.putParcelable("entry", e);
					Navigate.to("PostViewFragment", args, (Activity)getContext());
				}
			}
		});
		
		// Retry hides the error, shows the spinner again and starts a fresh refresh load.
		error=(ErrorView)inflate(getContext(), R.layout.error, null);
		error.setVisibility(View.GONE);
		error.setOnRetryListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				NotificationsView.this.error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData(true);
			}
		});
		addView(error);
		
		// Pull-to-refresh stays off until the first successful load turns it on.
		list.setDraggingEnabled(false);
		
		// Restores the last refresh time from the default shared preferences written in the
		// success callback.
		lastUpdateTime=getContext().getSharedPreferences((String) null, 0).getInt("notifications_updated", 0);
	}
	
	private OnClickListener profileClickListener, entryClickListener;
	
	/**
	 * Toggles the like on the entry: comment feedback targets commentID with type 5, other
	 * feedback the parent post with the parent's own type; on success the local count and flag are
	 * updated and the list redrawn.
	 */
	private void like(int position){
		final NotificationEntry ent=notifications.get(position);
		new WallLike(!ent.isLiked, ent.parent.ownerID, ent.feedbackType==NotificationEntry.F_COMMENT ? ent.commentID : ent.parent.postID, false, ent.feedbackType==NotificationEntry.F_COMMENT ? 5 : ent.parent.type, ent.ppost != null ? ent.ppost.type : 0, "").setCallback(new WallLike.Callback(){
			@Override
			public void success(int likes, int reposts, int userReposted) {
				ent.numLikes=likes;
				ent.isLiked = !ent.isLiked;
				updateList();
			}
			@Override
			public void fail(int ecode, String emsg) {
			}
		}).exec(this);
	}
	
	/**
	 * Clears both static vectors, dropping every row kept across view instances.
	 */
	public static void reset(){
		notifications.clear();
		preloaded.clear();
	}
	
	/**
	 * Counts shown plus preloaded entries; init uses it to decide whether the first-load spinner
	 * is visible.
	 */
	public int getCount(){
		return notifications.size()+preloaded.size();
	}
	
	@Override
	public String getLastUpdatedTime(){
		// Builds the "updated" label followed by a relative date for the stored time.
		if(lastUpdateTime>0)
			return new StringBuilder(String.valueOf(getResources().getString(R.string.updated))).append(" ").append(Global.langDateRelativeNoDiff(lastUpdateTime, getResources())).toString();
		else
			return getResources().getString(R.string.not_updated);
	}
	
	/**
	 * Starts one page request unless one is already running, in which case it returns false
	 * without doing anything.
	 */
	public boolean loadData(final boolean refresh){
		if(dataLoading) return false;
		dataLoading=true;
		if(refresh){
			offset=0;
			from="0";
		}
		// Asks for cached data only when nothing is shown, the notification counter is zero and no
		// pull-to-refresh is in progress.
		boolean cache=notifications.size()==0 && LongPollService.numNotifications==0 && !list.isRefreshing();
		// Preloads fetch 20 rows; normal loads fetch 40 so the surplus can fill the preload
		// buffer.
		currentReq=new NotificationsGet(offset, from, preloading ? 20 : 40, cache).setCallback(new NotificationsGet.Callback(){
			@Override
			public void success(Vector<NotificationEntry> _notifications, int totalCount, int _offset, String _from) {
				list.setDraggingEnabled(true);
				// A fresh first page means the user has seen the newest notifications, so the
				// shared counter is reset and a broadcast limited to holders of the app's data
				// permission tells other components.
				if(!cache && offset==0){
					LongPollService.numNotifications=0;
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.android.COUNTERS_UPDATED"), "com.syvitix.android.permission.ACCESS_DATA");
				}
				Log.i("vk", "LOADED NOTIFICATIONS! "+refresh+", "+totalCount);
				offset=_offset;
				from=_from;
				// A refresh replaces everything and stores the current time in seconds, both in
				// the field and in the shared preferences.
				if(refresh){
					notifications.clear();
					preloaded.clear();
					lastUpdateTime=(int)(System.currentTimeMillis()/1000L);
					getContext().getSharedPreferences((String) null, 0).edit().putInt("notifications_updated", lastUpdateTime).commit();
				}
				if(preloading)
					preloaded.addAll(_notifications);
				else if(_notifications.size() > 20){
					notifications.addAll(_notifications.subList(0, 20));
					preloaded.addAll(_notifications.subList(20, _notifications.size()));
				}else
					notifications.addAll(_notifications);
				// Cleared before updateList so the next scroll to the end treats the buffer as
				// complete.
				preloading=false;
				updateList();
				if(refresh)
					list.refreshDone();
				// More pages are assumed while fewer rows are shown than totalCount reports and
				// this page was not empty.
				moreAvailable=notifications.size()<totalCount && _notifications.size()>0;
				progress.setVisibility(View.GONE);
				// Child 0 of the footer is the spinner created in init.
				footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				dataLoading=false;
				noNewsView.setVisibility(totalCount==0 ? View.VISIBLE : View.GONE);
				currentReq=null;
				// A scroll to the end during a preload turns it into a normal load and sets this
				// flag, so a new 20-row preload starts straight after.
				if(preloadOnReady){
					preloading=true;
					preloadOnReady=false;
					loadData(false);
				}
				// afterLoad runs only after a load that asked for cached data, and is dropped in
				// any other case.
				if(afterLoad!=null && cache)
					afterLoad.run();
				afterLoad=null;
			}

			@Override
			public void fail(int ecode, String emsg) {
				dataLoading=false;
				preloading=false;
				preloadOnReady=false;
				if(refresh)
					list.refreshDone();
				if(notifications.size()==0){
					error.setErrorInfo(ecode, emsg);
					Global.showViewAnimated(error, true, 300);
					Global.showViewAnimated(progress, false, 300);
				}else{
					Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
				currentReq=null;
			}
		}).exec(this);
		// Re-evaluates the cache condition after the request is issued and returns it as the
		// result.
		return notifications.size()==0 && LongPollService.numNotifications==0 && !list.isRefreshing();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the running request and resets all loading flags so the next loadData call is
		// not blocked by dataLoading.
		if(currentReq!=null){
			currentReq.cancel();
			currentReq=null;
			dataLoading=false;
			preloading=false;
			preloadOnReady=false;
		}
	}

	public void onPause(){
		imgWrapper.deactivate();
	}
	
	@Override
	public void onRefresh() {
		loadData(true);
	}

	public void onResume(){
		imgWrapper.activate();
		updateList();
	}

	@Override
	public void onScrollStarted() {
	}

	@Override
	public void onScrollStopped() {
	}

	/**
	 * Row adapter over notifications only; preloaded entries are not shown until
	 * onScrolledToLastItem moves them over.
	 */
	private class NotificationsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Declares ten view types although getItemViewType returns only 0 to 3.
			return 10;
		}
		
		/**
		 * Feedback types 1 and 4 share recycled view type 1; any type outside 1 to 4 shows a toast
		 * and gets type 3.
		 */
		@Override
		public int getItemViewType(int position) {
			switch(notifications.get(position).feedbackType){
				case 3:
					return 0;
				case 1:
				case 4:
					return 1;
				case 2:
					return 2;
				default:
					Toast.makeText(getContext(), "O_o", 0).show();
					return 3;
			}
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows of user-list and copy feedback are disabled for the list's item click; their
			// sub-views have their own listeners.
			return notifications.get(position).feedbackType!=NotificationEntry.F_USER && notifications.get(position).feedbackType!=NotificationEntry.F_COPY;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			try{
				final NotificationEntry e=notifications.get(position);
				String info=null;
				// Comment rows show commenter name, text and avatar, falling back to a placeholder
				// until the loader has the photo.
				if(e.feedbackType==NotificationEntry.F_COMMENT){
					if(convertView==null){
						v=inflate(getContext(), R.layout.notifications_item_comment, null);
						v.findViewById(R.id.nc_user_photo).setOnClickListener(profileClickListener);
						v.findViewById(R.id.nc_post_photo).setOnClickListener(entryClickListener);
						v.findViewById(R.id.nc_link).setOnClickListener(entryClickListener);
						v.findViewById(R.id.nc_info).setOnClickListener(entryClickListener);
					}
					((TextView)v.findViewById(R.id.nc_user_name)).setText(e.commentUser.fullName);
					((TextView)v.findViewById(R.id.nc_comment_text)).setText(e.displayableText);
					if(imgWrapper.isAlreadyLoaded(e.commentUser.photo))
						((ImageView)v.findViewById(R.id.nc_user_photo)).setImageBitmap(imgWrapper.get(e.commentUser.photo));
					else
						((ImageView)v.findViewById(R.id.nc_user_photo)).setImageResource(R.drawable.user_placeholder);
					// The avatar is tagged with the commenter's uid for profileClickListener.
					v.findViewById(R.id.nc_user_photo).setTag(e.commentUser.uid);
				}else if(e.feedbackType==NotificationEntry.F_USER || e.feedbackType==NotificationEntry.F_COPY){
					if(convertView==null){
						v=inflate(getContext(), R.layout.notifications_item_users, null);
						v.findViewById(R.id.nc_post_photo).setOnClickListener(entryClickListener);
						v.findViewById(R.id.nc_link).setOnClickListener(entryClickListener);
						v.findViewById(R.id.nc_info).setOnClickListener(entryClickListener);
					}
					String _info=Global.langDateRelative(e.time, getResources());
					_info+=" ";
					// sex 2 selects the several-users column of langInfo; it becomes 0 or 1 below
					// only when exactly one user is listed.
					int num=0, sex=2;
					num=e.users.size();
					// Three users named A, B and C show as "A +2".
					String name=e.users.get(0).fullName;
					if(e.users.size()>1)
						name+=" +"+(e.users.size()-1);
					
					// Action 1, 2, 3 and 6 map to rows 0 to 3 of langInfo and set the action icon;
					// any other action keeps row 0 and leaves the icon unchanged.
					int type=0;
					switch(e.action){
						case 1:
							type=0;
							sex=2;
							((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_like);
							break;
						case 2:
							type=1;
							sex=2;
							((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_retweet);
							break;
						case 3:
							type=2;
							sex=2;
							((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_follow);
							break;
						case 6:
							type=3;
							sex=2;
							((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_plus);
							break;
					}
					
					// parentType 1 to 4 selects column 0 to 3 of the chosen string array; other
					// values use column 0.
					int what=0;
					switch(e.parentType){
						case 1:
							what=0;
							break;
						case 2:
							what=1;
							break;
						case 3:
							what=2;
							break;
						case 4:
							what=3;
							break;
					}
					
					// One user picks the column by that user's f flag: 1 when set, 0 otherwise.
					if(num==1){
						sex=e.users.get(0).f ? 1 : 0;
					}
					// For example action 2, two users and parentType 3 read langInfo[1][2][2], the
					// third string of the several-users repost array, appended to the relative
					// date.
					info=_info+langInfo[type][sex][what];
					
					// Collects the avatar views already in this row so they are reused before any
					// pooled or new view.
					Vector<ImageView> reusableViews=new Vector<ImageView>();
					for(int _xx=0;_xx<((ViewGroup)v.findViewById(R.id.nc_user_images)).getChildCount();_xx++){
						reusableViews.add((ImageView)((ViewGroup)v.findViewById(R.id.nc_user_images)).getChildAt(_xx));
					}
					int imgCount=0;
					for(UserProfile u:e.users){
						ImageView view;
						// Avatar views come first from this row, then from the shared pool
						// (re-added to this row), and only then are created with the profile click
						// listener, 40 by 40 scaled pixels with a 3-pixel right margin.
						if(reusableViews.size()>0){
							view=reusableViews.remove(0);
						}else if(gReusableViews.size()>0){
							view=gReusableViews.remove(0);
							((ViewGroup)v.findViewById(R.id.nc_user_images)).addView(view);
						}else{
							view=new ImageView(getContext());
							view.setOnClickListener(profileClickListener);
							LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Global.scale(40), Global.scale(40));
							lp.rightMargin=Global.scale(3);
							view.setLayoutParams(lp);
							((ViewGroup)v.findViewById(R.id.nc_user_images)).addView(view);
						}
						if(imgWrapper.isAlreadyLoaded(u.photo))
							view.setImageBitmap(imgWrapper.get(u.photo));
						else
							view.setImageResource(R.drawable.user_placeholder);
						view.setTag(u.uid);
						
						imgCount++;
						// At most five avatars are shown, matching the five-image cap in
						// NotificationsImagesAdapter.
						if(imgCount>=5)
							break;
					}
					// Avatars left over from a recycled row with more users are taken out of it
					// and parked in the shared pool.
					if(reusableViews.size()>0){
						for(ImageView view:reusableViews){
							((ViewGroup)view.getParent()).removeView(view);
							gReusableViews.add(view);
						}
					}
					
					((TextView)v.findViewById(R.id.nc_user_name)).setText(name);
				}else if((e.action==NotificationEntry.A_MENTION && e.ppost==null) || e.action==NotificationEntry.A_WALL){
					NewsItemView view=null;
					if(convertView!=null){
						view=(NewsItemView)convertView;
					}
					// The post layout is inflated once per row; the info listener restyles the
					// like and repost buttons from flags 8 and 4 of the post.
					if(view==null){
						view=(NewsItemView)inflate(getContext(), R.layout.news_item_feedback, null);
						view.setOnInfoUpdateListener(new NewsItemView.OnInfoUpdateListener(){
							@Override
							public void onInfoUpdate(NewsItemView view, NewsEntry news) {
								if(news.flag(8)){
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post_act);
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_act_hl);
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setTextColor(0xffffffff);
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_liked, 0, 0, 0);
								}else{
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setBackgroundResource(R.drawable.btn_post);
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setOverlay(R.drawable.btn_post_hl);
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setTextColor(0xff999999);
									 ((OverlayTextView)view.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_like, 0, 0, 0);
								}
								// Buttons with a count use 10 scaled pixels of side padding, empty
								// ones 15.
								view.findViewById(R.id.post_likes).setPadding(Global.scale(news.numLikes>0 ? 10 : 15), 0, Global.scale(news.numLikes>0 ? 10 : 15), 0);
								
								if(news.flag(4)){
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post_act);
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_act_hl);
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setTextColor(0xffffffff);
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_reposted, 0, 0, 0);
								}else{
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setBackgroundResource(R.drawable.btn_post);
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setOverlay(R.drawable.btn_post_hl);
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setTextColor(0xff999999);
									 ((OverlayTextView)view.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_repost, 0, 0, 0);
								}
								view.findViewById(R.id.post_reposts).setPadding(Global.scale(news.numRetweets>0 ? 10 : 15), 0, Global.scale(news.numRetweets>0 ? 10 : 15), 0);
							}
						});
					}
					// The recycled view is reset before binding the parent post; images already in
					// the loader are applied at once, the rest get placeholders or are cleared.
					view.reset();
					view.setData(e.parent, false, imgWrapper);
					if(imgWrapper.isAlreadyLoaded(e.parent.userPhotoURL))
						((ImageView)view.findViewById(R.id.user_photo)).setImageBitmap(imgWrapper.get(e.parent.userPhotoURL));
					else
						((ImageView)view.findViewById(R.id.user_photo)).setImageResource(e.parent.userID>0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
					if(e.parent.flag(32)){
						if(imgWrapper.isAlreadyLoaded(e.parent.retweetUserPhoto))
							((ImageView)view.findViewById(R.id.post_retweet_photo)).setImageBitmap(imgWrapper.get(e.parent.retweetUserPhoto));
						else
							((ImageView)view.findViewById(R.id.post_retweet_photo)).setImageResource(e.parent.userID>0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
					}
					// imgno advances on every attachment, not just images, so it equals the child
					// index inside the attachment container.
					int imgno=0;
					ViewGroup container=(ViewGroup)view.findViewById(R.id.post_repost_attach_container);
					for(Attachment att:e.parent.repostAttachments){
						if(att instanceof ImageAttachment){
							ImageAttachment ia=(ImageAttachment)att;
							if(imgWrapper.isAlreadyLoaded(ia.getImageURL())){
								ia.setImage(container.getChildAt(imgno), imgWrapper.get(ia.getImageURL()), true);
							}else{
								ia.clearImage(container.getChildAt(imgno));
							}
						}
						imgno++;
					}

					imgno=0;
					container=(ViewGroup)view.findViewById(R.id.post_attach_container);
					for(Attachment att:e.parent.attachments){
						if(att instanceof ImageAttachment){
							ImageAttachment ia=(ImageAttachment)att;
							if(imgWrapper.isAlreadyLoaded(ia.getImageURL())){
								ia.setImage(container.getChildAt(imgno), imgWrapper.get(ia.getImageURL()), true);
							}else{
								ia.clearImage(container.getChildAt(imgno));
							}
						}
						imgno++;
					}
					
					v=view;
				}else{
					if(convertView==null){
						v=new TextView(getContext());
						((TextView)v).setText("UNKNOWN!!");
					}
				}
				
				// Rows with a parent get an info line, a link preview and the parent's first
				// image; rows without one hide both and clear their tags.
				if(e.parentType>0){
					boolean empty=false;
					if(info==null){
						empty=true;
					}
					// Comment and post rows have no info text yet, so it is built here from the
					// date and a "to post", "to photo" and similar suffix.
					if(empty)
						info=Global.langDateRelative(e.time, getResources());
					CharSequence linkText="";
					switch(e.parentType){
						case 1:
							if(empty) info+=" "+getResources().getString(R.string.ntf_to_post);
							linkText=e.parent.displayablePreviewText;
							break;
						case 2:
							if(empty) info+=" "+getResources().getString(R.string.ntf_to_photo);
							break;
						case 3:
							if(empty) info+=" "+getResources().getString(R.string.ntf_to_video);
							// Video parents take the link text from the title of their first
							// attachment; photo parents get no link text.
							linkText=((VideoAttachment)e.parent.attachments.get(0)).title;
							break;
						case 4:
							if(empty) info+=" "+getResources().getString(R.string.ntf_to_comment);
							linkText=e.parent.displayablePreviewText;
							break;
						case 5:
							if(empty) info+=" "+getResources().getString(R.string.ntf_to_topic);
							linkText=e.parent.displayablePreviewText;
							break;
					}
					// A null preview becomes empty, and a max height of 0 then collapses the link
					// view.
					if(linkText==null) linkText="";
					
					((TextView)v.findViewById(R.id.nc_link)).setText(linkText);
					((TextView)v.findViewById(R.id.nc_link)).setMaxHeight(linkText!=null && linkText.length()>0 ? 999 : 0);

					// The first image attachment of the parent supplies the thumbnail; without one
					// the thumbnail is hidden.
					String url=null;
					for(Attachment a:e.parent.attachments){
						if(a instanceof ImageAttachment){
							url=((ImageAttachment)a).getImageURL();
							break;
						}
					}
					if(url==null){
						v.findViewById(R.id.nc_post_photo).setVisibility(View.GONE);
					}else{
						v.findViewById(R.id.nc_post_photo).setVisibility(View.VISIBLE);
						if(imgWrapper.isAlreadyLoaded(url))
							((ImageView)v.findViewById(R.id.nc_post_photo)).setImageBitmap(imgWrapper.get(url));
						else
							((ImageView)v.findViewById(R.id.nc_post_photo)).setImageResource(R.drawable.photo_loading_black);
					}
					// Thumbnail, info and link are tagged with the row position, which
					// entryClickListener uses to look up the entry.
					if(v.findViewById(R.id.nc_post_photo)!=null){
						v.findViewById(R.id.nc_post_photo).setTag(position);
						v.findViewById(R.id.nc_info).setTag(position);
						v.findViewById(R.id.nc_link).setTag(position);
					}
				}else{
					if(v.findViewById(R.id.nc_link)!=null)
						((TextView)v.findViewById(R.id.nc_link)).setVisibility(View.GONE);
					if(v.findViewById(R.id.nc_post_photo)!=null)
						v.findViewById(R.id.nc_post_photo).setVisibility(View.GONE);
					if(v.findViewById(R.id.nc_post_photo)!=null){
						v.findViewById(R.id.nc_post_photo).setTag(null);
						v.findViewById(R.id.nc_info).setTag(null);
						v.findViewById(R.id.nc_link).setTag(null);
					}
				}
				
				if(v.findViewById(R.id.nc_info)!=null)
					((TextView)v.findViewById(R.id.nc_info)).setText(info);
				
				// The row tag is the position, which imageLoaded passes to findViewWithTag to find
				// the row again.
				v.setTag(position);
				// A recycled row may still show an old overlay, so it is hidden before deciding
				// again.
				if(v.findViewById(ID_REPLY_OVERLAY_ICON)!=null)
					v.findViewById(ID_REPLY_OVERLAY_ICON).setVisibility(View.GONE);
				// Entries with a reply show the commented icon, otherwise liked entries show the
				// liked icon, pinned to the right edge over the full row height.
				if(e.replyID>0 || e.isLiked){
					ImageView img;
					if(v.findViewById(ID_REPLY_OVERLAY_ICON)==null){
						img=new ImageView(getContext());
						img.setScaleType(ImageView.ScaleType.FIT_END);
						RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						img.setLayoutParams(lp);
						img.setId(ID_REPLY_OVERLAY_ICON);
						((ViewGroup)v).addView(img);
					}else{
						img=(ImageView)v.findViewById(ID_REPLY_OVERLAY_ICON);
					}
					img.setImageResource(e.replyID>0 ? R.drawable.ic_replies_commented : R.drawable.ic_replies_liked);
					img.setVisibility(View.VISIBLE);
				}
				// Position 0 gets the top background, the last row the bottom one and the rest the
				// middle one; a single row counts as the top.
				if(position==0){
					v.setBackgroundResource(R.drawable.bg_post_comments_top);
				}else if(position==getCount()-1){
					v.setBackgroundResource(R.drawable.bg_post_comments_btm);
				}else{
					v.setBackgroundResource(R.drawable.bg_post_comments_mid);
				}

			}catch(Exception x){
				Log.w("vk", x);
			}
			return v;
		}
	}
	
	/**
	 * Numbers the images of each row in the order imageLoaded and getView expect.
	 */
	private class NotificationsImagesAdapter extends ListImageLoaderAdapter{

		@Override
		public int getImageCountForItem(int item) {
			NotificationEntry e=notifications.get(item);
			if(e.feedbackType==NotificationEntry.F_COMMENT){
				String url=null;
				if(e.parent!=null){
					for(Attachment a:e.parent.attachments){
						if(a instanceof ImageAttachment){
							url=((ImageAttachment)a).getImageURL();
							break;
						}
					}
				}
				// A comment on a post with an image yields 2 images, without one 1.
				return (url!=null ? 1 : 0)+1;
			}else if(e.feedbackType==NotificationEntry.F_USER || e.feedbackType==NotificationEntry.F_COPY){
				String url=null;
				if(e.parent!=null){
					for(Attachment a:e.parent.attachments){
						if(a instanceof ImageAttachment){
							url=((ImageAttachment)a).getImageURL();
							break;
						}
					}
				}
				// Seven users and a post image give 5 + 1 = 6 images.
				return Math.min(e.users.size(), 5)+(url!=null ? 1 : 0);
			}else if(e.feedbackType==NotificationEntry.F_POST){
				int num=1;
				for(Attachment a:e.parent.attachments)
					if(a instanceof ImageAttachment)
						num++;
				for(Attachment a:e.parent.repostAttachments)
					if(a instanceof ImageAttachment)
						num++;
				// Flag 32 adds the repost author's photo as image 1.
				if(e.parent.flag(32))
					num++;
				return num;
			}
			return 0;
		}

		@Override
		public String getImageURL(int item, int img) {
			NotificationEntry e=notifications.get(item);
			if(e.feedbackType==NotificationEntry.F_COMMENT){
				if(img==0)
					return e.commentUser.photo;
				if(img==1){
					String url=null;
					if(e.parent!=null){
						for(Attachment a:e.parent.attachments){
							if(a instanceof ImageAttachment){
								url=((ImageAttachment)a).getImageURL();
								break;
							}
						}
					}
					return url;
				}
			}else if(e.feedbackType==NotificationEntry.F_USER || e.feedbackType==NotificationEntry.F_COPY){
				// The index just after the last shown avatar is the post image; with 7 users that
				// is index 5.
				if(img==Math.min(e.users.size(), 5)){
					String url=null;
					if(e.parent!=null){
						for(Attachment a:e.parent.attachments){
							if(a instanceof ImageAttachment){
								url=((ImageAttachment)a).getImageURL();
								break;
							}
						}
					}
					return url;
				}
				return e.users.get(img).photo;
			}else if(e.feedbackType==NotificationEntry.F_POST){
				if(img==0)
					return e.parent.userPhotoURL;
				if(img==1){
					if(e.parent.flag(32))
						return e.parent.retweetUserPhoto;
				}
				// Skips the author and, with flag 32, the repost photo, then counts repost images
				// before attachment images; with flag 32 and two repost images, index 3 becomes 1
				// and returns the second repost image.
				if(e.parent.flag(32))
					img--;
				img--;
				int imgno=0;
				for(Attachment att:e.parent.repostAttachments){
					if(att instanceof ImageAttachment){
						if(imgno==img){
							return ((ImageAttachment)att).getImageURL();
						}
						imgno++;
					}
				}
				for(Attachment att:e.parent.attachments){
					if(att instanceof ImageAttachment){
						if(imgno==img){
							return ((ImageAttachment)att).getImageURL();
						}
						imgno++;
					}
				}
			}
			return null;
		}

		@Override
		public int getItemCount() {
			return notifications.size();
		}

		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bmp) {
			// Bitmaps for rows that are off screen are dropped. getView picks them up from the
			// loader when the row is bound again. List positions count the header rows too.
			if(item+list.getHeaderViewsCount()<list.getFirstVisiblePosition() || item+list.getHeaderViewsCount()>list.getLastVisiblePosition()) return;
			post(new Runnable(){
				public void run(){
					try{
						// Finds the row by the position tag set in getView; the update is posted
						// so it runs on the UI thread.
						View v=list.findViewWithTag(item);
						NotificationEntry e=notifications.get(item);
						if(e.feedbackType==NotificationEntry.F_COMMENT && v!=null){
							if(image==0){
								View img=v.findViewById(R.id.nc_user_photo);
								if(img!=null)
									((ImageView)img).setImageBitmap(bmp);
							}
							if(image==1){
								View img=v.findViewById(R.id.nc_post_photo);
								if(img!=null)
									((ImageView)img).setImageBitmap(bmp);
							}
						}
						if((e.feedbackType==NotificationEntry.F_USER || e.feedbackType==NotificationEntry.F_COPY) && v!=null){
							View container=v.findViewById(R.id.nc_user_images);
							if(container!=null){
								ViewGroup c=(ViewGroup)container;
								// Indexes below the avatar count go to that avatar, others to the
								// post thumbnail.
								if(c.getChildCount()>image){
									((ImageView)c.getChildAt(image)).setImageBitmap(bmp);
								}else{
									View img=v.findViewById(R.id.nc_post_photo);
									if(img!=null)
										((ImageView)img).setImageBitmap(bmp);
								}
							}
						}
						if(e.feedbackType==NotificationEntry.F_POST){
							int img=image;
							if(img==0)
								((ImageView)v.findViewById(R.id.user_photo)).setImageBitmap(bmp);
							else if(img==1 && e.parent.flag(32)){
								((ImageView)v.findViewById(R.id.post_retweet_photo)).setImageBitmap(bmp);
							}else{
								if(e.parent.flag(32))
									img--;
								img--;
								// c counts every attachment so it matches the child index in the
								// container, while imgno counts only images to match the loader's
								// numbering.
								int imgno=0, c=0;
								for(Attachment att:e.parent.repostAttachments){
									if(att instanceof ImageAttachment){
										if(imgno==img){
											((ImageAttachment)att).setImage(((ViewGroup)v.findViewById(R.id.post_repost_attach_container)).getChildAt(c), bmp, false);
										}
										imgno++;
									}
									c++;
								}
								c=0;
								for(Attachment att:e.parent.attachments){
									if(att instanceof ImageAttachment){
										if(imgno==img){
											((ImageAttachment)att).setImage(((ViewGroup)v.findViewById(R.id.post_attach_container)).getChildAt(c), bmp, false);
										}
										imgno++;
									}
									c++;
								}
							}
						}
					}catch(Exception x){}
				}
			});
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from request callbacks; it redraws rows and lets
	 * the loader fetch images for the new data.
	 */
	public void updateList(){
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
			}
		});
	}

	@Override
	public void onScrolled(float scrollOffset) {
		// Pulling more than 10 scaled pixels fades out the empty view and spinner once; tag 0 on
		// noNewsView marks the faded state.
		if(scrollOffset>Global.scale(10)){
			if(noNewsView.getTag()==null){
				AlphaAnimation anim=new AlphaAnimation(1.0f, 0.0f);
				anim.setFillAfter(true);
				anim.setDuration(200);
				if(noNewsView.getVisibility()==View.VISIBLE)
					noNewsView.startAnimation(anim);
				if(progress.getVisibility()==View.VISIBLE)
					progress.startAnimation(anim);
				noNewsView.setTag(0);
			}
		}else if(Integer.valueOf(0).equals(noNewsView.getTag())){
			AlphaAnimation anim=new AlphaAnimation(0.0f, 1.0f);
			anim.setFillAfter(true);
			anim.setDuration(200);
			if(noNewsView.getVisibility()==View.VISIBLE)
				noNewsView.startAnimation(anim);
			if(progress.getVisibility()==View.VISIBLE)
				progress.startAnimation(anim);
			noNewsView.setTag(null);
		}
	}

	@Override
	public void onScrolledToLastItem() {
		// Runs while idle or while only a preload is running, and only when more rows exist.
		if((!dataLoading || preloading) && moreAvailable){
			// A running preload is turned into a normal load so its rows show directly, and a new
			// preload is queued for when it finishes.
			if(preloading){
				preloading=false;
				preloadOnReady=true;
			}else if(preloaded.size()>0){
				notifications.addAll(preloaded);
				updateList();
				preloaded.clear();
				preloading=true;
				loadData(false);
			}else
				loadData(false);
		}
	}

	public void refresh(){
		Runnable r=new Runnable(){
			public void run(){
				list.refresh();
			}
		};
		// While a load runs the refresh waits in afterLoad; otherwise it starts after 300 ms.
		if(dataLoading)
			afterLoad=r;
		else
			postDelayed(r, 300);
	}
}
