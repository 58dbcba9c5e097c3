/*
 * Shows the news feed ban list, where banned users and groups can be opened as profiles or
 * unbanned. onCreate builds the views and shows the list hidden behind a progress spinner. It then
 * calls loadData, whose success callback fills two lists and swaps the spinner for the content.
 * Two adapters read the same users and groups lists: BanListAdapter draws the rows, and
 * PhotosAdapter gives photo URLs to ListImageLoaderWrapper. Because both read those lists, every
 * change to them is followed by notifyDataSetChanged and updateImages. A successful unban also
 * broadcasts a feed reload.
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.api.NewsfeedDeleteBan;
import com.syvitix.android.api.NewsfeedGetBanned;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.MultiSectionAdapter;

import java.util.ArrayList;

public class NewsfeedBanlistActivity extends SherlockActivity implements AdapterView.OnItemClickListener, ListImageLoaderWrapper.Listener {

	
	protected FrameLayout contentView;
	private FrameLayout contentWrap;
	protected ProgressBar progress;
	protected ListView list;
	private BanListAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	private TextView emptyView;
	
	/**
	 * Section 0 of both adapters reads users and section 1 reads groups. The lists only grow on
	 * load and shrink on unban.
	 */
	private ArrayList<UserProfile> users=new ArrayList<UserProfile>(), groups=new ArrayList<UserProfile>();
	
	protected boolean dataLoading=false;
	
	/**
	 * Fetches the ban list and appends the results to the current lists rather than replacing
	 * them. A failure only shows a toast.
	 */
	private void loadData(){
		new NewsfeedGetBanned().setCallback(new NewsfeedGetBanned.Callback() {
			public void success(ArrayList<UserProfile> users, ArrayList<UserProfile> groups) {
				NewsfeedBanlistActivity.this.users.addAll(users);
				NewsfeedBanlistActivity.this.groups.addAll(groups);
				adapter.notifyDataSetChanged();
				// The content fades in and the spinner fades out over 300 ms.
				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				// Photos are requested only after the lists hold data, so the loader sees the new
				// URLs.
				imgLoader.updateImages();
			}
			public void fail(int code, String message) {
				Toast.makeText(NewsfeedBanlistActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	/**
	 * The sign of the id picks the list: a positive id is a user, and zero or negative is a group,
	 * as in getView's placeholder choice. The request runs behind a progress indicator, and the
	 * local lists change only after the server confirms.
	 */
	private void unban(final int id){
		new NewsfeedDeleteBan(id).setCallback(new NewsfeedDeleteBan.Callback() {
			public void success() {
				if(id>0){
					// The loop stops right after the first match. This keeps the for-each iterator
					// from advancing over a list that has just changed, which would throw
					// ConcurrentModificationException.
					for(UserProfile u:users){
						if(u.uid==id){
							users.remove(u);
							break;
						}
					}
					Toast.makeText(NewsfeedBanlistActivity.this, R.string.news_unbanned_user, Toast.LENGTH_LONG).show();
				}else{
					for(UserProfile u:groups){
						if(u.uid==id){
							groups.remove(u);
							break;
						}
					}
					Toast.makeText(NewsfeedBanlistActivity.this, R.string.news_unbanned_group, Toast.LENGTH_LONG).show();
				}
				adapter.notifyDataSetChanged();
				imgLoader.updateImages();
				// The feed shows the source again
				sendBroadcast(new Intent("com.syvitix.android.RELOAD_FEED"), "com.syvitix.android.permission.ACCESS_DATA");
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(NewsfeedBanlistActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
	
	/**
	 * Builds contentView holding contentWrap (list plus emptyView) and the progress spinner.
	 * contentWrap starts INVISIBLE, so only the spinner shows until loadData succeeds.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView=new FrameLayout(this);
		contentView.setBackgroundColor(0xffffffff);
		if(getIntent().hasExtra("title"))
			setTitle(getIntent().getStringExtra("title"));
		setContentView(contentView);
		
		list=new ListView(this);
		// The image loader wraps the list and, below, also becomes its scroll listener, so it
		// receives the list's scroll events.
		imgLoader=new ListImageLoaderWrapper(new PhotosAdapter(), list, this);
		list.setAdapter(adapter=new BanListAdapter());
		list.setDivider(new ColorDrawable(0xffe5e5e5));
		list.setDividerHeight(Global.scale(1));
		// From Honeycomb on, the list gets an opaque white background and cache hint to match the
		// container.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			list.setCacheColorHint(0xffffffff);
			list.setBackgroundColor(0xffffffff);
		}
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnScrollListener(imgLoader);
        list.setSelector(R.drawable.highlight);
        list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
        list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        list.setOnItemClickListener(this);
        
        contentWrap=new FrameLayout(this);
        contentWrap.addView(list);
        emptyView=new TextView(this);
        emptyView.setTextAppearance(this, R.style.EmptyTextView);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.news_banlist_empty);
        emptyView.setPadding(Global.scale(10), 0, Global.scale(10), 0);
        contentWrap.addView(emptyView);
        // setEmptyView lets the list swap itself for emptyView when the adapter is empty. Both sit
        // inside contentWrap, so they share its fade-in.
        list.setEmptyView(emptyView);
        contentWrap.setVisibility(View.INVISIBLE);
        contentView.addView(contentWrap);
        
        progress=new ProgressBar(this);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(40f), Global.scale(40f));
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		progress.setVisibility(View.VISIBLE);
		contentView.addView(progress);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		loadData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// ListView positions count header views, so these are subtracted before resolveIndex. Its
		// result is read here as section then index within that section.
		pos-=list.getHeaderViewsCount();
		int[] s=adapter.resolveIndex(pos);
		Bundle args=new Bundle();
		args.putInt("id", (s[0]==0 ? users : groups).get(s[1]).uid);
		// The profile screen is opened by name, with the id as its only argument; group ids keep
		// their sign.
		Navigate.to("ProfileFragment", args, this);
	}
	
	/**
	 * Up in the action bar finishes this activity; other items are reported as not handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The image loader is stopped while the activity is paused and started again on resume.
		imgLoader.deactivate();
	}
	public void onResume() {
		super.onResume();
		imgLoader.activate();
		// On tablets the adapter is invalidated 10 ms after resume, so every visible row is
		// rebuilt.
		if(Global.isTablet){
			list.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetInvalidated();
				}
			}, 10);
		}
	}
	
	/**
	 * Presents people in section 0 and groups in section 1, and hides a section's header while it
	 * is empty. Each row's unban button carries its profile's uid as its tag.
	 */
	protected class BanListAdapter extends MultiSectionAdapter {

		@Override
		public int getSectionCount() {
			return 2;
		}

		@Override
		public int getItemCount(int section) {
			switch(section){
			case 0:
				return users.size();
			case 1:
				return groups.size();
			}
			return 0;
		}

		@Override
		public long getItemId(int section, int position) {
			return 0;
		}

		@Override
		public String getSectionTitle(int section) {
			switch(section){
			case 0:
				return getResources().getString(R.string.people);
			case 1:
				return getResources().getString(R.string.groups);
			}
			return null;
		}

		@Override
		public View getView(int section, int position, View cache) {
			// The click listener is attached only when a row is inflated. Because the tag is
			// rewritten on every bind, a recycled row's button unbans the profile it currently
			// shows.
			if(cache==null){
				cache=View.inflate(NewsfeedBanlistActivity.this, R.layout.news_banlist_item, null);
				cache.findViewById(R.id.flist_item_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View button) {
						unban((Integer)button.getTag());
					}
				});
			}
			cache.setFocusable(false);
			
			ArrayList<UserProfile> list=section==0 ? users : groups;
			UserProfile o=list.get(position);
			((TextView)cache.findViewById(R.id.flist_item_text)).setText(o.fullName);
			// A photo the loader already holds is shown at once. Otherwise a user or group
			// placeholder, chosen by the id's sign, stays until imageLoaded replaces it.
			if(imgLoader.isAlreadyLoaded(o.photo))
				((ImageView)cache.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(o.photo));
			else
				((ImageView)cache.findViewById(R.id.flist_item_photo)).setImageResource(o.uid>0 ? R.drawable.user_placeholder : R.drawable.group_placeholder);
			cache.findViewById(R.id.flist_item_btn).setTag(o.uid);
			return cache;
		}
		
		@Override
		public boolean isSectionHeaderVisible(int section) {
			switch(section){
			case 0:
				return users.size()>0;
			case 1:
				return groups.size()>0;
			}
			return false;
		}
	}
	
	/**
	 * Scroll callbacks from the image loader need no action on this screen.
	 */
	@Override
	public void onScrolledToLastItem() {}
	public void onScrollStarted() {}
	public void onScrollStopped() {}
	
	/**
	 * Mirrors BanListAdapter's two sections for the image loader, with one photo per row.
	 */
	private class PhotosAdapter extends MultiSectionImageLoaderAdapter{

		@Override
		public int getSectionCount() {
			return 2;
		}

		@Override
		public int getItemCount(int section) {
			switch(section){
			case 0:
				return users.size();
			case 1:
				return groups.size();
			}
			return 0;
		}

		@Override
		public String getImageURL(int section, int position, int imgNum) {
			switch(section){
			case 0:
				return users.get(position).photo;
			case 1:
				return groups.get(position).photo;
			}
			return null;
		}

		@Override
		public int getImageCountForItem(int section, int position) {
			return 1;
		}

		@Override
		public void imageLoaded(final int pos, int imgNum, final Bitmap bmp) {
			// Bitmaps for rows outside the visible range are not drawn here. The runnable may run
			// after the list has scrolled, so any failure to find the row's image view is
			// swallowed.
			if(pos>=list.getFirstVisiblePosition() && pos<=list.getLastVisiblePosition()){
				runOnUiThread(new Runnable(){
					public void run(){
						try{
							((ImageView)list.getChildAt(pos-list.getFirstVisiblePosition()).findViewById(R.id.flist_item_photo)).setImageBitmap(bmp);
						}catch(Exception x){}
					}
				});
			}
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			switch(section){
			case 0:
				return users.size()>0;
			case 1:
				return groups.size()>0;
			}
			return false;
		}
		
	}
}
