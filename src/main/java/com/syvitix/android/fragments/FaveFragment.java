/*
 * Builds a five-tab favourites screen, with a tab strip above a ViewPager whose pages are users,
 * posts, links, photos and videos. All the page views are created once in onAttach and kept in
 * fields. The pager adapter only attaches and detaches these ready-made views, so each page keeps
 * its content while off screen. The users page loads at once. Each other page loads through a
 * delayed Runnable posted by the page-change listener, guarded either by a loaded flag or by an
 * emptiness check on the page's list.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.astuetz.PagerSlidingTabStrip;
import com.syvitix.android.FragmentWrapperActivity;
import com.syvitix.android.Global;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NewsView;
import com.syvitix.android.R;
import com.syvitix.android.UserListView;
import com.syvitix.android.VideoAttachment;
import com.syvitix.android.VideoListView;
import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.VideoFile;

public class FaveFragment extends SherlockFragment{
	private UserListView users, links;
	private FrameLayout photos;
    private VideoListView videos;
	private NewsView posts;
	private PagerSlidingTabStrip tabbar;
	private ViewPager pager;
	/**
	 * Once the users or posts page has been asked to load, these flags stay set. Tab switches
	 * therefore never reload those two pages, unlike links and videos.
	 */
	private boolean usersLoaded=false, postsLoaded=false;
	private LinearLayout contentView;
	/**
	 * Holds the pending delayed load from the page-change listener, or null when none is queued.
	 * It is kept so that a newer page selection can cancel it.
	 */
	private Runnable postedLoad;
	private int prev=0;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
		activity.setTitle(R.string.fave_title);

		Bundle uargs=new Bundle();
		uargs.putString("emptyText", getString(R.string.no_users));
		Bundle largs=new Bundle();
		largs.putString("emptyText", getString(R.string.no_links));
		users=new UserListView(activity, UserListView.TYPE_FAVE, uargs);
        // The add-dialog action does nothing here. Opening comments wraps the video in a NewsEntry
        // carrying its description, owner, date and like state. It then opens PostViewFragment in
        // FragmentWrapperActivity, passing the entry as "entry" inside the "args" bundle.
        videos=new VideoListView(activity, 0, VideoListView.TYPE_FAVE, null, null, new VideoListView.VideoViewCallback(){
            @Override
            public void showAddDialog(){}
            @Override
            public void openComments(VideoFile v, String name, String photo){
                NewsEntry n=new NewsEntry();
                n.attachments.add(new VideoAttachment(v));
                n.text=Global.replaceMentions(v.descr);
                n.time=v.date;
                n.postID=v.vid;
                n.userID=n.ownerID=v.oid;
                n.type=2;
                n.flags|=2;
                n.userName=name;
                n.userPhotoURL=photo;
                n.numLikes=v.likes;
                n.flag(8, v.liked);
                Bundle a=new Bundle();
                a.putParcelable("entry", n);
                Intent intent=new Intent(getActivity(), FragmentWrapperActivity.class);
                intent.putExtra("class", "PostViewFragment");
                intent.putExtra("args", a);
                startActivity(intent);
            }
        });
		photos=new FrameLayout(activity);
		photos.setId(R.id.qwe);
		posts=new NewsView(activity, true);
		links=new UserListView(activity, UserListView.TYPE_FAVE_LINKS, largs);
		
		posts.initFave();
		
		tabbar=new PagerSlidingTabStrip(activity);
		pager=new ViewPager(activity);
		pager.setAdapter(new FavePagerAdapter());
		tabbar.setViewPager(pager);
		tabbar.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(final int page) {
				// Cancelling the previous Runnable means only a page kept selected for 300 ms
				// loads. For example, swiping from 0 to 1 to 2 quickly queues and then cancels the
				// page 1 load, so only page 2's load runs.
				if(postedLoad!=null)
					pager.removeCallbacks(postedLoad);
				// Load the selected tab's data only after a short delay, so quick swiping doesn't trigger loads
				postedLoad=new Runnable(){
					@Override
					public void run(){
						postedLoad=null;
						switch(page){
						case 0:
							if(!usersLoaded){
								usersLoaded=true;
								users.loadData();
							}
							break;
						case 1:
							if(!postsLoaded){
								postsLoaded=true;
								posts.loadData(true);
							}
							break;
						case 2:
							// The links list counts as empty when it holds only header and footer
							// rows. For example, one header and one footer give a count of 2,
							// which triggers a load, so an empty links page is fetched again on
							// each visit. Page 3 has no case, so this listener loads nothing for
							// it.
							if(links.list.getCount()==links.list.getHeaderViewsCount()+links.list.getFooterViewsCount())
								links.loadData();
							break;
						case 4:
                            if(videos.getCount()==0)
                                videos.loadData();
                            break;
						}
					}
				};
				pager.postDelayed(postedLoad, 300);
				prev=page;
			}
        });
		tabbar.setBackgroundResource(R.color.tab_bg);
		tabbar.setIndicatorColorResource(R.color.tab_indicator);
		
		// The users tab is the first page, so it loads right away. usersLoaded is set here,
		// so selecting page 0 later does not load it again.
		usersLoaded=true;
		users.loadData();
		
		contentView=new LinearLayout(activity);
		contentView.setOrientation(LinearLayout.VERTICAL);
		// The tab strip gets a fixed height of Global.scale(48), and the pager fills the rest of
		// the height below it.
		contentView.addView(tabbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.scale(48)));
		contentView.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the layout built in onAttach, so every call hands back the same view instance
		// rather than inflating a new one.
		return contentView;
	}
	
	private class FavePagerAdapter extends PagerAdapter{
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			FrameLayout view=null;
			switch(position){
			case 0:
				view=users;
				break;
			case 1:
				view=posts;
				break;
			case 2:
				view=links;
				break;
			case 3:
				view=photos;
				break;
			case 4:
				view=videos;
				break;
			}
			container.removeView(view);
		}

		@Override
		public int getCount() {
			return 5;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are taken by position from the fave_tabs array, which must hold at least as
			// many entries as getCount() returns.
			return getResources().getStringArray(R.array.fave_tabs)[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position){
			FrameLayout view=null;
			switch(position){
			case 0:
				view=users;
				break;
			case 1:
				view=posts;
				break;
			case 2:
				view=links;
				break;
			case 3:
				// The photos tab hosts a PhotoListFragment of the fave album, added on first use
				if(photos.getChildCount()==0){
					PhotoListFragment fr=new PhotoListFragment();
					Bundle args=new Bundle();
					PhotoAlbum alb=new PhotoAlbum();
					alb.id=-9001;
					alb.title=getString(R.string.fave_title);
					alb.numPhotos=9000;
					args.putParcelable("album", alb);
					args.putBoolean("nohead", true);
					fr.setArguments(args);
					getFragmentManager().beginTransaction().add(R.id.qwe, fr).commit();
				}
				view=photos;
				break;
			case 4:
				view=videos;
				break;
			}
			container.addView(view);
			return view;
		}
	}
}
