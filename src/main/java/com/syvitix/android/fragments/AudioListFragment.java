/*
 * Shows one owner's audio tracks in a list, with a player bar pinned to the bottom, an action-bar
 * dropdown for switching between all tracks, recommendations, saved files and albums, and a search
 * box. The full track list is fetched once into `audios`, and `displayList` is rebuilt from it for
 * the chosen album, while recommendations and saved files replace `displayList` directly. While a
 * query is typed, the adapter shows two sections: local matches filtered from `displayList`, and
 * remote results fetched 1.5 s after the last keystroke. A broadcast receiver registered in
 * onCreate keeps the highlighted row and the bottom bar in step with the playback service, and
 * taps send play, pause, skip or new-playlist commands to that service as intents. List-content
 * loads share `currentRequest`, and each new load cancels the previous one; a failed load is kept
 * in `errorRequest` so the retry button can run it again.
 */
package com.syvitix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.AudioPlaylist;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Navigate;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.AudioGet;
import com.syvitix.android.api.AudioGetAlbums;
import com.syvitix.android.api.AudioGetRecommendations;
import com.syvitix.android.api.AudioSearch;
import com.syvitix.android.cache.AlbumArtRetriever;
import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.ui.MultiSectionAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The list, contentView, contentWrap, progress, errorView and emptyView used throughout are
 * inherited from BaseListFragment and must exist before onAttach runs.
 */
public class AudioListFragment extends BaseListFragment{
	private AudioListAdapter adapter;
	private SearchView searchView;
	/**
	 * Delayed remote search posted on the list; it is held here so that the next keystroke or a
	 * submit can remove it before it fires.
	 */
	private Runnable searchLoader;
	/**
	 * currentRequest is the load whose result will fill the list; errorRequest is the last one
	 * that failed, and the retry button re-executes it.
	 */
	private APIRequest currentRequest, errorRequest;
	
