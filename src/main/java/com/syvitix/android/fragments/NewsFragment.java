/*
 * Shows a news feed in a NewsView and lets the user switch feeds from an action bar drop-down,
 * which holds five fixed items followed by custom lists. The chosen feed is saved as an integer
 * under "feed_list" in shared preferences, and it is restored from there when the fragment
 * attaches. The custom lists are read first from NewsfeedCache on a background thread, then
 * refreshed from the server by updateLists, which also writes them back to the cache. Broadcasts
 * about added, deleted, updated or replaced posts and feed reloads are applied straight to the
 * view while the fragment exists.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.APIController;
import com.syvitix.android.Global;
import com.syvitix.android.NewPostActivity;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NewsView;
import com.syvitix.android.NewsfeedList;
import com.syvitix.android.NewsfeedSearchActivity;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.NewsfeedGetLists;
import com.syvitix.android.cache.NewsfeedCache;

import java.util.ArrayList;

public class NewsFragment extends SherlockFragment {
	/**
	 * Created once, on the first attach, and reused afterwards, so its scroll position and loaded
	 * entries outlive view recreation.
	 */
	private NewsView view;
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.syvitix.android.NEW_POST_ADDED".equals(intent.getAction())){
				// New posts are only inserted into the main feed (list 0); any other selected list
				// ignores them.
				if(view.getList()!=0)
					return;
				NewsEntry e=intent.getParcelableExtra("entry");
				// Only posts whose owner is the current user, or whose negative owner ID equals
				// their user ID, are prepended.
				if(e.ownerID==Global.uid || (e.ownerID<0 && e.ownerID==e.userID))
					view.prepend(e);
			}
			if("com.syvitix.android.POST_DELETED".equals(intent.getAction())){
				view.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
			}
			if("com.syvitix.android.POST_UPDATED".equals(intent.getAction())){
				view.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getIntExtra("retweets", 0), intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
			}
			if("com.syvitix.android.POST_REPLACED".equals(intent.getAction())){
				NewsEntry e=intent.getParcelableExtra("entry");
				if(e.ownerID==Global.uid || (e.ownerID<0 && e.ownerID==e.userID))
					view.replace(e);
			}
			if("com.syvitix.android.RELOAD_FEED".equals(intent.getAction())){
				// setList is given -9000 before setList(0) or any other value, presumably so the
				// list counts as changed; the reload then runs with loadData(true).
				view.setList(-9000);
				view.loadData(true);
			}
		}
	};
	/**
	 * Adapter positions map to list IDs: 0 to 0, 1 to -1, 2 to -2, 3 to -3, 4 opens search, and
	 * position 5 onward matches lists.get(position - 5).
	 */
	private ArrayAdapter<String> navAdapter;
	/**
	 * Lets the listener skip the first selection callback, which arrives when the callbacks are
	 * installed and should not reload or save anything.
	 */
	private boolean firstNav=true;
    private ArrayList<NewsfeedList> lists=new ArrayList<NewsfeedList>();
    /**
     * Holds the last selected feed item, so that choosing search can put the drop-down back on it.
     */
    private int prevNavItem=0;

    /**
     * Rebuilds the adapter in the fixed order that the navigation listener relies on, so index
     * math such as index - 5 still holds after the refresh.
     */
    private void updateLists(){
        new NewsfeedGetLists().setCallback(new NewsfeedGetLists.Callback(){
            @Override
            public void success(ArrayList<NewsfeedList> _lists) {
                // The request finishes asynchronously, and the fragment may have detached by then,
                // in which case getString would have no activity to use.
                if(getActivity()==null)
                    return;
                navAdapter.clear();
                navAdapter.add(getString(R.string.newsfeed));
                navAdapter.add(getString(R.string.recommendations));
                navAdapter.add(getString(R.string.friends));
                navAdapter.add(getString(R.string.groups));
                navAdapter.add(getString(R.string.search));
                lists.clear();
                lists.addAll(_lists);
                for(NewsfeedList l:lists){
                    navAdapter.add(l.title);
                }
                NewsfeedCache.setLists(_lists);
            }

            @Override
            public void fail(int ecode, String emsg) {
            }
        }).exec(getActivity());
    }

	@Override
	public void onAttach(final Activity act) {
		super.onAttach(act);
        final SherlockFragmentActivity sa=getSherlockActivity();

        sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        navAdapter=new ArrayAdapter<String>(sa.getSupportActionBar().getThemedContext(), R.layout.nav_spinner_item){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Always draws the item at the selected navigation index, not at position, so the
                // collapsed spinner shows the current feed.
                return super.getView(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex(), convertView, parent);
            }
        };
        navAdapter.add(getString(R.string.newsfeed));
        navAdapter.add(getString(R.string.recommendations));
        navAdapter.add(getString(R.string.friends));
        navAdapter.add(getString(R.string.groups));
        navAdapter.add(getString(R.string.search));
        navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        ActionBar.OnNavigationListener listener=new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int index, long l) {
                if(firstNav){
                    firstNav=false;
                    return false;
                }
                if(index==0){
                    // The number stored here is the same one setList receives, so the next attach
                    // restores this feed.
                    getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", 0).commit();
                    // loadData(true) runs only when setList returns true.
                    if(view.setList(0))
                        view.loadData(true);
                }
                if(index==1){
                    getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", -1).commit();
                    if(view.setList(-1))
                        view.loadData(true);
                }
                if(index==2){
                    getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", -2).commit();
                    if(view.setList(-2))
                        view.loadData(true);
                }
                if(index==3){
                    getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", -3).commit();
                    if(view.setList(-3))
                        view.loadData(true);
                }
                if(index==4){
                    // Search is an action, not a feed, so the selection is reset to prevNavItem
                    // and prevNavItem itself stays unchanged.
                    getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(prevNavItem);
                    Intent intent=new Intent(getActivity(), NewsfeedSearchActivity.class);
                    startActivity(intent);
                }else{
                    prevNavItem=index;
                }
                // custom lists follow the five fixed items
                if(index>4){
                    // For example, index 6 picks lists.get(1), the second custom list, and saves
                    // its id.
                    int list=lists.get(index-5).id;
                    getActivity().getSharedPreferences((String) null, 0).edit().putInt("feed_list", list).commit();
                    if(view.setList(list))
                        view.loadData(true);
                }
                return false;
            }
        };
        sa.getSupportActionBar().setListNavigationCallbacks(navAdapter, listener);
        sa.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Reading the cached lists is done on a background thread, and the adapter is touched only
        // afterwards, inside runOnUiThread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                lists.clear();
                lists.addAll(NewsfeedCache.getLists());
                act.runOnUiThread(new Runnable(){
                    public void run() {
                        for(NewsfeedList l:lists)
                            navAdapter.add(l.title);
                        // The cached titles show at once, and updateLists then replaces them with
                        // the server copy whenever that request succeeds.
                        updateLists();

                        // A saved value of 0 leaves the drop-down on position 0; negative fixed
                        // IDs and custom list IDs are mapped back to their positions.
                        int curList=act.getSharedPreferences((String) null, 0).getInt("feed_list", 0);
                        if(curList==-1)
                            sa.getSupportActionBar().setSelectedNavigationItem(1);
                        if(curList==-2)
                            sa.getSupportActionBar().setSelectedNavigationItem(2);
                        if(curList==-3)
                            sa.getSupportActionBar().setSelectedNavigationItem(3);
                        // Custom lists start at position 5, after the five fixed items, so idx
                        // walks in step with the adapter.
                        int idx=5;
                        for(NewsfeedList l:lists){
                            if(l.id==curList){
                                sa.getSupportActionBar().setSelectedNavigationItem(idx);
                                break;
                            }
                            idx++;
                        }
                    }
                });
            }
        }).start();

        // Read again here so that a newly created view starts on the saved feed; an existing view
        // keeps the list it already has.
        int curList=act.getSharedPreferences((String) null, 0).getInt("feed_list", 0);
		if(view==null){
			view=new NewsView(getActivity());
            view.setList(curList);
        }
		// Called on every attach with false, unlike the true passed after a feed switch.
		view.loadData(false);
		setHasOptionsMenu(true);

        // The framework action bar container ID is looked up first; 0 means none exists, so the
        // ActionBarSherlock container is used instead.
        int containerId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        if(containerId==0)
            containerId = R.id.abs__action_bar_container;
        View container=getActivity().findViewById(containerId);
        if(container!=null){
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the action bar scrolls the feed back to the top.
                    view.scrollToTop();
                }
            });
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.syvitix.android.NEW_POST_ADDED");
        filter.addAction("com.syvitix.android.POST_DELETED");
        filter.addAction("com.syvitix.android.POST_UPDATED");
		filter.addAction("com.syvitix.android.POST_REPLACED");
        filter.addAction("com.syvitix.android.RELOAD_FEED");
        // Registered on the application context with a permission string, so only senders holding
        // that permission can deliver these actions. This pairs with the unregister in onDestroy
        // rather than with attach and detach.
        VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.newsfeed, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same NewsView instance is returned each time, and a view can have only one parent,
		// so it is removed from the old one first.
		if(view.getParent()!=null)
			((ViewGroup)view.getParent()).removeView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        try{
		    VKApplication.context.unregisterReceiver(receiver);
        }catch(Exception x){}
	}

	@Override
	public void onDetach() {
        // The container is found the same way as in onAttach, so the click listener set there can
        // be cleared before the activity is left.
        int containerId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        if(containerId==0)
            containerId = R.id.abs__action_bar_container;
        View container=getActivity().findViewById(containerId);
        if(container!=null){
            container.setOnClickListener(null);
        }
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.newpost){
			startActivity(new Intent(getActivity(), NewPostActivity.class));
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
        // beforeDestroy runs before the view's own onPause.
        view.beforeDestroy();
		view.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs in the background through APIController.runInBg; by then the fragment may have
		// detached, hence the null checks on the activity and the view.
		APIController.runInBg(new Runnable(){
			public void run() {
				Activity act=getActivity();
				// The preference defaults to true, so new posts are preloaded when cached entries
				// exist, unless the user has turned refreshOnOpen off.
				if(act!=null && view!=null && NewsfeedCache.hasEntries(act) && PreferenceManager.getDefaultSharedPreferences(act).getBoolean("refreshOnOpen", true)){
					view.preloadNew();
				}
			}
		});
		view.onResume();
	}
}
