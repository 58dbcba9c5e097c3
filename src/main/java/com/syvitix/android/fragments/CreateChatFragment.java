/*
 * Builds a friend picker that hands its choice back to the calling activity as a result: one
 * tapped friend, or, in "chat" mode, a multi-selection of at least two friends confirmed with a
 * Next button. onAttach builds the FriendsView, its selection handling, the Next button and the
 * search view. onCreateView returns that same view, so onAttach must have run first. onCreate
 * registers a broadcast receiver that reloads the list or updates online status, and onDestroy
 * unregisters it. onCreateOptionsMenu places the search view and Next button in the action bar.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.android.FriendsView;
import com.syvitix.android.R;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;
import com.syvitix.android.data.Friends;
import com.syvitix.android.ui.RefreshableListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CreateChatFragment extends SherlockFragment{
	private FriendsView friends;
	private SearchView searchView;
	private View sendBtn;
	
	public void onAttach(Activity context){
		super.onAttach(context);
		// The fragment must be created with arguments holding the "chat" flag: true means
		// multi-select group creation, false means picking a single friend.
		context.setTitle(getArguments().getBoolean("chat") ? R.string.create_conversation : R.string.open_chat);
		friends=new FriendsView(context){
			@Override
			public void beforeSetListAdapter(RefreshableListView lv) {
				// Only in single-pick mode, a non-selectable header row is added; tapping it
				// finishes with result code 1, which differs from the RESULT_OK (-1) used for a
				// picked friend.
				if(!getArguments().getBoolean("chat")){
					View hdr=View.inflate(getContext(), R.layout.create_chat, null);
					hdr.setBackgroundResource(R.drawable.highlight);
					lv.addHeaderView(hdr, null, false);
					hdr.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							getActivity().setResult(1);
							getActivity().finish();
						}
					});
				}
			}
		};
		ArrayList<UserProfile> lfr=new ArrayList<UserProfile>();
		// getFriends fills the passed list, which is then handed to the view.
		Friends.getFriends(lfr);
		friends.setData(lfr, true, false);
		friends.setSelectionListener(new FriendsView.SelectionListener(){
			@Override
			public void onItemSelected(UserProfile u) {
				if(getArguments().getBoolean("chat")){
					// The label shows the selection size, e.g. three selected gives "<next> (3)",
					// and the suffix is dropped at zero; fewer than two disables the button and
					// dims its text to half-alpha white.
					int count=friends.getSelectedUsers().size();
					((TextView)sendBtn.findViewById(R.id.ab_done_text)).setText(getResources().getString(R.string.welcome_next)+(count>0 ? " ("+count+")" : ""));
					if(count<2){
						sendBtn.setEnabled(false);
						((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0x80ffffff);
					}else{
						sendBtn.setEnabled(true);
						((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0xffffffff);
					}
				}else{
					// In single mode the tapped user is returned at once under "user"; the cast
					// requires UserProfile to be Parcelable.
					Intent intent=new Intent();
					intent.putExtra("user", (Parcelable) u);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		});
		if(getArguments().getBoolean("chat")){
			friends.setMultiSelection();
			// sendBtn is created only in chat mode and stays null otherwise, which
			// onCreateOptionsMenu checks.
			sendBtn=View.inflate(context, R.layout.ab_done_right, null);
			((TextView)sendBtn.findViewById(R.id.ab_done_text)).setText(R.string.welcome_next);
			sendBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The two-user minimum is checked again on click, not only through the
					// disabled state.
					if(friends.getSelectedUsers().size()>=2){
						Intent intent=new Intent();
						intent.putExtra("users", friends.getSelectedUsers());
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}
				}
			});
			sendBtn.setEnabled(false);
			((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0x80ffffff);
			
			// An optional "selected" argument restores an earlier selection, and the label and
			// enabled state are recomputed with the same rule as in the selection listener.
			ArrayList<UserProfile> selected=getArguments().getParcelableArrayList("selected");
			if(selected!=null){
				friends.setSelectedUsers(selected);
				int count=friends.getSelectedUsers().size();
				((TextView)sendBtn.findViewById(R.id.ab_done_text)).setText(getResources().getString(R.string.welcome_next)+(count>0 ? " ("+count+")" : ""));
				if(count<2){
					sendBtn.setEnabled(false);
					((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0x80ffffff);
				}else{
					sendBtn.setEnabled(true);
					((TextView)sendBtn.findViewById(R.id.ab_done_text)).setTextColor(0xffffffff);
				}
			}
		}
		
		// The action bar's themed context makes the search view match the bar's styling.
		searchView=new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		// Restyle the search icon and hint color through SearchView's private fields
		try{
			Field f=SearchView.class.getDeclaredField("mSearchButton");
			f.setAccessible(true);
			ImageView v=(ImageView)f.get(searchView);
			v.setImageResource(R.drawable.ic_ab_search);
			
			f=SearchView.class.getDeclaredField("mSearchPlate");
			f.setAccessible(true);
			LinearLayout v2=(LinearLayout) f.get(searchView);
			TextView v3=(TextView) v2.getChildAt(0);
			v3.setHintTextColor(0x80ffffff);

		} catch (Exception x) {}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard and clears focus, because filtering already
				// happens on each text change; returning false leaves SearchView's own handling
				// active.
				View focus=getActivity().getCurrentFocus();
				if(focus!=null){
					InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
					focus.clearFocus();
				}
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				if(newText!=null){
					if(newText.length()>0){};
				}
				// Every text change re-filters the list with the current query.
				friends.updateFilter(newText);
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The title is hidden while the search field is expanded, and restored when it
				// closes.
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
				return false;
			}
		});
		// Without this call onCreateOptionsMenu is never invoked and neither action view would
		// appear.
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return friends;
	}
	
	/**
	 * Reloads the whole friend list when it changes; presence broadcasts update one user's online
	 * state, with both extras defaulting to 0 when absent.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context arg0, Intent intent) {
			if("com.syvitix.android.FRIEND_LIST_CHANGED".equals(intent.getAction())){
				ArrayList<UserProfile> lfr=new ArrayList<UserProfile>();
				Friends.getFriends(lfr);
				friends.setData(lfr, true, false);
			}
			if("com.syvitix.android.USER_PRESENCE".equals(intent.getAction()))
				friends.setUserOnline(intent.getIntExtra("uid", 0), intent.getIntExtra("online", 0));
		}
	};
	
	public void onDestroy(){
		super.onDestroy();
		// Unregisters from the same application context used in onCreate, pairing the two calls.
		VKApplication.context.unregisterReceiver(receiver);
	}
	
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.USER_PRESENCE");
		filter.addAction("com.syvitix.android.FRIEND_LIST_CHANGED");
		// Registered on the application context; only senders holding the given permission are
		// delivered.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem m=menu.add(R.string.search);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m.setActionView(searchView);
		// The Next button is added only in chat mode, where sendBtn exists.
		if(sendBtn!=null){
			m=menu.add(R.string.send);
			m.setActionView(sendBtn);
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
}