	/**
	 * Owner of the shown tracks, taken from the arguments and defaulting to Global.uid; equality
	 * with Global.uid enables own-list behaviour, and its sign changes the dropdown layout.
	 */
	private int uid;
	/**
	 * 0 shows every track, a positive value filters by album id, -1 marks recommendations and -2
	 * marks saved files.
	 */
	private int currentPlaylist=0;
	/**
	 * audios holds the owner's full fetched list; displayList is what the list shows when no
	 * search is active.
	 */
	private ArrayList<AudioFile> audios=new ArrayList<AudioFile>();
	private ArrayList<AudioFile> displayList=new ArrayList<AudioFile>();
	/**
	 * searchResults backs section 1 (remote) and localSearchResults backs section 0 (local) while
	 * searching.
	 */
	private ArrayList<AudioFile> searchResults=new ArrayList<AudioFile>();
	private ArrayList<AudioFile> localSearchResults=new ArrayList<AudioFile>();
	/**
	 * Track the bar currently shows; the receiver compares it with the service's current file to
	 * detect a track change.
	 */
	private AudioFile nowPlaying=null;
	/**
	 * select makes a tap return the file to the calling activity instead of playing it;
	 * animatingTransitionOut is true while an old row's icon slides out, so getView leaves its
	 * visibility alone.
	 */
	private boolean select, animatingTransitionOut=false;
	private View playerBar;
	private ArrayAdapter<String> navAdapter;
	/**
	 * Albums in the same order as their dropdown entries, which follow the fixed entries.
	 */
	private ArrayList<AudioPlaylist> playlists=new ArrayList<AudioPlaylist>();
	/**
	 * True while the query is non-empty; it switches the adapter to two sections and changes how
	 * tap positions map to lists.
	 */
	private boolean searching=false;
	
	
	/**
	 * Registered in onCreate for five actions; every branch touches views, so it relies on
	 * onReceive running on the main thread.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		
		public void onReceive(Context context, Intent intent) {
			if(AudioPlayerService.ACTION_UPDATE_AUDIO_LISTS.equals(intent.getAction())){
				if(AudioPlayerService.sharedInstance!=null){
					AudioFile now=AudioPlayerService.sharedInstance.getCurrentFile();
					if(now!=null){
						if(!now.equals(nowPlaying)){
							// Determine if the song is now higher in the list
							boolean goesDown=true;
							// obefore is the row of the previously shown file and idx the row of
							// the new one; each stays -1 if that file is not in the adapter, and
							// null items are skipped.
							int obefore=-1, idx=-1;
							int i=0;
							for(;i<adapter.getCount();i++){
								AudioFile f=(AudioFile) adapter.getItem(i);
								if(f!=null){
									if(f.equals(nowPlaying)){
										obefore=i;
										break;
									}
								}
							}
							i=0;
							for(;i<adapter.getCount();i++){
								AudioFile f=(AudioFile) adapter.getItem(i);
								if(f!=null){
									if(f.equals(now)){
										idx=i;
										break;
									}
								}
							}
							// Example: old track at row 3 and new at row 7 gives goesDown true, so
							// the new title enters the bar from below; if either row is missing
							// the default is also down.
							if(idx==-1 || obefore==-1)
								goesDown=true;
							else if(obefore<idx)
								goesDown=true;
							else
								goesDown=false;
							
							// An already visible bar flips its text; a hidden bar slides in with
							// the new file.
							if(playerBar.getVisibility()==View.VISIBLE){
								animateBottomBar(now, goesDown);
							}else{
								showBottomBar(now);
							}
							// Updated before the row animations so the next broadcast compares
							// against the new track; an idx or obefore of -1 falls outside the
							// visible range and animateStateTransition returns without animating.
							nowPlaying=now;
							animateStateTransition(idx, true);
							animateStateTransition(obefore, false);
						}else{
							// Same track: a refresh is enough to redraw its play, pause or loading
							// state.
							adapter.notifyDataSetChanged();
						}
						
						((ImageView)playerBar.findViewById(R.id.audio_panel_play)).setImageResource(AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
					}
				}
			}else if("com.syvitix.android.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				// Art is applied only when the ids match the file now playing; it is set 500 ms
				// later on whichever flipper child is displayed at that moment.
				final int aid=intent.getIntExtra("aid", 0), oid=intent.getIntExtra("oid", 0);
				Log.d("vk", "Album art available "+aid+"_"+oid);
				if(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null){
					AudioFile now=AudioPlayerService.sharedInstance.getCurrentFile();
					if(now.aid==aid && now.oid==oid){
						AlbumArtRetriever.getCoverImage(aid, oid, 1, new AlbumArtRetriever.ImageLoadCallback(){
							public void notAvailable(int oid, int aid) {
								
							}

							public void onImageLoaded(final Bitmap bmp, final int oid, final int aid) {
								playerBar.post(new Runnable(){
									public void run() {
										final ViewFlipper switcher=(ViewFlipper) playerBar.findViewById(R.id.audio_panel_switcher);
										switcher.postDelayed(new Runnable(){
											public void run() {
												((ImageView)switcher.getCurrentView().findViewById(R.id.audio_panel_cover)).setImageBitmap(bmp);
											}
										}, 500);
									}
								});
							}
						});
					}
				}
				
			}else if("com.syvitix.android.AUDIO_FILE_ADDED".equals(intent.getAction())){
				// Additions only concern the owner's own list; the file goes to the top of the
				// full list, and to the visible list only when all tracks are shown.
				if(uid==Global.uid){
					AudioFile f=(AudioFile) intent.getParcelableExtra("file");
					audios.add(0, f);
					if(currentPlaylist==0){
						displayList.add(0, f);
						adapter.notifyDataSetChanged();
					}
				}
			}else if("com.syvitix.android.AUDIO_FILE_DELETED".equals(intent.getAction())){
				// Removes the first file with the matching aid; the break must come right after
				// removal, because the for-each iterator over an ArrayList throws once the list
				// has changed.
				if(uid==Global.uid){
					int aid=intent.getIntExtra("aid", 0);
					for(AudioFile f:audios){
						if(f.aid==aid){
							audios.remove(f);
							displayList.remove(f);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}else if(AudioPlayerService.ACTION_SERVICE_STOPPING.equals(intent.getAction())){
				// Hides the bar and redraws the rows so no row still shows the play icon.
				playerBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	
	protected String getEmptyText() {
		return getString(R.string.no_audios);
	}
	
	/**
	 * Pale one-pixel dividers and the highlight selector are set for every row.
	 */
	protected ListView initListView() {
		ListView lv=new ListView(getActivity());
		lv.setSelector(R.drawable.highlight);
		lv.setDivider(new ColorDrawable(0xffdfe2e5));
		lv.setDividerHeight(1);
		return lv;
	}
	

