/*
 * Shows a video list for the owner id given in the arguments, hosted in a VideoListView, with
 * action-bar list navigation, a debounced search box, a filter bar and an add-video flow. onAttach
 * builds every view and listener and loads the playlists, so onCreateView and onCreateOptionsMenu
 * depend on it having run first. The navigation spinner switches the list between the main list, a
 * second listing (type 1, only when oid is positive) and the loaded playlists, while the search
 * view and its filter spinners drive globalSearch and localSearch. Recorded or picked videos come
 * back through onActivityResult and go on to SendActivity, and comment views can report a deletion
 * back.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.android.FragmentWrapperActivity;
import com.syvitix.android.Global;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.R;
import com.syvitix.android.SendActivity;
import com.syvitix.android.VKAlertDialog;
import com.syvitix.android.VideoAttachment;
import com.syvitix.android.VideoListView;
import com.syvitix.android.api.VideoAlbum;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.VideoGetAlbums;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends DarkBarFragment implements VideoListView.VideoViewCallback {

	/**
	 * Request codes for onActivityResult: COMMENTS_RESULT is handled on its own, and both video
	 * codes share the RESULT_OK branch.
	 */
	private static final int VIDEO_NEW_RESULT=234;
	private static final int VIDEO_EXISTING_RESULT=235;
	private static final int COMMENTS_RESULT=236;
	
	private VideoListView view;
	private int oid, type;
	private LinearLayout filterBar, contentView;
	private SearchView searchView;
	private Runnable searchLoader;
	private MenuItem addItem;
	/**
	 * Holds the loaded playlists in the same order as their titles in navAdapter, after the one or
	 * two fixed entries.
	 */
	private ArrayList<VideoAlbum> playlists=new ArrayList<VideoAlbum>();
	private ArrayAdapter<String> navAdapter;
	/**
	 * Lets the first navigation callback, which fires when the callbacks are installed, pass
	 * without reloading the list.
	 */
	private boolean firstNav=true;
	
	private void loadSearch(String q) {
		// A non-empty query runs a global search, and an empty one resets the local filter with
		// "".
		if (q.length() > 0)
			view.globalSearch(q);
		else
			view.localSearch("");
	}

	private void setCurrentPlaylist(int id) {
		view.setAlbum(id);
	}
	
	private void showAddVideoBox() {
		new VKAlertDialog.Builder(getActivity())
			.setTitle(R.string.share_video_title)
			.setItems(new CharSequence[]{
					getString(R.string.add_video_new),
					getString(R.string.add_video_existing)
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						Intent intent=new Intent("android.media.action.VIDEO_CAPTURE");
						// 1024*1024*1024 is the int 1073741824, and multiplying by 2L widens it to
						// a long, 2147483648 bytes, so the product does not overflow int.
						intent.putExtra(android.provider.MediaStore.EXTRA_SIZE_LIMIT, 1024*1024*1024*2L);
						startActivityForResult(intent, VIDEO_NEW_RESULT);
					}
					if(which==1){
						Intent intent=new Intent(Intent.ACTION_PICK);
						intent.setType("video/*");
						startActivityForResult(intent, VIDEO_EXISTING_RESULT);
					}
				}
			})
			.show();
	}

	private void updateNavItems() {
		// Albums arrive asynchronously and are appended after the fixed entries; on failure the
		// navigation keeps only those fixed entries.
		new VideoGetAlbums(oid).setCallback(new VideoGetAlbums.Callback() {
			@Override
			public void success(List<VideoAlbum> result) {
				// Both lists are appended in the same order, which keeps the position-to-playlist
				// mapping in onNavigationItemSelected valid.
				playlists.addAll(result);
				for(VideoAlbum album:result)
					navAdapter.add(album.title);
			}
			
			@Override
			public void fail(int ecode, String emsg) {
			}
		}).exec(getActivity());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==COMMENTS_RESULT){
			// result code 2: the video was deleted from the post view
			if(resultCode==2){
				// This local oid shadows the field and is only the owner of the removed video.
				int oid=data.getIntExtra("oid", 0);
				int vid=data.getIntExtra("pid", 0);
				view.removeItem(oid, vid);
			}
			return;
		}
		// Reached for either video request; the recorded or picked video's URI is passed to
		// SendActivity as EXTRA_STREAM.
		if(resultCode==Activity.RESULT_OK){
			Intent intent=new Intent(getActivity(), SendActivity.class);
			intent.putExtra(Intent.EXTRA_STREAM, data.getData());
			startActivity(intent);
		}
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without a "uid" argument the list belongs to Global.uid.
		oid=getArguments().getInt("uid", Global.uid);

		SherlockFragmentActivity sherlockActivity=getSherlockActivity();
		
		sherlockActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    sherlockActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		sherlockActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		navAdapter=new ArrayAdapter<String>(sherlockActivity.getSupportActionBar().getThemedContext(), R.layout.nav_spinner_item, new ArrayList<String>()){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Always renders the currently selected navigation index whatever position is
				// asked for, so the collapsed spinner shows the selection; the dropdown rows use
				// the dropdown resource.
				return super.getView(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex(), convertView, parent);
			}
		};
		navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// Entry 0 is the "title" argument or the default label; entry 1 exists only when oid is
		// positive.
		navAdapter.add(getArguments().containsKey("title") ? getArguments().getCharSequence("title").toString() : getString(R.string.videos));
		if(oid>0)
			navAdapter.add(oid==Global.uid ?  getString(R.string.videos_of_me) : getString(R.string.videos_of_user, getArguments().getCharSequence("username_ins")));
		ActionBar.OnNavigationListener o=new ActionBar.OnNavigationListener(){
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				if(firstNav)
					firstNav=false;
				else{
					if(itemPosition==0){
						type=0;
						setCurrentPlaylist(0);
					}else if(itemPosition==1 && oid>0){
						view.setType(type=1);
					}else {
						type=0;
						if(oid>0)
							itemPosition--;
						setCurrentPlaylist(playlists.get(itemPosition-1).id);
					}
					// Rebuilds the menu so the add item reflects the new type.
					getSherlockActivity().invalidateOptionsMenu();
				}
			    return true;
			}
	    };
	    sherlockActivity.getSupportActionBar().setListNavigationCallbacks(navAdapter, o);
	    sherlockActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// The "type" argument is stored in the field while being passed to the list view.
		view=new VideoListView(activity, oid, type=getArguments().getInt("type", 0), getArguments().getString("groupName"), getArguments().getString("groupPhoto"), this);

		updateNavItems();
		
		searchView=new SearchView(sherlockActivity.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		
		// tinting icons
		try{
			// Reaches private SearchView fields by reflection to set the icon and hint colour; any
			// failure is swallowed and the defaults stay.
			Field f=SearchView.class.getDeclaredField("mSearchButton");
			f.setAccessible(true);
			((ImageView)f.get(searchView)).setImageResource(R.drawable.ic_ab_search);
			f=SearchView.class.getDeclaredField("mSearchPlate");
			f.setAccessible(true);
			((TextView)((LinearLayout)f.get(searchView)).getChildAt(0)).setHintTextColor(0x80ffffff);
		}catch(Exception x){}
		
		// Keeps the keyboard from switching to a full-screen extracted editor.
		searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			public boolean onQueryTextChange(final String newText) {
				// Debounce: each change cancels the pending runnable and schedules a new one 1500
				// ms later on the list view's queue, so the search runs only after typing pauses
				// for 1.5 s.
				if(searchLoader!=null){
					view.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				searchLoader=new Runnable(){
					public void run() {
						searchLoader=null;
						loadSearch(newText);
					}
				};
				view.postDelayed(searchLoader, 1500);
				return false;
			}
			public boolean onQueryTextSubmit(String query) {
				// Submitting cancels any pending delayed search and runs it at once, then hides
				// the keyboard using the current focus, which this code expects to be non-null.
				if(searchLoader!=null){
					view.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				loadSearch(query);
				InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				getActivity().getCurrentFocus().clearFocus();
				return true;
			}
		});
        searchView.setOnSearchClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Opening search leaves list navigation, shows the filter bar and hides the add
				// item.
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				filterBar.setVisibility(View.VISIBLE);
				if(addItem!=null)
					addItem.setVisible(false);
			}
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener(){
			@Override
			public boolean onClose() {
				// Closing search restores list navigation, hides the filter bar and clears the
				// local filter.
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				filterBar.setVisibility(View.GONE);
				view.localSearch("");
				if(addItem!=null)
					addItem.setVisible(true);
				return false;
			}
		});
		setHasOptionsMenu(true);
		
		filterBar=new LinearLayout(activity);
		filterBar.setOrientation(LinearLayout.HORIZONTAL);
		filterBar.setBackgroundColor(0xff1a1a1a);
		
		Spinner sp1=new Spinner(sherlockActivity.getSupportActionBar().getThemedContext());
        // Before Ice Cream Sandwich the spinner gets the dark action-bar background explicitly.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
           sp1.setBackgroundResource(R.drawable.abs__spinner_ab_holo_dark);
        }
		ArrayAdapter<CharSequence> adapter1=ArrayAdapter.createFromResource(sherlockActivity.getSupportActionBar().getThemedContext(), R.array.video_search_quality, R.layout.sherlock_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp1.setAdapter(adapter1);
		filterBar.addView(sp1);
		
		Spinner sp2=new Spinner(sherlockActivity.getSupportActionBar().getThemedContext());
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
           sp2.setBackgroundResource(R.drawable.abs__spinner_ab_holo_dark);
        }
		ArrayAdapter<CharSequence> adapter2=ArrayAdapter.createFromResource(sherlockActivity.getSupportActionBar().getThemedContext(), R.array.video_search_length, R.layout.sherlock_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp2.setAdapter(adapter2);
		filterBar.addView(sp2);
		
		// The filter bar stays hidden until the search view is opened.
		filterBar.setVisibility(View.GONE);
		sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				// The length position is passed as-is, and the current query is searched again
				// with the new filter.
				view.searchLength=pos;
				String q=searchView.getQuery().toString();
				loadSearch(q);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				// HD filtering is on only for position 1 of the quality list.
				view.searchHd=pos==1;
				String q=searchView.getQuery().toString();
				loadSearch(q);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		view.selectMode=getArguments().getBoolean("select");
		
		// The filter bar sits above the list, which fills the rest of the height.
		contentView=new LinearLayout(activity);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.addView(filterBar);
		contentView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
		// The menu is rebuilt from scratch on every invalidateOptionsMenu.
		menu.clear();
		com.actionbarsherlock.view.MenuItem item=menu.add(R.string.search);
		item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		// A rebuilt menu takes the search view from the item it was on before.
		if(searchView.getParent()!=null)
			((ViewGroup)searchView.getParent()).removeView(searchView);
		// The removal above is needed because a View can have only one parent when it is attached
		// to the new item.
		item.setActionView(searchView);
		// The add item appears only for the current user's list or oid 0, and only while type is
		// 0.
		if((oid==Global.uid || oid==0) && type==0){
			item=menu.add(0, R.id.create, 0, R.string.add);
			item.setIcon(R.drawable.ic_ab_add);
			item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			addItem=item;
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle args) {
		// Returns the single layout built in onAttach, so the same instance is reused on every
		// call.
		return contentView;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if(item.getItemId()==R.id.create)
			showAddVideoBox();
		// Every item is reported as handled, including search.
		return true;
	}

	@Override
	public void openComments(VideoFile video, String userName, String userPhoto) {
		// Wraps the video in a NewsEntry carrying its text, time, owner, likes and liked state so
		// that PostViewFragment can show its comments.
		NewsEntry news=new NewsEntry();
		news.attachments.add(new VideoAttachment(video));
		news.text=Global.replaceMentions(video.descr);
		news.time=video.date;
		news.postID=video.vid;
		news.userID=news.ownerID=video.oid;
		news.type=2;
		news.flags|=2;
		news.userName=userName;
		news.userPhotoURL=userPhoto;
		news.numLikes=video.likes;
		news.flag(8, video.liked);
		
		Bundle args=new Bundle();
		args.putParcelable("entry", news);
		
		Intent intent=new Intent(getActivity(), FragmentWrapperActivity.class);
		intent.putExtra("class", "PostViewFragment");
		intent.putExtra("args", args);
		
		// A result code of 2 from this activity makes onActivityResult remove the video from the
		// list.
		startActivityForResult(intent, COMMENTS_RESULT);
	}

	@Override
	public void showAddDialog() {
		// Callback from VideoListView that opens the same chooser as the add menu item.
		showAddVideoBox();
	}

	
}
