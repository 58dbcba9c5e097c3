/*
 * Shows a list of groups or events in a pinned-header list, split into sections that both inner
 * adapters read by section and row. setData copies the given groups, rebuilds the search index and
 * calls createSections, which either sorts them by start time into upcoming and past sections or
 * puts them all in one untitled section. updateFilter switches to search mode: section 0 holds the
 * local index matches, and section 1 is filled page by page from GroupsSearch requests that
 * loadMore starts as the list scrolls to its end. Adapter refreshes go to the UI thread through
 * updateList.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsSearch;
import com.syvitix.android.data.Groups;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.LoadMoreFooterView;
import com.syvitix.android.ui.MultiSectionAdapter;
import com.syvitix.android.ui.PinnedHeaderListView;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupsView extends FrameLayout implements RefreshableListView.OnRefreshListener {
	private PinnedHeaderListView list;
	private FriendsAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	/**
	 * Both adapters index into this list by section number; in search mode index 0 is the local
	 * matches and index 1 the global results, and loadMore depends on that order.
	 */
	private ArrayList<Section> sections = new ArrayList<Section>();
	private EmptyView emptyView;
	/**
	 * The whole loaded set; the indexer is bound to it, and in the single-section case the section
	 * holds this same list object, so sorting or clearing it changes what is shown.
	 */
	private ArrayList<Group> groups = new ArrayList<Group>();
	private ProgressBar progress;
	private LoadMoreFooterView footerView;
	/**
	 * Run once at the end of the next createSections, then cleared.
	 */
	private Runnable runAfterInit;

	private boolean showOnline = false;
	private boolean showHints = true;
	private boolean isMe;
	private SearchIndexer<Group> indexer;
	private SelectionListener selListener;
	private String searchQuery=null;
	/**
	 * Global results already fetched but not yet shown; the next loadMore moves them into section
	 * 1.
	 */
	private ArrayList<Group> preloadedSearch=new ArrayList<Group>();
	/**
	 * Non-null while a global search request is pending; loadMore returns early then, so only one
	 * page request runs at a time. It is cleared on success, on failure or by updateFilter's
	 * cancel.
	 */
	private APIRequest currentSearchReq;
	/**
	 * Set when the end is reached with nothing buffered but results already shown, so the next
	 * page that arrives is shown at once instead of buffered.
	 */
	private boolean preloadOnReady=false;
	/**
	 * Becomes false once a page comes back empty, which stops further requests and hides the
	 * footer; updateFilter resets it.
	 */
	private boolean moreAvailable=true;
	private boolean useSections=true;
	
	
	public GroupsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public GroupsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public GroupsView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Builds the list with a hidden load-more footer, the empty view and the image loader; every
	 * constructor calls it because the other methods use these fields without null checks.
	 */
	private void init(){
		footerView=new LoadMoreFooterView(getContext());
		setBackgroundColor(0xffffffff);
		list=new PinnedHeaderListView(getContext());
		list.addFooterView(footerView, null, false);
		footerView.setVisible(false);
		list.setAdapter(adapter=new FriendsAdapter());
		list.setSelector(R.drawable.highlight);
		list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		list.setDivider(new ColorDrawable(0xffe5e5e5));
		list.setDividerHeight(Global.scale(1));
		list.setHeaderDividersEnabled(false);
		list.setOnRefreshListener(this);
		addView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
				// resolveIndex turns the flat list position, minus header rows, into a {section,
				// row} pair.
				int[] si=adapter.resolveIndex(pos-GroupsView.this.list.getHeaderViewsCount());
				Section section=sections.get(si[0]);
				Group g=section.list.get(si[1]);
				int id1=g.id;
				if(selListener!=null){
					// The listener gets the matching object from groups by id, so a global search
					// result that is not in groups falls through to opening its profile.
					for(Group g1:groups){
						if(g1.id==g.id){
							selListener.onItemSelected(g1);
							return;
						}
					}
				}
				// No listener, or the group is not in the loaded list: open its profile
				Bundle args=new Bundle();
				// The id is passed negated, so group 42 opens the profile screen with id -42.
				args.putInt("id", -id1);
				Navigate.to("ProfileFragment", args, (Activity)GroupsView.this.getContext());
			}
		});
		emptyView=EmptyView.create(getContext());
		addView(emptyView);
		list.setEmptyView(emptyView);
		emptyView.setButtonText(R.string.empty_find_groups);
		emptyView.setOnBtnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Navigate.to("SuggestionsRecommendationsFragment", new Bundle(), (Activity)GroupsView.this.getContext());
			}
		});
		imgLoader=new ListImageLoaderWrapper(new FriendsPhotosAdapter(), list, new ListImageLoaderWrapper.Listener(){
			@Override
			public void onScrollStarted() {
				// Hides the soft keyboard and drops focus when the user starts scrolling.
				Activity _this=(Activity) getContext();
				if(_this.getCurrentFocus()!=null){
					InputMethodManager imm = (InputMethodManager)_this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					_this.getCurrentFocus().clearFocus();
				}
			}

			@Override
			public void onScrollStopped() {
			}
			@Override
			public void onScrolledToLastItem() {
				loadMore();
			}
		});
		
		indexer=new SearchIndexer<Group>();
	}
	
	// Global search results are fetched ahead; the surplus is kept in preloadedSearch until the next page is needed
	private void loadMore(){
		// Works only in search mode and only when no request is pending.
		if(searchQuery==null || currentSearchReq!=null)
			return;
		if(preloadedSearch.size()>0){
			sections.get(1).list.addAll(preloadedSearch);
			preloadedSearch.clear();
			updateList();
		}else if(sections.get(1).list.size()>0){
			preloadOnReady=true;
		}
		if(moreAvailable)
			currentSearchReq=new GroupsSearch(searchQuery, sections.get(1).list.size(), sections.get(1).list.size()==0 ? 100 : 50).setCallback(new GroupsSearch.Callback(){
				@Override
				public void success(List<Group> result, int total) {
					try{
						// A page of up to 50 is shown or buffered depending on preloadOnReady; a
						// search's first page is always shown. A larger page shows its first 50 and
						// buffers the rest.
						if(result.size()<=50){
							if(preloadOnReady || sections.get(1).list.isEmpty())
								sections.get(1).list.addAll(result);
							else
								preloadedSearch.addAll(result);
						}else{
							sections.get(1).list.addAll(result.subList(0, 50));
							preloadedSearch.addAll(result.subList(50, result.size()));
						}
						updateList();
						// Cleared before the chained loadMore below, which would otherwise return
						// at once.
						currentSearchReq=null;
						if(preloadOnReady){
							preloadOnReady=false;
							loadMore();
						}
						// An empty page means the server has no more results.
						moreAvailable=result.size()>0;
						// Footer visibility is posted so it changes on the UI thread.
						post(new Runnable(){
							public void run(){
								footerView.setVisible(moreAvailable);
							}
						});
						
					}catch(Exception x){
						// Only the request slot is freed, so a later loadMore can try again.
						currentSearchReq=null;
					}
					// Ends the pull-to-refresh spinner when the refresh started this search.
					if(list.isRefreshing())
						post(new Runnable(){
							public void run(){
								list.refreshDone();
							}
						});
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					currentSearchReq=null;
					// Error code -1 shows err_text; any other code shows the generic error.
					Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					if(list.isRefreshing()){
						list.refreshDone();
					}
				}
			}).exec(this);
	}
	
	public void runAfterInit(Runnable run){
		runAfterInit=run;
	}
	
	@Override
	public void onRefresh() {
		// In search mode the search is rerun; otherwise the groups are reloaded.
		if(searchQuery!=null){
			updateFilter(searchQuery);
		}else{
			Groups.reload(true);
		}
	}

	public void onResume(){
		imgLoader.activate();
	}
	
	public void onPause(){
		imgLoader.deactivate();
	}
	
	/**
	 * Rebuilds sections from groups. With date hints and sections both on, it makes upcoming and
	 * past sections; otherwise it makes one untitled section.
	 */
	public void createSections(){
		if(showHints && useSections){
			// Sorts by start time ascending, with ties ordered by id ascending.
			Collections.sort(groups, new Comparator<Group>(){
				@Override
				public int compare(Group g1, Group g2) {
					if(g1.startTime==g2.startTime){
						return g1.id<=g2.id ? -1 : 1;
					}
					return g1.startTime<=g2.startTime ? -1 : 1;
				}
			});
			// Current time in Unix seconds, compared with startTime; a group whose startTime
			// equals now, such as 1000 against 1000, goes to past.
			int now=(int)(System.currentTimeMillis()/1000);
			Section upcoming=new Section();
			upcoming.list=new ArrayList<Group>();
			upcoming.title=getResources().getString(R.string.groups_upcoming_events);
			Section past=new Section();
			past.list=new ArrayList<Group>();
			past.title=getResources().getString(R.string.groups_past_events);
			for(Group g:groups){
				if(g.startTime>now){
					upcoming.list.add(g);
				}else{
					past.list.add(g);
				}
			}
			// Empty sections are left out, so an empty groups list leaves sections empty and the
			// empty view can show.
			sections.clear();
			if(upcoming.list.size()>0)
				sections.add(upcoming);
			if(past.list.size()>0)
				sections.add(past);
		}else{
			Section all=new Section();
			// Shares the groups list rather than copying it.
			all.list=groups;
			sections.clear();
			sections.add(all);
		}
		if(runAfterInit!=null){
			runAfterInit.run();
			runAfterInit=null;
		}
	}
	
	/**
	 * Rebuilds the sections at once but does not notify the adapter itself.
	 */
	public void setUserSections(boolean _useSections){
		useSections=_useSections;
		createSections();
	}
	
	/**
	 * Copies the given list into groups, so the caller's list is not kept. events chooses date
	 * sections and the events empty text; the find-groups button shows only for the user's own
	 * groups, not for events.
	 */
	public void setData(ArrayList<Group> _groups, boolean events, boolean is_me){
		Log.i("vk", "Set data from thread "+Thread.currentThread().getName());
		isMe=is_me;
		groups.clear();
		groups.addAll(_groups);
		indexer.bind(groups);
		indexer.build();
		showHints=events;
		createSections();
		if(list.isRefreshing())
			list.refreshDone();
		updateList();
		emptyView.setText(events ? R.string.no_events : (is_me ? R.string.no_groups_me : R.string.no_groups));
		emptyView.setButtonVisible(!events && is_me);
	}
	
	/**
	 * Can be called from network callbacks, so the adapter is notified on the UI thread.
	 */
	public void updateList(){
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		// Delayed 100 ms, so it runs after the layout of the new rows.
		postDelayed(new Runnable(){
			@Override
			public void run(){
				imgLoader.updateImages();
			}
		}, 100);
	}
	
	public String getLastUpdatedTime() {
		return null;
	}

	private class FriendsAdapter extends MultiSectionAdapter implements SectionIndexer {
		@Override
		public View getView(int section, int row, View convertView) {
			if(convertView==null)
				convertView=inflate(getContext(), R.layout.friend_list_item_subtitle, null);
			Group g=sections.get(section).list.get(row);
			((TextView)convertView.findViewById(R.id.flist_item_text)).setText(g.name);
			String subtitle="";
			if(g.type==0){
				switch(g.isClosed){
				case 0:
					subtitle=getResources().getString(R.string.open_group);
					break;
				case 1:
					subtitle=getResources().getString(R.string.closed_group);
					break;
				case 2:
					subtitle=getResources().getString(R.string.private_group);
					break;
				}
			}else if(g.type==2){
				subtitle=getResources().getString(R.string.public_page);
			}else if(g.type==1){
				subtitle=Global.langDate(getResources(), g.startTime);
			}
			((TextView)convertView.findViewById(R.id.flist_item_subtext)).setText(subtitle);
			// The shared row layout has an online marker that groups never show.
			convertView.findViewById(R.id.flist_item_online).setVisibility(View.GONE);

			// A cached photo is shown at once; otherwise the placeholder stays until the loader
			// delivers the bitmap.
			if(imgLoader.isAlreadyLoaded(g.photo))
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(g.photo));
			else
				((ImageView)convertView.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.group_placeholder);

			return convertView;
		}

		@Override
		public int getSectionCount() {
			return sections.size();
		}

		@Override
		public int getItemCount(int section) {
			return sections.get(section).list.size();
		}

		@Override
		public Object[] getSections() {
			return sections.toArray(new Section[0]);
		}

		@Override
		public int getPositionForSection(int section) {
			// An out-of-range section maps to position 0.
			return section>=sections.size() ? 0 : sections.get(section).startPos;
		}

		@Override
		public boolean isSectionHeaderVisible(int section) {
			// A header shows only for a titled, non-empty section, so the single untitled section
			// from createSections shows none.
			return sections.get(section).title!=null && sections.get(section).list.size()>0;
		}

		@Override
		public long getItemId(int arg0, int arg1) {
			return 0;
		}
		
		public String getSectionTitle(int section){
			return sections.get(section).title;
		}
	}
	
	private class FriendsPhotosAdapter extends MultiSectionImageLoaderAdapter {
		@Override
		public int getImageCountForItem(int sect, int row) {
			return 1;
		}

		@Override
		public String getImageURL(int sect, int row, int num) {
			try{
				// Any exception in the lookup, such as an index that is out of range after
				// sections change, returns null instead of a URL.
				Group g=sections.get(sect).list.get(row);
				return g.photo;
			}catch(Exception x){ return null; }
		}

		@Override
		public int getItemCount(int sect) {
			return sections.get(sect).list.size();
		}

		@Override
		public int getSectionCount() {
			return sections.size();
		}

		@Override
		public boolean isSectionHeaderVisible(int sect) {
			return sections.get(sect).title!=null && sections.get(sect).list.size()>0;
		}

		@Override
		public void imageLoaded(int section, int row, final Bitmap bitmap) {
			final int pos=section+list.getHeaderViewsCount();
			// The bitmap is dropped when the computed position is off screen; otherwise the row's
			// image is set on the UI thread.
			if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition())
				return;
			final View itemView=list.getChildAt(pos-list.getFirstVisiblePosition());
			Activity a=(Activity) getContext();
			a.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					if(itemView!=null){
						View el=itemView.findViewById(R.id.flist_item_photo);
						if(el!=null)
							((ImageView)el).setImageBitmap(bitmap);
					}
				}
			});
		}
		
	}
	
	@Override
	public void onScrolled(float pos) {
	}
	
	/**
	 * A titled slice of groups. toString returns shortTitle when set, else title, and fast-scroll
	 * labels read it through getSections.
	 */
	private class Section{
		public ArrayList<Group> list;
		public String title;
		public String shortTitle=null;
		public int startPos;
		
		public String toString(){
			return shortTitle==null ? title : shortTitle;
		}
	}
	
	/**
	 * When set, tapping a loaded group delivers it here instead of opening its profile.
	 */
	public interface SelectionListener{
		public void onItemSelected(Group g);
	}
	
	public void setSelectionListener(SelectionListener lst){
		selListener=lst;
	}
	
	/**
	 * Cancels any pending global request and returns early while a refresh is running. A null or
	 * empty query restores the normal sections, empty text and pull-to-refresh. Any other query
	 * builds a local-matches section and an empty global section that loadMore fills.
	 */
	public void updateFilter(String query){
		if(currentSearchReq!=null){
			currentSearchReq.cancel();
			currentSearchReq=null;
		}
		if(list.isRefreshing())
			return;
		preloadedSearch.clear();
		moreAvailable=true;
		preloadOnReady=false;
		if(query==null || query.length()==0){
			searchQuery=null;
			footerView.setVisible(false);
			createSections();
			updateList();
			list.setSelection(0);
			emptyView.setText(showHints ? R.string.no_events : (isMe ? R.string.no_groups_me : R.string.no_groups));
			emptyView.setButtonVisible(!showHints && isMe);
			list.setDraggingEnabled(true);
			return;
		}
		// Pull-to-refresh dragging is off while searching.
		list.setDraggingEnabled(false);
		emptyView.setButtonVisible(false);
		emptyView.setText(R.string.nothing_found);
		footerView.setVisible(true);
		searchQuery=query;
		
		list.setFastScrollEnabled(false);
		
		sections.clear();
		Section results=new Section();
		sections.add(results);
		results.title=getResources().getString(R.string.search_results);
		List<Group> f=indexer.search(query);
		Log.i("vk", "searchResults="+f);
		results.list=new ArrayList<Group>();
		results.list.addAll(f);
		Section all=new Section();
		all.title=getResources().getString(R.string.search_global);
		all.list=new ArrayList<Group>();
		sections.add(all);
		updateList();
		list.setSelection(0);
	}
}
