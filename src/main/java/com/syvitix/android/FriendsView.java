/*
 * Shows a user's friends in a scrollable list inside a frame, with pinned letter headers, an
 * online-only filter, a search mode and optional multiple selection. setData copies the profiles
 * into users and rebuilds the search index. It then either filters online friends or rebuilds the
 * letter sections; both rebuilds can run on a worker thread and swap the finished list into the
 * shared sections on the UI thread, where the two adapters read it. In search mode updateFilter
 * makes a local-match section and an empty global section, which loadMore fills page by page as
 * the list reaches its end. sectionsLock is held while setData replaces users and while the worker
 * threads build sections.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.syvitix.android.api.UsersSearch;
import com.syvitix.android.data.Friends;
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
import java.util.concurrent.Semaphore;

/**
 * Also receives pull-to-refresh callbacks from its own list and forwards them in onRefresh.
 */
public class FriendsView extends FrameLayout implements RefreshableListView.OnRefreshListener {

    private PinnedHeaderListView list;
    private FriendsAdapter adapter;
    /**
     * Sections both adapters read: letter groups with an optional starred group, a single online
     * or unsectioned group, or the two search groups.
     */
    private ArrayList<Section> sections = new ArrayList<Section>();
    private LoadMoreFooterView footerView;
    private ListImageLoaderWrapper imgLoader;
    private ProgressBar progress;
    private EmptyView emptyView;
    private boolean showOnline = false;
    private boolean showHints = true;
    private RefreshListener refreshListener;
    private SearchIndexer<UserProfile> indexer;
    /**
     * Full friend list from the last setData; it is replaced under sectionsLock and used directly
     * as the only section when sections are off.
     */
    private ArrayList<UserProfile> users = new ArrayList<UserProfile>();
    /**
     * Non-null only while a search query is active; loadMore does nothing otherwise.
     */
    private String searchQuery = null;
    /**
     * Non-null while a global search page is in flight, which keeps loadMore from starting a
     * second request.
     */
    private APIRequest currentSearchReq;
    /**
     * Global search results already fetched but not yet shown; the next loadMore moves them into
     * the global section.
     */
    private ArrayList<UserProfile> preloadedSearch=new ArrayList<UserProfile>();
    /**
     * When set, the next search page goes straight into the global section instead of the buffer,
     * and loadMore then runs again.
     */
    private boolean preloadOnReady=false;
    /**
     * Cleared when a search page comes back empty; updateFilter sets it again for each new query.
     */
    private boolean moreAvailable=true;
    private SelectionListener selListener;
    /**
     * When false, createSections puts all users in one untitled section.
     */
    private boolean useSections=true;
    private boolean multiSelect=false;
    /**
     * Holds user ids, not list positions, so the selection survives section rebuilds and searches.
     */
    private ArrayList<Integer> selected=new ArrayList<Integer>();
    /**
     * Run once after the next section build is in place, then cleared.
     */
    private Runnable runAfterInit=null;
    /**
     * Single fair permit used as a mutex around reads and writes of users across threads.
     */
    private Semaphore sectionsLock=new Semaphore(1, true);
    private boolean isMe;

    public FriendsView(Context context){
        super(context);
        init();
    }

    public FriendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FriendsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * beforeSetListAdapter runs after the footer is added but before setAdapter, so overriding
     * classes can prepare the list before the adapter is attached.
     */
    private void init() {
        footerView=new LoadMoreFooterView(getContext());
        setBackgroundColor(0xffffffff);
        list = new PinnedHeaderListView(getContext());
        // Added as a non-selectable row before the adapter is set; it stays hidden until a search
        // starts.
        list.addFooterView(footerView,null,false);
        footerView.setVisible(false);
        beforeSetListAdapter(list);
        list.setAdapter(adapter = new FriendsAdapter());
        list.setSelector(R.drawable.highlight);
        list.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0, getResources().getDimensionPixelOffset(R.dimen.list_side_padding), 0);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        list.setDivider(new ColorDrawable(0xffe5e5e5));
        list.setDividerHeight(Global.scale(1));
        list.setHeaderDividersEnabled(false);
        list.setOnRefreshListener(this);