	/**
	 * Builds all UI state; getArguments() must be non-null, because "select", "uid" and optionally
	 * "search" and "username" are read from it.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		select=getArguments().getBoolean("select");
		uid=getArguments().getInt("uid", Global.uid);
		adapter=new AudioListAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter splits the flat position into a section and an index within that
				// section, which then picks the backing list.
				int[] rpos=adapter.resolveIndex(position);
				int section=rpos[0], idx=rpos[1];
				AudioFile file=null;
				
				// Without a search there is one section, so idx indexes displayList directly.
				if(!searching)
					file=displayList.get(idx);
				else{
					if(section==0) file=localSearchResults.get(idx);
					if(section==1) file=searchResults.get(idx);
				}

				if(select){
					Intent intent=new Intent();
					intent.putExtra("audio", file);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}else{
					// Tapping the file already loaded in the service toggles play and pause
					// instead of restarting it.
					if(AudioPlayerService.sharedInstance!=null && file.equals(AudioPlayerService.sharedInstance.getCurrentFile())){
						Intent intent=new Intent(getActivity(), AudioPlayerService.class);
						intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
						getActivity().startService(intent);
					}else{
						Intent intent=new Intent(getActivity(), AudioPlayerService.class);
						intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
						ArrayList<AudioFile> alist;
						if(searching)
							alist=(section==0 ? localSearchResults : searchResults);
						else
							alist=displayList;
						// Large lists are handed over directly instead of through the intent
						if(alist.size()>500){
							// Example: with 600 files the list goes into the static field and an
							// empty list travels in the intent; with 500 or fewer the whole list
							// goes in the extras.
							AudioPlayerService.listToPlay=alist;
							alist=new ArrayList<AudioFile>();
						}
						intent.putExtra("list_al", alist);
						// Index within the chosen list, so playback starts at the tapped track.
						intent.putExtra("position", idx);
						getActivity().startService(intent);
					}
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				boolean res=false;
				// The parameter named adapter hides the field, so the field is reached through the
				// outer instance.
				int[] rpos=AudioListFragment.this.adapter.resolveIndex(position);
				int section=rpos[0], idx=rpos[1];
				AudioFile file=null;
				
				if(!searching)
					file=displayList.get(idx);
				else{
					if(section==0) file=localSearchResults.get(idx);
					if(section==1) file=searchResults.get(idx);
				}

				// Returning true only when the service accepted the file leaves the long press
				// unconsumed otherwise.
				if(!select && AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.enqueue(file)){
					Toast.makeText(getActivity(), R.string.audio_added_to_queue, Toast.LENGTH_SHORT).show();
					res=true;
				}
				return res;
			}
		});
		// Side padding with clipToPadding off lets rows scroll through the padding area, and the
		// overlay style keeps scrollbars outside it.
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		list.setClipToPadding(false);
		list.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A finger scroll hides the keyboard and drops focus, such as the search field's.
				if(scrollState==ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && getActivity().getCurrentFocus()!=null){
					InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					getActivity().getCurrentFocus().clearFocus();
				}
				
			}
		});
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		activity.setTitle("");
		
		// The bar is 58 scaled units tall and pinned to the bottom of contentView; whenever it
		// shows, the list gets the same bottom padding so the last row can scroll above it.
		playerBar=View.inflate(activity, R.layout.audio_bottom_panel, null);
		playerBar.setVisibility(View.GONE);
		contentView.addView(playerBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Global.scale(58), Gravity.BOTTOM));
		playerBar.findViewById(R.id.audio_panel_play).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_prev).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_PREV_TRACK);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_next).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent=new Intent(getActivity(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
				getActivity().startService(intent);
			}
		});
		playerBar.findViewById(R.id.audio_panel_switcher).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Navigate.to("AudioPlayerFragment", new Bundle(), getActivity(), true, R.anim.slide_in, R.anim.noop);
			}
		});
		
		// If the service already has a file when the fragment attaches, the bar is shown at once
		// without the slide-in animation.
		if(AudioPlayerService.sharedInstance!=null){
			nowPlaying=AudioPlayerService.sharedInstance.getCurrentFile();
			if(nowPlaying!=null){
				playerBar.setVisibility(View.VISIBLE);
				ViewFlipper flipper=(ViewFlipper) playerBar.findViewById(R.id.audio_panel_switcher);
				View cur=flipper.getChildAt(flipper.getDisplayedChild());
				
				((TextView)cur.findViewById(R.id.audio_panel_artist)).setText(nowPlaying.artist);
				((TextView)cur.findViewById(R.id.audio_panel_title)).setText(nowPlaying.title);
				cur.findViewById(R.id.audio_panel_artist).setSelected(true);
				cur.findViewById(R.id.audio_panel_title).setSelected(true);
				getAndShowCover(nowPlaying.oid, nowPlaying.aid, (ImageView) cur.findViewById(R.id.audio_panel_cover));
				
				((ImageView)playerBar.findViewById(R.id.audio_panel_play)).setImageResource(AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
				list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), Global.scale(58));
			}
		}
		updateBottomBarButtons();
		
		// Runs before any row is drawn; getView checks AudioCache.cachedIDs to show the saved
		// icon.
		AudioCache.fillIDs(activity);
		
		
		SherlockFragmentActivity sactivity=getSherlockActivity();
		sactivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// The collapsed dropdown always renders the selected entry, whatever position it is asked
		// for.
		navAdapter=new ArrayAdapter<String>(sactivity.getSupportActionBar().getThemedContext(), R.layout.nav_spinner_item, new ArrayList<String>()){
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex(), convertView, parent);
			}
		};
		navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		ActionBar.OnNavigationListener navigationListener=new ActionBar.OnNavigationListener(){
            // Entries are: 0 the main list, then recommendations at 1 when uid > 0, then Saved,
            // then albums. Example for uid < 0: position 1 becomes -2 and loads saved, and
            // position 2 becomes 3, then 0, and shows the first album. For uid > 0, position 2
            // gives -1 (saved) and position 3 gives album 0.
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            	if(itemPosition==0)
            		setCurrentPlaylist(0);
            	else if(uid>0 && itemPosition==1){
            		currentPlaylist=-1;
            		loadRecommendations();
            	}else{
            		if(uid<0 && itemPosition>1)
            			itemPosition++;
            		itemPosition-=3;
	            	if(itemPosition<=-1){
	            		currentPlaylist=-2;
	            		loadSaved();
	            	}else{
	            		setCurrentPlaylist(playlists.get(itemPosition).id);
	            	}
            	}
                return true;
            }
        };
		sactivity.getSupportActionBar().setListNavigationCallbacks(navAdapter, navigationListener);
		sactivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Fills the fixed entries now; album entries are appended when their request returns.
		updateNavItems();
		
		searchView=new SearchView(sactivity.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search));
		// Reflection on non-public SearchView fields swaps the search icon and lightens the hint;
		// any failure is ignored and the default look stays.
		try{
			Field sbtn=SearchView.class.getDeclaredField("mSearchButton");
			sbtn.setAccessible(true);
			((ImageView)sbtn.get(searchView)).setImageResource(R.drawable.ic_ab_search);
			
			sbtn=SearchView.class.getDeclaredField("mSearchPlate");
			sbtn.setAccessible(true);
			((TextView)((LinearLayout)sbtn.get(searchView)).getChildAt(0)).setHintTextColor(0x80ffffff);
		}catch(Exception x){}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			// Local filtering runs on every keystroke, while the remote search is debounced;
			// typing three letters quickly gives three local filters and one remote request 1.5 s
			// after the last. Returning false keeps SearchView's default handling.
			public boolean onQueryTextChange(final String newText) {
				searching=newText.length()>0;
				doLocalSearch(newText);
				if(searchLoader!=null){
					list.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				searchLoader=new Runnable(){
					public void run() {
						searchLoader=null;
						loadSearch(newText);
					}
				};
				list.postDelayed(searchLoader, 1500);
				return false;
			}
			// A submit cancels the pending debounce, searches at once and hides the keyboard;
			// returning true marks the submit as handled.
			public boolean onQueryTextSubmit(String query) {
				if(searchLoader!=null){
					list.removeCallbacks(searchLoader);
					searchLoader=null;
				}
				loadSearch(query);
				if(getActivity().getCurrentFocus()!=null){
					View focus=getActivity().getCurrentFocus();
					focus.clearFocus();
					InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
				return true;
			}
		});
		// Expanding the search view hides the dropdown, and closing it restores list navigation.
		searchView.setOnSearchClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener(){
			public boolean onClose() {
				getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				return false;
			}
		});
		setHasOptionsMenu(true);
		
		// With no "search" argument, an offline own list selects the Saved entry (index 2 when uid
		// > 0, else 1) instead of fetching. With a query, setQuery with submit set to true goes
		// through onQueryTextSubmit and starts the remote search.
		if(!getArguments().containsKey("search")){
			if(!NetworkStateReceiver.isConnected() && uid==Global.uid)
				getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(uid > 0 ? 2 : 1);
			else
				loadData();
		}else{
			String q=getArguments().getCharSequence("search").toString();
			searchView.setIconified(false);
			searchView.setQuery(q, true);
			searchView.clearFocus();
		}
		
		// A retry makes the failed request current again and re-executes it, showing progress
		// meanwhile.
		errorView.setOnRetryListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if(errorRequest!=null){
					errorView.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					currentRequest=errorRequest;
					errorRequest.exec(getActivity());
				}
			}
		});
	}
	
	/**
	 * The placeholder is set first so a reused flipper child does not keep the previous track's
	 * cover, and the loaded bitmap is applied through post on the view's UI thread.
	 */
	private void getAndShowCover(final int oid, final int aid, final ImageView imageView){
		imageView.setImageResource(R.drawable.audio_panel_placeholder);
		Log.i("vk", "GET COVER "+oid+", "+aid);
		AlbumArtRetriever.getCoverImage(aid, oid, 1, new AlbumArtRetriever.ImageLoadCallback(){
			public void notAvailable(int oid, int aid) {}
			public void onImageLoaded(final Bitmap bmp, int oid, int aid) {
				Log.i("vk", "GET COVER OK "+aid+", "+oid);
				imageView.post(new Runnable(){
					public void run() {
						imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	
	/**
	 * Hides the content and fetches the owner's full list, cancelling any other load first.
	 */
	private void loadData(){
		if(currentRequest!=null)
			currentRequest.cancel();
		contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		
		currentRequest=new AudioGet(uid).setCallback(new AudioGet.Callback(){
			public void success(ArrayList<AudioFile> _audios) {
				currentRequest=null;
				audios.clear();
				audios.addAll(_audios);
				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				if(AudioPlayerService.sharedInstance!=null)
					nowPlaying=AudioPlayerService.sharedInstance.getCurrentFile();
				// The filter is skipped for an empty result, because setCurrentPlaylist calls back
				// into loadData whenever audios is empty, which would start the fetch again.
				if(_audios.size()>0)
					setCurrentPlaylist(currentPlaylist);
			}
			public void fail(int ecode, String emsg) {
				// Keeps the failed request so the retry button can run it again.
				errorRequest=currentRequest;
				currentRequest=null;
				errorView.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(errorView, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(list);
	}
	
	/**
	 * One section backed by displayList normally; while searching, section 0 is the local matches
	 * and section 1 the remote results.
	 */
	private class AudioListAdapter extends MultiSectionAdapter{

		public Object getItem(int section, int position) {
			AudioFile file=null;
			if(!searching)
				file=displayList.get(position);
			else{
				if(section==0) file=localSearchResults.get(position);
				if(section==1) file=searchResults.get(position);
			}
			return file;
		}

		public int getItemCount(int section) {
			return !searching ? displayList.size() : (section==0 ? localSearchResults.size() : searchResults.size());
		}

		/**
		 * Every item reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}
		
		public long getItemId(int section, int position){
			return 0;
		}

		public int getSectionCount() {
			return searching ? 2 : 1;
		}

		/**
		 * The same title serves every header; isSectionHeaderVisible limits it to section 1 when
		 * remote results exist.
		 */
		public String getSectionTitle(int section) {
			return getString(R.string.search_results);
		}

		/**
		 * Reuses convertView when given and rebinds all per-row state, because a recycled row may
		 * hold another file's icons.
		 */
		public View getView(int section, int position, View convertView) {
			View row=convertView;
			
			if(row==null){
				row=View.inflate(getActivity(), R.layout.audio_list_item, null);
			}
			AudioFile file=null;
			if(!searching)
				file=displayList.get(position);
			else{
				if(section==0) file=localSearchResults.get(position);
				if(section==1) file=searchResults.get(position);
			}
			((TextView)row.findViewById(R.id.audio_artist)).setText(file.artist);
			((TextView)row.findViewById(R.id.audio_title)).setText(file.title);
			
			// A row counts as current when either comparison matches the service's file.
			boolean current=AudioPlayerService.sharedInstance!=null && 
					(file.equals(AudioPlayerService.sharedInstance.getCurrentFile()) || file.equalsAdded(AudioPlayerService.sharedInstance.getCurrentFile()));
			
			// Cache ids are keyed as oid_aid; oid 5 and aid 12 give "5_12".
			boolean saved=AudioCache.cachedIDs.contains(file.oid+"_"+file.aid);
			boolean playing=current && AudioPlayerService.sharedInstance.isPlaying();
			// During the slide-out, onAnimationEnd hides the icon, so hiding it here would cut the
			// animation short.
			if(!animatingTransitionOut)
				row.findViewById(R.id.audio_play_icon).setVisibility(current ? View.VISIBLE : View.GONE);
			((ImageView)row.findViewById(R.id.audio_play_icon)).setImageResource(playing ? R.drawable.ic_audio_play : R.drawable.ic_audio_pause);
			// The spinner shows only while the current file is playing and the service reports it
			// is still initing.
			row.findViewById(R.id.audio_progress).setVisibility(playing && AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.audio_saved_icon).setVisibility(saved ? View.VISIBLE : View.GONE);
			
			return row;
		}

		/**
		 * Only the remote section gets a header, and only when it has results.
		 */
		public boolean isSectionHeaderVisible(int section) {
			return section > 0 && searchResults.size() > 0;
		}
	}
	
	/**
	 * The receiver was registered on the application context in onCreate; unregister errors are
	 * ignored. Any load still in flight is cancelled.
	 */
	public void onDestroy(){
		super.onDestroy();
		try{
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
		if(currentRequest!=null)
			currentRequest.cancel();
	}
	
	/**
	 * While visible, volume keys control the music stream and the keyboard pans the window; if the
	 * service stopped meanwhile, the bar is hidden and the highlights cleared.
	 */
	public void onResume(){
		super.onResume();
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		if(AudioPlayerService.sharedInstance==null && playerBar.getVisibility()!=View.GONE){
			playerBar.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the volume keys and soft-input mode to their defaults while the fragment is not in
	 * front.
	 */
	public void onPause(){
		super.onPause();
		getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	/**
	 * Registration lasts from here until onDestroy, so list updates arrive even while the fragment
	 * is paused.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		IntentFilter intent=new IntentFilter();
		intent.addAction(AudioPlayerService.ACTION_UPDATE_AUDIO_LISTS);
		intent.addAction(AudioPlayerService.ACTION_SERVICE_STOPPING);
		intent.addAction("com.syvitix.android.ALBUM_ART_AVAILABLE");
		intent.addAction("com.syvitix.android.AUDIO_FILE_ADDED");
		intent.addAction("com.syvitix.android.AUDIO_FILE_DELETED");
		VKApplication.context.registerReceiver(receiver, intent);
	}
	

    /**
     * The search item is not added while the fragment is being removed.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Log.d("vk", "invalidate menu, removing="+isRemoving());
    	if(!isRemoving()){
	        MenuItem searchItem=menu.add(R.string.search);
	        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        searchItem.setActionView(searchView);
	        super.onCreateOptionsMenu(menu, inflater);
    	}
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	updateBottomBarButtons();
    }
    
    /**
     * Skip buttons show only at 500 dp width or more; 720 px at density 2.0 is 360 dp and hides
     * them, while 1280 px at 2.0 is 640 dp and shows them.
     */
    private void updateBottomBarButtons(){
    	boolean t=getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density>=500;
    	playerBar.findViewById(R.id.audio_panel_prev).setVisibility(t ? View.VISIBLE : View.GONE);
    	playerBar.findViewById(R.id.audio_panel_next).setVisibility(t ? View.VISIBLE : View.GONE);
    }
    
    /**
     * position is an adapter index; header views are added to turn it into a list position. Rows
     * outside the visible range are left for getView to draw when they scroll in, and below API 11
     * there are no property animators, so the whole list is refreshed instead.
     */
    private void animateStateTransition(int position, boolean playing){
    	Log.i("vk", "Animate "+position+" "+playing);
    	if(Build.VERSION.SDK_INT<11){
    		adapter.notifyDataSetChanged();
    		return;
    	}
    	position+=list.getHeaderViewsCount();
    	if(position<list.getFirstVisiblePosition() || position>list.getLastVisiblePosition())
    		return;
    	// Visible rows are children indexed from the first visible position; amount is a 35-unit
    	// scaled slide distance.
    	final View row=list.getChildAt(position-list.getFirstVisiblePosition());
    	final int amount=Global.scale(35);
    	// The row gaining playback shows its icon and slides icon, artist and title in from
    	// -amount to 0 over 200 ms, fading the icon in only when there is left padding.
    	if(playing){
    		row.findViewById(R.id.audio_play_icon).setVisibility(View.VISIBLE);
    		row.findViewById(R.id.audio_progress).setVisibility(View.GONE);
        	((ImageView)row.findViewById(R.id.audio_play_icon)).setImageResource(R.drawable.ic_audio_play);
        	if(Build.VERSION.SDK_INT>=11){
	    		ArrayList<Animator> anims=new ArrayList<Animator>();
	    		anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_play_icon), "translationX", -amount, 0f).setDuration(200));
	    		anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_artist), "translationX", -amount, 0f).setDuration(200));
	    		anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_title), "translationX", -amount, 0f).setDuration(200));
	    		if(list.getPaddingLeft()>0)
	    			anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_play_icon), "alpha", 0f, 1f).setDuration(200));
	    		AnimatorSet aset=new AnimatorSet();
	    		aset.playTogether(anims);
	    		aset.start();
        	}
    	}else{
    		// The row losing playback slides left, then onAnimationEnd resets the translations,
    		// hides the icon and clears the flag that kept getView from hiding it early.
    		animatingTransitionOut=true;
    		if(Build.VERSION.SDK_INT>=11){
	    		ArrayList<Animator> anims=new ArrayList<Animator>();
	    		anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_play_icon), "translationX", -amount).setDuration(200));
	    		anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_artist), "translationX", -amount).setDuration(200));
	    		anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_title), "translationX", -amount).setDuration(200));
	    		if(list.getPaddingLeft()>0)
	    			anims.add(ObjectAnimator.ofFloat(row.findViewById(R.id.audio_play_icon), "alpha", 0f).setDuration(200));
	    		AnimatorSet aset=new AnimatorSet();
	    		aset.playTogether(anims);
	    		aset.addListener(new Animator.AnimatorListener(){
					public void onAnimationCancel(Animator arg0) {}
					public void onAnimationEnd(Animator arg0) {
						row.findViewById(R.id.audio_play_icon).setTranslationX(0);
						row.findViewById(R.id.audio_artist).setTranslationX(0);
						row.findViewById(R.id.audio_title).setTranslationX(0);
						row.findViewById(R.id.audio_play_icon).setVisibility(View.GONE);
						animatingTransitionOut=false;
					}
					public void onAnimationRepeat(Animator arg0) {}
					public void onAnimationStart(Animator arg0) {}
	    		});
	    		aset.start();
        	}
    	}
    	
    }
    
    /**
     * The flipper holds two children; the hidden one is filled with the new file, then showNext
     * swaps them. Example: with child 0 displayed, child 1 is filled; with down true it enters
     * from one parent height below while the old one leaves upward.
     */
    private void animateBottomBar(AudioFile file, boolean down){
    	Log.i("vk", "ANIMATE "+down+", "+file.artist+" - "+file.title);
    	ViewFlipper flipper=(ViewFlipper)playerBar.findViewById(R.id.audio_panel_switcher);
    	View newView=flipper.getChildAt(flipper.getDisplayedChild()==0 ? 1 : 0);
    	((TextView)newView.findViewById(R.id.audio_panel_artist)).setText(file.artist);
		((TextView)newView.findViewById(R.id.audio_panel_title)).setText(file.title);
		newView.findViewById(R.id.audio_panel_artist).setSelected(true);
		newView.findViewById(R.id.audio_panel_title).setSelected(true);
		ImageView cover=(ImageView) newView.findViewById(R.id.audio_panel_cover);
		getAndShowCover(file.oid, file.aid, cover);
		
		Animation inAnim=new TranslateAnimation(
        		Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
        		Animation.RELATIVE_TO_PARENT, down ? 1 : -1, Animation.RELATIVE_TO_PARENT, 0
        		);
		inAnim.setDuration(300);
		inAnim.setInterpolator(new DecelerateInterpolator());
		
		Animation outAnim=new TranslateAnimation(
        		Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
        		Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, down ? -1 : 1
        		);
		outAnim.setDuration(300);
		outAnim.setInterpolator(new DecelerateInterpolator());
		
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);
		flipper.showNext();
    }
    
    /**
     * Fills the displayed child, slides the bar up from its own height over 300 ms and pads the
     * list bottom so the last row stays reachable.
     */
    private void showBottomBar(AudioFile file){
    	ViewFlipper flipper=(ViewFlipper) playerBar.findViewById(R.id.audio_panel_switcher);
		View cur=flipper.getChildAt(flipper.getDisplayedChild());
    	
    	((TextView)cur.findViewById(R.id.audio_panel_artist)).setText(file.artist);
		((TextView)cur.findViewById(R.id.audio_panel_title)).setText(file.title);
		cur.findViewById(R.id.audio_panel_artist).setSelected(true);
		cur.findViewById(R.id.audio_panel_title).setSelected(true);
		getAndShowCover(file.oid, file.aid, (ImageView) cur.findViewById(R.id.audio_panel_cover));
		
		Animation slideUp=new TranslateAnimation(
        		Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
        		Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0
        		);
		slideUp.setDuration(300);
		slideUp.setInterpolator(new DecelerateInterpolator());
		playerBar.setVisibility(View.VISIBLE);
		playerBar.startAnimation(slideUp);
		list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), Global.scale(58));
    }
    
    /**
     * With nothing fetched yet this starts a fetch instead, and loadData comes back here once
     * tracks arrive. c == 0 keeps every track, and c == 7 keeps only files whose playlistID is 7;
     * the list then scrolls to the top.
     */
    private void setCurrentPlaylist(int c){
    	if(audios.size()==0){
    		loadData();
    		return;
    	}
    	currentPlaylist=c;
    	displayList.clear();
    	for(AudioFile f:audios){
    		if(c==0 || f.playlistID==c)
    			displayList.add(f);
    	}
    	adapter.notifyDataSetChanged();
    	list.setSelectionFromTop(0, 0);
    }
    
    /**
     * The list stays visible while results load and fill section 1. If the content was hidden
     * because no local match exists, success reveals it and failure shows the error view;
     * otherwise a failure leaves the local results shown.
     */
    private void loadSearch(String query){
    	if(currentRequest!=null)
    		currentRequest.cancel();
    	errorView.setVisibility(View.GONE);
    	currentRequest=new AudioSearch(query).setCallback(new AudioSearch.Callback(){
			public void success(ArrayList<AudioFile> files) {
				currentRequest=null;
				searchResults.clear();
	        	searchResults.addAll(files);
	        	adapter.notifyDataSetChanged();
	        	if(contentWrap.getVisibility()!=View.VISIBLE){
	        		Global.showViewAnimated(contentWrap, true, 300);
	        		Global.showViewAnimated(progress, false, 300);
	        	}
			}
			public void fail(int ecode, String emsg) {
				errorRequest=currentRequest;
				currentRequest=null;
				errorView.setErrorInfo(ecode, emsg);
				if(contentWrap.getVisibility()!=View.VISIBLE){
					Global.showViewAnimated(errorView, true, 300);
					Global.showViewAnimated(progress, false, 300);
				}
			}
    	}).exec(list);
    }
    
    /**
     * The fixed entries must keep the order the navigation listener decodes: main list,
     * recommendations (own list or uid > 0), Saved, then albums. A failed album request leaves
     * only the fixed entries.
     */
    private void updateNavItems(){
    	navAdapter.clear();
    	if(uid==Global.uid){
    		navAdapter.add(getString(R.string.my_music));
    		navAdapter.add(getString(R.string.recommendations));
    	}else{
    		navAdapter.add(getString(R.string.users_audio, getArguments().getCharSequence("username")));
    		if(uid>0)
    			navAdapter.add(getString(R.string.recommendations));
    	}
    	navAdapter.add(getString(R.string.audio_saved));
    	new AudioGetAlbums(uid).setCallback(new AudioGetAlbums.Callback(){
			public void success(ArrayList<AudioPlaylist> albums) {
				playlists.clear();
				playlists.addAll(albums);
				for(AudioPlaylist p:albums){
	    			navAdapter.add(p.title);
	    		}
				navAdapter.notifyDataSetChanged();
			}
			public void fail(int ecode, String emsg) {
			}
    	}).exec(getActivity());
    }
    
    /**
     * Fills displayList directly and leaves audios untouched, so choosing the main list again
     * rebuilds from the full fetch; the caller sets currentPlaylist to -1.
     */
    private void loadRecommendations(){
    	if(currentRequest!=null)
    		currentRequest.cancel();
    	contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		
		currentRequest=new AudioGetRecommendations(uid).setCallback(new AudioGetRecommendations.Callback(){
			public void success(ArrayList<AudioFile> resp) {
				displayList.clear();
				displayList.addAll(resp);
				adapter.notifyDataSetChanged();
				Global.showViewAnimated(contentWrap, true, 300);
				Global.showViewAnimated(progress, false, 300);
				currentRequest=null;
				list.setSelectionFromTop(0, 0);
			}
			public void fail(int ecode, String emsg) {
				errorRequest=currentRequest;
				currentRequest=null;
				errorView.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(errorView, true, 300);
				Global.showViewAnimated(progress, false, 300);
			}
		}).exec(list);
    }
    
    /**
     * The cache is read on a worker thread and the result is applied on the UI thread. The
     * activity is captured first so the worker uses the one current at the call, and the worker is
     * not tracked in currentRequest, so a later load cannot cancel it.
     */
    private void loadSaved(){
    	if(currentRequest!=null)
    		currentRequest.cancel();
    	contentWrap.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
    	final Activity act=getActivity();
    	new Thread(new Runnable(){
    		public void run() {
    			AudioCache.refillIDs(act);
    			final ArrayList<AudioFile> cachedList=AudioCache.getCachedList(act);
        		act.runOnUiThread(new Runnable(){
        			public void run(){
        				displayList.clear();
        				displayList.addAll(cachedList);
        				adapter.notifyDataSetChanged();
        				Global.showViewAnimated(contentWrap, true, 300);
        				Global.showViewAnimated(progress, false, 300);
        			}
        		});
    		}
    	}).start();
    }
    
    /**
     * Case-insensitive substring match on artist or title over displayList; "beat" matches the
     * title "Beat It", and an empty query matches every file. While searching with no local hit,
     * the content hides behind progress until remote results arrive; after the query is cleared,
     * the content and the usual empty text come back.
     */
    private void doLocalSearch(String query){
    	localSearchResults.clear();
    	String fq=query.toLowerCase();
    	for(AudioFile f:displayList){
    		if(f.artist.toLowerCase().indexOf(fq)>-1 || f.title.toLowerCase().indexOf(fq)>-1){
    			localSearchResults.add(f);
    		}
    	}
    	adapter.notifyDataSetChanged();
    	if(searching){
    		emptyView.setText(R.string.nothing_found);
    		if(localSearchResults.size()==0){
    			contentWrap.setVisibility(View.GONE);
    			progress.setVisibility(View.VISIBLE);
    		}
    	}else{
    		emptyView.setText(uid==Global.uid ? R.string.no_audios_me : R.string.no_audios);
    		contentWrap.setVisibility(View.VISIBLE);
    		progress.setVisibility(View.GONE);
    	}
    }
}
