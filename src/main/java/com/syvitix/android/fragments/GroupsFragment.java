/*
 * Lists the user's groups or, after the menu switch, only the events, in a GroupsView that shares
 * one FrameLayout with an ErrorView. updateData is the single path from the Groups data to the
 * view. It filters by the events flag and is called on attach, on each GROUP_LIST_CHANGED
 * broadcast and on each switch. onCreate registers the receiver before it asks Groups to reload,
 * and onDestroy unregisters it. The search field filters whichever list is shown.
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
import com.syvitix.android.GroupsView;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.Group;
import com.syvitix.android.data.Groups;
import com.syvitix.android.ui.ErrorView;

import java.util.ArrayList;

/**
 * The own groups (side menu item 5), or with the menu switch the own events.
 */
public class GroupsFragment extends SherlockFragment{
	private GroupsView view;
	private FrameLayout content;
	private ErrorView error;
	private SearchView searchView;
	/**
	 * Chooses which part of the groups updateData shows; kept in the field so a rebuilt menu
	 * restores the check mark.
	 */
	private boolean events=false;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		activity.setTitle(R.string.groups);
		view=new GroupsView(activity);
		content=new FrameLayout(activity);
		content.addView(view);
		error=(ErrorView)View.inflate(activity, R.layout.error, null);
		error.setVisibility(View.GONE);
		error.setOnRetryListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The reload reports back through GROUP_LIST_CHANGED, which decides again between
				// the list and this view.
				Groups.reload(true);
			}
		});
		content.addView(error);
		// Shows what Groups holds already, before the reload started in onCreate finishes.
		updateData();
		searchView=new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextSubmit(String query){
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

	/** Returns whether there are groups at all. */
	private boolean updateData(){
		// The return value counts all groups, not the shown ones. With events on and no events
		// present, the list is empty but true comes back, so the receiver shows the empty list
		// instead of the error.
		ArrayList<Group> all=new ArrayList<Group>(), shown=new ArrayList<Group>();
		Groups.getGroups(all);
		// The equality keeps groups of type 1 only while events is on, and all other types only
		// while it is off. Example: types [0,1,0] give two rows normally and one with events on.
		for(Group g:all)
			if((g.type==1)==events)
				shown.add(g);
		view.setData(shown, events, true);
		return all.size()>0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return content;
	}

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		// Only senders holding the data permission reach this receiver; the registration is on the
		// application context, so onDestroy must undo it.
		VKApplication.context.registerReceiver(receiver, new IntentFilter("com.syvitix.android.GROUP_LIST_CHANGED"), "com.syvitix.android.permission.ACCESS_DATA", null);
		// Loaded once the receiver can hear the answer
		Groups.reload(false);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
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
			// A failed load with nothing to show shows the error instead of the empty list
			boolean failed=!updateData() && intent.hasExtra("error");
			// Set even on success; there the missing extras give code -1 and a null message, while
			// the error view stays hidden.
			error.setErrorInfo(intent.getIntExtra("error", -1), intent.getStringExtra("msg"));
			error.setVisibility(failed ? View.VISIBLE : View.GONE);
			view.setVisibility(failed ? View.GONE : View.VISIBLE);
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		MenuItem m=menu.add(R.string.search);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m.setActionView(searchView);
		// This item carries an id so onOptionsItemSelected can tell it from the search item, which
		// has none.
		m=menu.add(0, R.id.groups_events, 0, R.string.events);
		m.setCheckable(true);
		m.setChecked(events);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.groups_events){
			// Flipped by hand, since selecting a checkable options item does not toggle its check
			// mark; updateData then refilters the held groups without a reload.
			events=!events;
			item.setChecked(events);
			updateData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