        addView(list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flat position minus header rows is turned by the adapter into a section and
                // row pair, for example {2, 4} for the fifth user of the third section.
                int[] idx = adapter.resolveIndex(position - list.getHeaderViewsCount());
                int uid = sections.get(idx[0]).list.get(idx[1]).uid;
                if (multiSelect) {
                    if (selected.contains(uid))
                        selected.remove(new Integer(uid));
                    else
                        selected.add(uid);
                    if (selListener != null)
                        selListener.onItemSelected(null);
                    adapter.notifyDataSetChanged();
                } else {
                    if (selListener != null) {
                        // The first profile in any section with the clicked uid goes to the
                        // listener, and the return skips opening the profile screen.
                        for (Section s : sections) {
                            for (UserProfile u : s.list) {
                                if (u.uid == uid) {
                                    selListener.onItemSelected(u);
                                    return;
                                }
                            }
                        }
                    }
                    Bundle args = new Bundle();
                    args.putInt("id", uid);
                    // Without a listener, the click opens the profile screen with the uid under
                    // the id key.
                    Navigate.to("ProfileFragment", args, ((Activity) getContext()));
                }
            }
        });
        emptyView=EmptyView.create(getContext());
        emptyView.setOrientation(LinearLayout.VERTICAL);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setButtonText(R.string.find_friends);
        emptyView.setOnBtnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigate.to("SuggestionsFriendsFragment", new Bundle(), (Activity) getContext());
            }
        });
        addView(emptyView);
        list.setEmptyView(emptyView);
        // Photo URLs come from FriendsPhotosAdapter; reaching the last row is what triggers the
        // next search page.
        imgLoader = new ListImageLoaderWrapper(new FriendsPhotosAdapter(), list, new ListImageLoaderWrapper.Listener() {

            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onScrolledToLastItem() {
                loadMore();
            }

            @Override
            public void onScrollStarted() {
                // Any focused view loses focus and the soft keyboard closes as soon as scrolling
                // starts.
                Activity a=(Activity) getContext();
                if (a.getCurrentFocus() !=null){
                    InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    a.getCurrentFocus().clearFocus();
                }
            }
        });
        indexer = new SearchIndexer<UserProfile>();
    }

    /**
     * Pages global search results into the second section. Buffered results are shown first; a
     * request then asks from the current row count, 100 rows for the first page and 50 later.
     * Example: a first reply of 100 shows 50 and buffers 50; the next call shows those, making
     * 100, and asks for 50 from offset 100.
     */
    private void loadMore() {
        // Paging is off in multi-select mode, where the footer also stays hidden.
        if (multiSelect)
            return;
        if (searchQuery != null && currentSearchReq == null) {
            if (preloadedSearch.size() > 0) {
                sections.get(1).list.addAll(preloadedSearch);
                preloadedSearch.clear();
                updateList();
            } else if (sections.get(1).list.size() > 0)
                preloadOnReady = true;
            if (moreAvailable && !multiSelect) {
                currentSearchReq = new UsersSearch(searchQuery, sections.get(1).list.size(), sections.get(1).list.size() == 0 ? 100 : 50).setCallback(new UsersSearch.Callback() {
                    @Override
                    public void success(ArrayList<UserProfile> result, int total) {
                        try {
                            // Show the first 50 results, keep the rest for the next page
                            if (result.size() <= 50) {
                                // With preloadOnReady clear, a page of 50 or fewer goes entirely
                                // to the buffer and appears only at the next loadMore call.
                                if (preloadOnReady)
                                    sections.get(1).list.addAll(result);
                                else
                                    preloadedSearch.addAll(result);
                            } else {
                                sections.get(1).list.addAll(result.subList(0, 50));
                                preloadedSearch.addAll(result.subList(50, result.size()));
                            }
                            updateList();
                            currentSearchReq = null;
                            if (preloadOnReady) {
                                preloadOnReady = false;
                                // Runs again now that currentSearchReq is cleared, so any buffered
                                // rows are shown and, while paging continues, the following page
                                // is requested.
                                loadMore();
                            }
                            // An empty page ends paging; the footer is changed through post().
                            moreAvailable = result.size() > 0;
                            post(new Runnable() {
                                public void run() {
                                    footerView.setVisible(moreAvailable);
                                }
                            });
                        } catch (Exception x) {
                        }
                    }

                    @Override
                    public void fail(int ecode, String emsg) {
                        // Clearing the request lets the next scroll to the end retry from the same
                        // offset, since the row count is unchanged.
                        currentSearchReq = null;
                    }
                }).exec(this);
            }
        }
    }

    /**
     * Hook with an empty body here, run before the adapter is attached.
     */
    protected void beforeSetListAdapter(RefreshableListView list2) {
    }

    /**
     * Rebuilds sections from users according to the friendsOrderNew preference. Unless sections
     * are off or the preference is hints, a copy is sorted and grouped by first letter and the
     * result swapped in on the UI thread; otherwise users becomes one untitled section at once. In
     * both paths runAfterInit runs once the new sections are in place.
     */
    public void createSections(){
        final String pref = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("friendsOrderNew", "firstname");
        // Sorted by name in the configured order, without touching the profiles' fields
        Comparator<UserProfile> uComp = new Comparator<UserProfile>() {
            public int compare(UserProfile u1, UserProfile u2) {
                return ("firstname".equals(pref) ? u1.firstName+" "+u1.lastName : u1.lastName+" "+u1.firstName).compareToIgnoreCase("firstname".equals(pref) ? u2.firstName+" "+u2.lastName : u2.lastName+" "+u2.firstName);
            }
        };
        if (useSections && !"hints".equals(pref)) {
            if(Build.VERSION.SDK_INT>=11)
                list.setFastScrollEnabled(true);
            final ArrayList<UserProfile> users = new ArrayList<UserProfile>();
            users.addAll(this.users);
            // Dragging stays off until the new sections have been swapped in on the UI thread.
            list.setDraggingEnabled(false);
            Runnable r = new Runnable() {
                public void run() {
                    try{
                        sectionsLock.acquire();
                    }catch(Exception x){}
                    Section lastSection = null;
                    Log.d("vk", Thread.currentThread().getName() + " Create sections thread start, users size=" + users.size());
                    boolean fnOrder = pref.equals("firstname");
                    int startPos = 0;
                    char ch = 0;
                    ArrayList<Section> _sections = new ArrayList<Section>();
                    // The first five users in their incoming order, taken before sorting, form a
                    // starred section on top.
                    if (showHints) {
                        lastSection = new Section();
                        lastSection.title = getResources().getString(R.string.important_friends);
                        lastSection.list = new ArrayList<UserProfile>();
                        lastSection.list.addAll(users.subList(0, Math.min(users.size(), 5)));
                        lastSection.shortTitle = "\u2605";
                        _sections.add(lastSection);
                    }
                    Collections.sort(users, uComp);

                    for (UserProfile u : users) {
                        try {
                            // A new section opens each time the leading character of the sorting
                            // name changes; an empty or null name throws here, and that user is
                            // logged and left out.
                            if ((fnOrder ? u.firstName : u.lastName).charAt(0) != ch) {
                                ch = (fnOrder ? u.firstName : u.lastName).charAt(0);
                                // startPos adds each earlier section's rows plus its header row.
                                // Example: with five starred users section A starts at 6, and if A
                                // holds 3 users, B starts at 10.
                                startPos += lastSection != null ? (lastSection.list.size() + 1) : 0;
                                lastSection = new Section();
                                // Title is the leading character upper-cased, so a name starting
                                // with m files under M.
                                lastSection.title = new StringBuilder().append(ch).toString().toUpperCase();
                                lastSection.list = new ArrayList<UserProfile>();
                                lastSection.startPos = startPos;
                                _sections.add(lastSection);
                            }
                            lastSection.list.add(u);
                        } catch (Exception x) {
                            Log.w("vk", x);
                        }
                    }
                    Log.d("vk", Thread.currentThread().getName() + " Create sections done, " + _sections.size());
                    sectionsLock.release();
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            // The adapter's sections change only on the UI thread
                            sections.clear();
                            sections.addAll(_sections);
                            updateList();
                            list.setDraggingEnabled(true);
                            if (runAfterInit != null) {
                                runAfterInit.run();
                                runAfterInit = null;
                            }
                        }
                    });
                }
            };
            Log.i("vk", "Sections size=" + sections.size());
            // The first build runs on a new thread; later builds run on the calling thread, and
            // their result is still posted to the UI thread.
            if (sections.size() == 0)
                new Thread(r).start();
            else
                r.run();
        } else {
            list.setFastScrollEnabled(false);
            Section s;
            sections.clear();
            sections.add(s = new Section());
            // The section holds the users list itself rather than a copy, so later changes to
            // users show in it.
            s.list = users;

            updateList();
            if (runAfterInit != null) {
                runAfterInit.run();
                runAfterInit = null;
            }
        }
    }

    /**
     * One group of rows; startPos is its flat position for fast scroll, and toString gives the
     * fast-scroll label, the short title when one is set.
     */
    private class Section {
        public String title;
        public int startPos;
        public ArrayList<UserProfile> list;
        public String shortTitle=null;

        @Override
        public String toString() {
            return shortTitle==null ? title : shortTitle;
        }
    }

    /**
     * Serves rows and headers from sections and implements SectionIndexer, so fast scroll jumps to
     * each section's startPos.
     */
    private class FriendsAdapter extends MultiSectionAdapter implements SectionIndexer{

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getItemCount(int section) {
            return sections.get(section).list.size();
        }

        @Override
        public View getView(int section, int row, View convertView) {
            View v = convertView;
            if (v == null)
                v = inflate(getContext(), multiSelect ? R.layout.friend_list_item_multiselect : R.layout.friend_list_item, null);
            UserProfile user = sections.get(section).list.get(row);
            ((TextView) v.findViewById(R.id.flist_item_text)).setText(user.fullName);
            // Any online value above zero shows the badge; 1 picks the plain icon and any other
            // positive value the mobile one.
            v.findViewById(R.id.flist_item_online).setVisibility(user.online>0 ? VISIBLE: GONE);
            ((ImageView) v.findViewById(R.id.flist_item_online)).setImageResource(user.online == 1 ? R.drawable.ic_online : R.drawable.ic_online_mobile);
            // Photos the loader already has are set at once; others show a placeholder until
            // imageLoaded fills them.
            if(imgLoader.isAlreadyLoaded(user.photo))
                ((ImageView)v.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(user.photo));
            else
                ((ImageView)v.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.user_placeholder);
            if(multiSelect)
                ((ImageView)v.findViewById(R.id.flist_item_check)).setImageResource(selected.contains(user.uid) ? R.drawable.checkbox_on : R.drawable.checkbox_off);
            return v;
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            // Untitled and empty sections draw no header, such as the global results section
            // before its first page.
            return sections.get(section).title != null && sections.get(section).list.size()>0;
        }

        @Override
        public String getSectionTitle(int section) {
            return sections.get(section).title;
        }

        @Override
        public int getPositionForSection(int section) {
            // Section indexes past the end map to the top of the list.
            if (section >= sections.size())
                return 0;
            return sections.get(section).startPos;
        }

        @Override
        public Object[] getSections() {
            // Section objects are returned, so fast scroll labels them through Section.toString.
            Section[] ss = new Section[sections.size()];
            int i = 0;
            for (Section s : sections)
                ss[i++] = s;
            return ss;
        }
    }

    /**
     * Gives the image loader one photo URL per user row and pushes finished bitmaps into rows that
     * are on screen.
     */
    private class FriendsPhotosAdapter extends MultiSectionImageLoaderAdapter{

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getItemCount(int section) {
            return sections.get(section).list.size();
        }

        @Override
        public int getImageCountForItem(int section, int row) {
            return 1;
        }

        @Override
        public String getImageURL(int section, int row, int num) {
            String photo = null;
            try{
                // A section or row index that is out of range yields a null URL instead of an
                // exception.
                photo = sections.get(section).list.get(row).photo;
            }catch(Exception x){}
            return photo;
        }

        @Override
        public void imageLoaded(int section, int row, final Bitmap bmp) {
            final int position=section+list.getHeaderViewsCount();
            // Positions outside the visible range are skipped; getView can take their bitmap from
            // imgLoader when they are shown again.
            if(position<list.getFirstVisiblePosition() || position>list.getLastVisiblePosition())
                return;
            final View v=list.getChildAt(position-list.getFirstVisiblePosition());
            ((Activity)getContext()).runOnUiThread(new Runnable() { public void run(){
                if(v!=null){
                    View vv=v.findViewById(R.id.flist_item_photo);
                    if(vv!=null)
                        ((ImageView)vv).setImageBitmap(bmp);
                }
            }});
        }

        @Override
        public boolean isSectionHeaderVisible(int section) {
            return sections.get(section).title != null && sections.get(section).list.size()>0;
        }
    }

    @Override
    public String getLastUpdatedTime() {
        return null;
    }

    @Override
    public void onRefresh() {
        if(refreshListener!=null)
            refreshListener.onRefresh();
        else
            Friends.reload(true);
    }

    public interface RefreshListener{
        public void onRefresh();
    }

    /**
     * The host must forward its resume and pause so image loading is switched on and off with its
     * lifecycle.
     */
    public void onResume() {
        imgLoader.activate();
    }
    public void onPause() {
        imgLoader.deactivate();
    }

    @Override
    public void onScrolled(float top) {
    }

    /**
     * Only one runnable is kept; a second call before the sections are built replaces the first.
     */
    public void runAfterInit(Runnable r){
        runAfterInit=r;
    }
    /**
     * Replaces the friend list under sectionsLock, ends any pull-to-refresh, rebuilds the search
     * index, then rebuilds either the online filter or the sections. The empty-view text depends
     * on the online filter and isMe, and only isMe shows the find-friends button.
     */
    public void setData(ArrayList<UserProfile> users, boolean showHints, boolean isMe){
        Log.i("vk", "Set data from thread "+Thread.currentThread().getName()+", count="+users.size());
        this.isMe=isMe;
        try{
            sectionsLock.acquire();
        }catch(Exception x){}
        this.users.clear();
        this.users.addAll(users);
        if (list.isRefreshing())
            list.refreshDone();
        sectionsLock.release();
        // The index is bound to this.users, the list just refilled, not to the caller's list.
        indexer.bind(this.users);
        indexer.build();
        this.showHints=showHints;
        if(showOnline){
            updateOnline();
        }else{
            createSections();
        }
        updateList();
        emptyView.setText(showOnline ? R.string.no_online_friends : (isMe ? R.string.no_friends_me : R.string.no_friends));
        emptyView.setButtonVisible(isMe);
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Can be called from worker threads because the work is posted to the UI thread; images are
     * refreshed 100 ms later, once the requested layout has had time to run.
     */
    public void updateList(){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(!showOnline)
                    Log.i("vk", "updateList: sections="+sections.size());
                adapter.notifyDataSetChanged();
                list.requestLayout();
                postDelayed(new Runnable() { public void run(){
                    imgLoader.updateImages();
                }}, 100);
            }
        });
    }

    /**
     * An empty or null query restores the normal sections; any other query shows local matches
     * from the index plus an empty global section. In both cases an in-flight global request is
     * cancelled and the paging state reset, so paging starts fresh for the new query.
     */
    public void updateFilter(String query) {
        if (currentSearchReq != null) {
            currentSearchReq.cancel();
            currentSearchReq = null;
        }
        preloadedSearch.clear();
        moreAvailable = true;
        preloadOnReady = false;
        if (query == null || query.length() == 0) {
            searchQuery = null;
            footerView.setVisible(false);

            createSections();
            updateList();
            list.setSelection(0);
            emptyView.setText(isMe ? R.string.no_friends_me : R.string.no_friends);
            emptyView.setButtonVisible(isMe);
            list.setDraggingEnabled(true);
        } else {
            list.setDraggingEnabled(false);
            emptyView.setText(R.string.nothing_found);
            emptyView.setButtonVisible(false);
            if (!multiSelect)
                footerView.setVisible(true);
            searchQuery = query;
            list.setFastScrollEnabled(false);
            sections.clear();
            Section s = new Section();
            sections.add(s);
            s.title = getResources().getString(R.string.search_results);
            List<UserProfile> users = indexer.search(query);
            s.list = new ArrayList<UserProfile>();
            s.list.addAll(users);
            // Second section is filled by the global search in loadMore()
            s = new Section();
            s.title = getResources().getString(R.string.search_global);
            s.list = new ArrayList<UserProfile>();
            sections.add(s);
            updateList();
            list.setSelection(0);
        }
    }

    /**
     * Turning the filter on filters users on a worker thread and disables fast scroll; turning it
     * off rebuilds the full sections.
     */
    public void setShowOnline(boolean show){
        showOnline=show;
        if (show) {
            updateOnline();
            list.setFastScrollEnabled(false);
        } else
            createSections();
    }

    /**
     * Does nothing unless the online filter is on. A worker copies users whose online value is
     * above zero into one untitled section under sectionsLock, then replaces sections with it on
     * the UI thread.
     */
    public void updateOnline(){
        if(showOnline){
            new Thread(new Runnable() { public void run(){
                try{
                    sectionsLock.acquire();
                }catch(Exception x){}
                final Section s = new Section();
                s.list = new ArrayList<UserProfile>();
                        for (UserProfile u : users)
                            if (u!=null && u.online>0)
                                s.list.add(u);
                        sectionsLock.release();
                        ((Activity) getContext()).runOnUiThread(new Runnable() { public void run() {
                            sections.clear();
                            sections.add(s);
                            updateList();
                        }});
            }}).start();
        }
    }

    /**
     * There is no call that turns this off; rows already inflated keep the layout they were
     * created with when reused.
     */
    public void setMultiSelection(){
        multiSelect=true;
    }

    /**
     * Replaces the selection with these users' ids and tells the listener, through null, that the
     * selection changed.
     */
    public void setSelectedUsers(ArrayList<UserProfile> users){
        selected.clear();
        for (UserProfile u:users)
            selected.add(u.uid);
        updateList();
        if (selListener!=null)
            selListener.onItemSelected(null);
    }

    /**
     * Maps each selected id back to its profile in users, in selection order; ids with no profile
     * in the current list are left out.
     */
    public ArrayList<UserProfile> getSelectedUsers(){
        ArrayList<UserProfile> users=new ArrayList<UserProfile>();
        for (int i:selected)
            for (UserProfile u:this.users)
                if (u.uid==i){
                    users.add(u);
                    break;
                }
        return users;
    }

    public interface SelectionListener{
        public void onItemSelected(UserProfile user);
    }

    public void setSelectionListener(SelectionListener listener){
        selListener=listener;
    }

    /**
     * Applied at once by rebuilding the sections.
     */
    public void setUserSections(boolean use){
        useSections=use;
        createSections();
    }

    /**
     * Updates the first profile with this uid in place; sections hold the same profile objects, so
     * a redraw is enough unless the online filter must be recomputed.
     */
    public void setUserOnline(int uid, int online){
        for (UserProfile u:users){
            if(u.uid==uid){
                u.online=online;
                if(showOnline)
                    updateOnline();
                else
                    updateList();
                break;
            }
        }
    }
}
