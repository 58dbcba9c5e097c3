/*
 * Shows the user's friend list in a FriendsView that shares one FrameLayout with an ErrorView, so
 * only one of the two is visible at a time. onAttach builds the views and the search field, then
 * onCreate registers the broadcast receiver before it asks Friends to reload. Each
 * FRIEND_LIST_CHANGED broadcast reads the list from Friends again and decides between the list and
 * the error. A USER_PRESENCE broadcast updates one friend's online state in place. The action bar
 * search text filters the view, and the menu switches an online-only filter or opens the friend
 * request screen.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.android.FriendsView;
import com.syvitix.android.Navigate;
import com.syvitix.android.R;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;
import com.syvitix.android.data.Friends;
import com.syvitix.android.ui.ErrorView;

import java.util.ArrayList;

/**
 * The own friend list (side menu item 4), with search, an online-only switch and friend requests.
 */
public class FriendsFragment extends SherlockFragment{
	/**
	 * Built once in onAttach and returned as the fragment's view; it holds the list and applies
	 * both the search filter and the online switch.
	 */
	private FriendsView view;
	private FrameLayout content;
	private ErrorView error;
	private SearchView searchView;
	/**
	 * Kept in a field so a rebuilt options menu restores the check mark; it starts off, so all
	 * friends are shown.
	 */
	private boolean showOnline=false;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		activity.setTitle(R.string.friends);
		view=new FriendsView(activity);
		content=new FrameLayout(activity);
		content.addView(view);
		// Inflated without a parent and added on top of the list in the same frame; it starts
		// hidden and only the receiver shows it after a failed load.
		error=(ErrorView)View.inflate(activity, R.layout.error, null);
		error.setVisibility(View.GONE);
		error.setOnRetryListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The outcome of the reload arrives through the receiver as FRIEND_LIST_CHANGED,
				// which shows or hides this view again.
				Friends.reload(true);
			}
		});
		content.addView(error);
		// Whatever Friends holds already is shown at once, so the screen is not blank while the
		// reload started in onCreate runs.
		ArrayList<UserProfile> list=new ArrayList<UserProfile>();
		Friends.getFriends(list);
		view.setData(list, true, true);
		// The action bar's themed context makes the search field match the bar rather than the
		// activity body.
		searchView=new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextSubmit(String query){
				// Returning false leaves submit to the widget's default handling; filtering
				// already happens on every text change.
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText){
				view.updateFilter(newText);
				return false;
			}
		});
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return content;
	}

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.USER_PRESENCE");
		filter.addAction("com.syvitix.android.FRIEND_LIST_CHANGED");
		// The permission argument means only senders holding it reach this receiver; it is
		// registered on the application context, so onDestroy must unregister it.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
		// Loaded once the receiver can hear the answer
		Friends.reload(false);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Without this the application context would keep the receiver, and through it this
		// fragment, after the fragment is gone.
		VKApplication.context.unregisterReceiver(receiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		view.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
		view.onPause();
	}

	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if("com.syvitix.android.FRIEND_LIST_CHANGED".equals(intent.getAction())){
				ArrayList<UserProfile> list=new ArrayList<UserProfile>();
				Friends.getFriends(list);
				view.setData(list, true, true);
				// A failed load with nothing to show shows the error instead of the empty list
				boolean failed=intent.hasExtra("error") && list.size()==0;
				// Set on every change, successes included; there the missing extras give code -1
				// and a null message, while the error view stays hidden.
				error.setErrorInfo(intent.getIntExtra("error", -1), intent.getStringExtra("msg"));
				error.setVisibility(failed ? View.VISIBLE : View.GONE);
				view.setVisibility(failed ? View.GONE : View.VISIBLE);
			}
			// A missing uid or online extra defaults to 0.
			if("com.syvitix.android.USER_PRESENCE".equals(intent.getAction()))
				view.setUserOnline(intent.getIntExtra("uid", 0), intent.getIntExtra("online", 0));
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Added without an id, so onOptionsItemSelected never matches it; the SearchView set as
		// its action view handles input itself.
		MenuItem m=menu.add(R.string.search);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m.setActionView(searchView);
		m=menu.add(0, R.id.friends_online, 0, R.string.friends_online);
		m.setCheckable(true);
		m.setChecked(showOnline);
		menu.add(0, R.id.friend_requests, 0, R.string.sett_friend_requests);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.friends_online){
			// Toggled by hand, because selecting a checkable options item does not flip its own
			// check mark.
			showOnline=!showOnline;
			item.setChecked(showOnline);
			view.setShowOnline(showOnline);
			return true;
		}
		if(item.getItemId()==R.id.friend_requests){
			Bundle args=new Bundle();
			args.putBoolean("recommends", false);
			Navigate.to("FriendRequestsFragment", args, getActivity());
			return true;
		}
		// Other items, such as the search entry, fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
