/*
 * Shows a scrolling feed of posts inside a frame layout that also holds an empty-state view, a
 * central progress spinner, an error view and a sliding "new posts" banner. loadData picks one of
 * four sources: favourites, a search, the main feed for listID, or the comments feed. It fetches
 * pages of up to 20 entries, sends the first 10 to onDataLoaded and keeps the rest in
 * preloadedNews for the next scroll to the bottom. buildItems flattens each NewsEntry into several
 * PostDisplayItem rows held in items, and both NewsAdapter and NewsPhotosAdapter read that list by
 * position. preloadNew fetches the newest page into newNews, and showNew either prepends it or
 * swaps the feed for it.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvitix.android.api.FaveGetPosts;
import com.syvitix.android.api.NewsfeedAddBan;
import com.syvitix.android.api.NewsfeedGet;
import com.syvitix.android.api.NewsfeedGetComments;
import com.syvitix.android.api.NewsfeedSearch;
import com.syvitix.android.api.WallDelete;
import com.syvitix.android.api.WallEdit;
import com.syvitix.android.cache.NewsfeedCache;
import com.syvitix.android.cache.NewsfeedCommentsCache;
import com.syvitix.android.cache.UserWallCache;
import com.syvitix.android.data.Posts;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.OverlayTextView;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.posts.AttachContainerPostDisplayItem;
import com.syvitix.android.ui.posts.AudioPostDisplayItem;
import com.syvitix.android.ui.posts.CommentPostDisplayItem;
import com.syvitix.android.ui.posts.CommonAttachmentPostDisplayItem;
import com.syvitix.android.ui.posts.FooterPostDisplayItem;
import com.syvitix.android.ui.posts.HeaderPostDisplayItem;
import com.syvitix.android.ui.posts.PostDisplayItem;
import com.syvitix.android.ui.posts.PostHighlightDrawable;
import com.syvitix.android.ui.posts.RepostPostDisplayItem;
import com.syvitix.android.ui.posts.SignaturePostDisplayItem;
import com.syvitix.android.ui.posts.TextPostDisplayItem;
import com.syvitix.android.ui.posts.ThumbsBlockPostDisplayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class NewsView extends FrameLayout implements RefreshableListView.OnRefreshListener {
	/**
	 * Entries currently shown, in list order. The rows in items are built from these entries, so
	 * any change here has to be matched in items and followed by updateList.
	 */
	protected Vector<NewsEntry> news=new Vector<NewsEntry>();
	/**
	 * Entries fetched ahead but not yet shown. The scroll listener hands them to onDataLoaded
	 * before it asks for the next batch, and a refresh with more than 10 results clears it first.
	 */
	protected Vector<NewsEntry> preloadedNews=new Vector<NewsEntry>();
	/**
	 * Newest entries found by preloadNew that come before the shown feed. Its size decides whether
	 * updateNewPostsBtn shows or hides the banner.
	 */
	protected Vector<NewsEntry> newNews=new Vector<NewsEntry>();
	/**
	 * Display rows for all shown entries: header, text, attachment groups, footer and last comment
	 * of each. A list position maps to an index here after the header view count and
	 * getPostsOffset are subtracted.
	 */
	private ArrayList<PostDisplayItem> items=new ArrayList<PostDisplayItem>();
	RefreshableListView list;
	/**
	 * dataLoading stops a second loadData while one is running. onDataLoaded sets moreAvailable
	 * when the last batch was not empty, and the scroll listener needs it before it loads more.
	 */
	protected boolean dataLoading=false, moreAvailable=false;
	/**
	 * currentReq is the page request that onDetachedFromWindow and setList cancel. newNewsReq is
	 * the separate request made by preloadNew.
	 */
	APIRequest currentReq, newNewsReq;
	private boolean faveMode, displayComments=false, isSearchView;
	protected EmptyView emptyView;

	/**
	 * offset and commentsFrom together form the paging cursor sent with the next request.
	 * lastUpdateTime is in Unix seconds, and zero means nothing has loaded yet, which lets the
	 * next first load read a cache.
	 */
	protected int offset, lastUpdateTime=0;
	protected String commentsFrom="0";
	/**
	 * prependNewEntries makes onDataLoaded insert unseen entries at the top instead of replacing
	 * or appending. refreshingOnStart marks a refresh started through refresh(). preloading marks
	 * a background fetch of 10 entries, and preloadOnReady queues one more preload for when the
	 * current load finishes.
	 */
	protected boolean prependNewEntries=false, refreshingOnStart=false, preloading=false, preloadOnReady=false;
	/**
	 * newFrom and newOffset hold the cursor returned by preloadNew. showNew adopts them only when
	 * it replaces the whole feed.
	 */
	private String newFrom, searchQuery=null;
	boolean photosMode=false;
	protected FrameLayout footerView;
	protected ProgressBar bigProgress;
	protected ErrorView errorView;
	private int itemLayout=R.layout.news_item;
	protected ListImageLoaderWrapper imgLoader;
	/**
	 * Sent with every main-feed request. setList picks the empty-view text and button from it: 0,
	 * -1, -2 and -3 each have their own, and other values share a generic text.
	 */
	int listID=0;
	private int newOffset;
	/**
	 * Set by preloadNew when the fresh page shares no entry with news. showNew then replaces the
	 * feed instead of prepending to it.
	 */
	private boolean clearForNew=false;
	private Runnable onPauseRunnable;
	private OverlayTextView newPostsBtn;
	/**
	 * Pressed-state drawable of the list selector. The touch listener sets extendTop and
	 * extendBottom on each touch-down so the highlight covers the whole post and not only the
	 * touched row.
	 */
	private PostHighlightDrawable highlight;

	/**
	 * Static, so the warm-up of attachment views in init runs once per process and not once for
	 * each NewsView.
	 */
	private static boolean viewsPrecreated=false;

	public NewsView(Context context, int itemLayout){
		super(context);
		this.itemLayout=itemLayout;
		init();
	}

	/**
	 * With skipInit true no child views are built, and list, emptyView and the rest stay null
	 * until init runs, for example through initFave, initWithSearch or initPhotos.
	 */
	public NewsView(Context context, boolean skipInit){
		super(context);
		if(!skipInit)
			init();
	}

	public NewsView(Context context){
		super(context);
		init();
	}

	public NewsView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	public NewsView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	/**
	 * Builds the view tree in child order: list, empty view, big spinner, error view and banner,
	 * so each later child draws above the list. It also reads the saved main-feed cursor.
	 * addHeaderViews runs before the adapter is installed, so a subclass can add header views or
	 * install its own adapter there.
	 */
	protected void init(){
		// One second after creation, creates a fixed number of attachment views of each type and
		// returns them all to the reuse pool, for example 20 photo views and 5 signature views, so
		// later scrolling can take them from the pool.
		postDelayed(new Runnable(){
			@Override
			public void run(){
				if(!viewsPrecreated){
					String types[]={"photo", "common", "audio", "video", "signature", "album", "doc_thumb"};
					int totalCount[]={20, 20, 20, 15, 5, 5, 5};
					for(int i=0;i<types.length;i++){
						ArrayList<View> views=new ArrayList<View>();
						for(int j=0;j<totalCount[i];j++)
							views.add(Attachment.getReusableView(getContext(), types[i]));
						for(View v:views){
							Attachment.reuseView(v, types[i]);
						}
					}
					viewsPrecreated=true;
				}
			}
		}, 1000L);
		setBackgroundColor(getResources().getColor(R.color.cards_bg));

		footerView=new FrameLayout(getContext());
		ProgressBar pgb=new ProgressBar(getContext());
		// The footer spinner is 30 units square, scaled through Global.scale, with 7 units of
		// padding above and below. It is shown only while moreAvailable is true.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pgb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pgb);
		pgb.setVisibility(View.GONE);

		// After a finger lift the list keeps redrawing itself for 400 ms, so the selector's 300 ms
		// exit fade (API 14 and up) is drawn to its end.
		list=new RefreshableListView(getContext()){
			long upTime=0L;
			@Override
			public void dispatchDraw(Canvas canvas){
				super.dispatchDraw(canvas);
				if(System.currentTimeMillis()-upTime<400L)
					invalidate();
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev){
				if(ev.getAction()==MotionEvent.ACTION_UP){
					upTime=System.currentTimeMillis();
					invalidate();
				}
				return super.onTouchEvent(ev);
			}
		};
		// Added before setAdapter, which older platform versions require for footer views. Because
		// of the footer, getAdapter returns a HeaderViewListAdapter wrapper, which updateList
		// unwraps.
		list.addFooterView(footerView);
		addHeaderViews();
		// The default NewsAdapter is installed only if addHeaderViews in a subclass has not
		// already set an adapter.
		if(list.getAdapter()==null)
			list.setAdapter(createAdapter());
		list.setDivider(null);
		list.setDividerHeight(0);
		list.setHeaderDividersEnabled(false);
		// On SDK 10 and below the list draws its background through the cache colour hint, so the
		// hint and the background both get the card colour.
		if(Build.VERSION.SDK_INT<=10){
			list.setCacheColorHint(getResources().getColor(R.color.cards_bg));
			list.setBackgroundColor(getResources().getColor(R.color.cards_bg));
		}
		list.setTopColor(getResources().getColor(R.color.cards_bg));
		list.setPadding(0, 0, 0, 0);

		list.setVerticalFadingEdgeEnabled(false);
		list.setOnRefreshListener(this);
		StateListDrawable sld=new StateListDrawable();
		// Only the pressed state uses the post highlight. Every other state draws a fully
		// transparent colour.
		sld.addState(new int[]{android.R.attr.state_pressed}, highlight=new PostHighlightDrawable());
		sld.addState(StateSet.WILD_CARD, new ColorDrawable(0));
		if(Build.VERSION.SDK_INT>=14)
			sld.setExitFadeDuration(300);
		list.setSelector(sld);
		list.setDrawSelectorOnTop(true);
		list.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				try{
					// Only touch-down is looked at, and the listener returns false in every case,
					// so the list still receives the event for scrolling, clicks and the selector.
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						int pos=list.pointToPosition((int)event.getX(), (int)event.getY());
						// Touches on rows above the posts (header views plus getPostsOffset) leave
						// the highlight extents as they were.
						if(pos>=getPostsOffset()+list.getHeaderViewsCount()){
							PostDisplayItem item=items.get(pos-getPostsOffset()-list.getHeaderViewsCount());
							View view=list.getChildAt(pos-list.getFirstVisiblePosition());
							// Starts from the touched row's bounds and widens them over every
							// visible row of the same post. For example, touching a footer row
							// whose header row's top lies 200 px higher gives extendTop 200.
							int minTop=view.getTop();
							int maxBottom=view.getTop()+view.getHeight();
							int top=minTop;
							int bottom=maxBottom;
							int i=0;
							// Extend the pressed highlight over all visible rows of the same post
							for(PostDisplayItem _item:items){
								if(_item.postID==item.postID && _item.postOwnerID==item.postOwnerID){
									int vpos=i+getPostsOffset()+list.getHeaderViewsCount();
									if(vpos>=list.getFirstVisiblePosition() && vpos<=list.getLastVisiblePosition()){
										View child=list.getChildAt(vpos-list.getFirstVisiblePosition());
										minTop=Math.min(minTop, child.getTop());
										maxBottom=Math.max(maxBottom, child.getTop()+child.getHeight());
									}
								}
								i++;
							}
							// Stored as distances beyond the touched row, because the selector is
							// drawn over that row's own bounds.
							highlight.extendBottom=maxBottom-bottom;
							highlight.extendTop=top-minTop;
						}
						return false;
					}
				}catch(Exception x){};
				return false;
			}
		});
		
		addView(list);
		imgLoader=new ListImageLoaderWrapper(createImageLoaderAdapter(), list, new ListImageLoaderWrapper.Listener(){
			@Override
			public void onScrollStarted(){

			}

			@Override
			public void onScrollStopped(){
			}
			
			@Override
			public void onScrolledToLastItem(){
				// Runs when the last row becomes visible, and acts only if no load is running or
				// the running one is a preload, and moreAvailable is set. A running preload is
				// turned into the visible load with a follow-up queued. Otherwise buffered entries
				// are shown at once and a 10-entry preload starts, or a full page is loaded if
				// nothing is buffered.
				if(!dataLoading || preloading){
					if(moreAvailable){
						// Clearing preloading makes the running request's result go to the screen
						// instead of the buffer, and preloadOnReady starts the next preload after
						// it.
						if(preloading){
							preloading=false;
							preloadOnReady=true;
						}else{
							if(preloadedNews.size()>0){
								// onDataLoaded reads the buffer before it is cleared, and it also
								// resets dataLoading, which the loadData call below needs in order
								// to start.
								onDataLoaded(preloadedNews, false);
								preloadedNews.clear();
								preloading=true;
								loadData(false);
							}else{
								loadData(false);
							}
						}
					}
				}
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
				try{
					// Maps the clicked list position back to a row, then finds the entry with that
					// row's owner ID and post ID. Any exception, such as a stale position, makes
					// the click do nothing.
					PostDisplayItem item=items.get(pos-list.getHeaderViewsCount()-getPostsOffset());
					NewsEntry e=null;
					for(NewsEntry _e:news){
						if(_e.ownerID==item.postOwnerID && _e.postID==item.postID){
							e=_e;
							break;
						}
					}
					if(e==null)
						return;
					// Entries of type 6 or 7 open nothing. Type 4 opens a board topic screen, and
					// every other type opens the post screen with the entry passed as a
					// Parcelable.
					if(e.type==6 || e.type==7)
						return;
					if(e.type==4){
						Bundle args=new Bundle();
						args.putCharSequence("title", e.text);
						// The group ID is the negated owner ID.
						args.putInt("gid", -e.ownerID);
						args.putInt("tid", e.postID);
						// Opens at the start of the last 20-comment page: 45 comments give 45 - 45
						// % 20 = 40.
						args.putInt("offset", e.numComments-e.numComments%20);
						Navigate.to("BoardTopicViewFragment", args, (Activity)getContext());
					}else{
						Bundle args=new Bundle();
						args.putParcelable("entry", e);
						Navigate.to("PostViewFragment", args, (Activity)getContext());
					}
				}catch(Exception x){
				}
			}
		});
		// NewsItemView rows have resetAttachments called when the list moves them to its scrap
		// heap, before they are handed out again.
		list.setRecyclerListener(new AbsListView.RecyclerListener(){
			@Override
			public void onMovedToScrapHeap(View view){
				if(view instanceof NewsItemView){
					((NewsItemView)view).resetAttachments();
				}
			}
		});
		
		emptyView=EmptyView.create(getContext());
		emptyView.setText(R.string.no_news_all);
		emptyView.setOnBtnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				onEmptyBtnClick();
			}
		});
		emptyView.setVisibility(View.GONE);
		emptyView.setButtonVisible(true);
		emptyView.setButtonText(R.string.find_friends);
		addView(emptyView);

		bigProgress=new ProgressBar(getContext());
		FrameLayout.LayoutParams blp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		blp.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(blp);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);
		// Restores the main-feed cursor saved after an earlier first-page load or showNew.
		// setCommentsMode replaces it with the comments cursor.
		commentsFrom=getContext().getSharedPreferences("news", 0).getString("feed_from", "0");
		offset=getContext().getSharedPreferences("news", 0).getInt("feed_offset", 0);

		errorView=(ErrorView)inflate(getContext(), R.layout.error, null);
		// Retry hides the error view, shows the spinner again and runs a refresh load.
		errorView.setOnRetryListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				errorView.setVisibility(GONE);
				bigProgress.setVisibility(VISIBLE);
				loadData(true);
			}
		});
		errorView.setVisibility(View.GONE);
		addView(errorView);
		
		newPostsBtn=new OverlayTextView(getContext());
		// This text is never visible: the banner starts invisible, and updateNewPostsBtn sets real
		// text whenever newNews is non-empty, which is the only case in which it shows the banner.
		newPostsBtn.setText("qweqwe");
		newPostsBtn.setTextColor(0xff3f9fe0);
		newPostsBtn.setTextSize(16);
		newPostsBtn.setBackgroundResource(R.drawable.bg_panel_new_posts);
		newPostsBtn.setGravity(Gravity.CENTER);
		newPostsBtn.setVisibility(View.INVISIBLE);
		newPostsBtn.setOverlay(R.drawable.highlight);
		newPostsBtn.setPadOverlay(true);
		newPostsBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				showNew();
			}
		});
		// Added last and anchored to the top, so it draws above the list. While it is visible the
		// list carries a top margin of 39 units.
		addView(newPostsBtn, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	/**
	 * Hook for subclasses to add list header views. It runs before the adapter is set, and the
	 * header count it creates shifts all position arithmetic in this class.
	 */
	protected void addHeaderViews(){

	}

	protected ListAdapter createAdapter(){
		return new NewsAdapter();
	}

	protected ListImageLoaderAdapter createImageLoaderAdapter(){
		// Receives the header count at the time of creation, after addHeaderViews has run.
		return new NewsPhotosAdapter(list.getHeaderViewsCount());
	}

	/**
	 * Switches to the comments feed. It loads the comments cursor saved in preferences, clears
	 * lastUpdateTime so the next loadData may read the comments cache, and changes the empty-view
	 * text. The cursor read here is what the next request sends.
	 */
	public void setCommentsMode(boolean comments){
		displayComments=comments;
		commentsFrom=getContext().getSharedPreferences("news", 0).getString(comments ? "comments_from" : "feed_from", "0");
		offset=getContext().getSharedPreferences("news", 0).getInt(comments ? "comments_offset" : "feed_offset", 0);
		lastUpdateTime=0;
		itemLayout=R.layout.news_item_feedback;
		emptyView.setText(R.string.no_news_comments);
		emptyView.setButtonVisible(false);
	}

	/**
	 * Fetches the next batch, or with refresh true the first batch, from the source chosen by
	 * faveMode, then searchQuery, then displayComments. When a request succeeds, its entries are
	 * shown through onDataLoaded or put in preloadedNews. When it fails, the loading flags are
	 * reset and onError is called. Pages of more than 10 entries are split: the first 10 are shown
	 * and the rest are buffered.
	 */
	public void loadData(final boolean refresh){
		// Only one load runs at a time. The scroll listener calls this freely and relies on the
		// check to avoid duplicate pages.
		if(dataLoading)
			return;
		Log.d("vk", "Load data!");
		dataLoading=true;
		// The footer spinner shows only when more pages are expected, so the very first load shows
		// the big spinner alone.
		footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		if(faveMode){
			if(refresh)
				offset=0;
			// Favourites page by plain offset. A preload asks for 10 entries and a normal load for
			// 20, and offset grows by the count requested, not by the number returned.
			final int _offset=offset, _count=preloading ? 10 : 20;
			currentReq=new FaveGetPosts(_offset, _count).setCallback(new FaveGetPosts.Callback(){
				public void success(final ArrayList<NewsEntry> _news, final int total){
							currentReq=null;
							offset+=_count;
							// Up to 10 results go on screen directly, unless this is a preload,
							// which only fills the buffer. With more, for example 20, entries 0 to
							// 9 are shown and 10 to 19 are buffered, whether or not this was a
							// preload.
							if(_news.size()<=10){
								if(preloading){
									for(int i=0;i<_news.size();i++)
										preloadedNews.add(_news.get(i));
								}else
									onDataLoaded(_news, refresh);
							}else{
								onDataLoaded(_news.subList(0, 10), refresh);
								// On refresh the old buffer is dropped before the new tail is
								// added.
								if(refresh)
									preloadedNews.clear();
								for(int i=10;i<_news.size();i++)
									preloadedNews.add(_news.get(i));
							}
							dataLoading=false;
							preloading=false;
							// A scroll to the bottom that arrived during a preload asked for one
							// more batch. It starts here, now that dataLoading is clear.
							if(preloadOnReady){
								preloadOnReady=false;
								preloading=true;
								loadData(false);
							}
				}
				
				// Resets every loading flag so the next scroll or refresh can try again, then lets
				// onError choose between the error view and a toast.
				public void fail(final int ecode, final String emsg){
							dataLoading=false;
							preloading=false;
							preloadOnReady=false;
							prependNewEntries=false;
							refreshingOnStart=false;
							if(refresh)
								list.refreshDone();
							onError(ecode, emsg);
							currentReq=null;
				}
				
			}).exec(this);
		}else if(searchQuery!=null){
			// A refresh restarts the search from an empty cursor. Search results are never cached.
			if(refresh){
				commentsFrom="0";
				offset=0;
			}
			list.setRefreshEnabled(true);
			list.setDraggingEnabled(true);
			int count=preloading ? 10 : 20;
			currentReq=new NewsfeedSearch(searchQuery, commentsFrom, offset, count).setCallback(new NewsfeedSearch.Callback(){
				@Override
				public void success(final ArrayList<NewsEntry> _news, final String from, final int o){
							currentReq=null;
							// The returned cursor and offset are adopted together, and only when
							// the cursor is not "0". Otherwise the previous values stay in place
							// for the next request.
							if(!"0".equals(from)){
								commentsFrom=from;
								offset=o;
							}
							if(_news.size()<=10){
								if(preloading){
									for(int i=0;i<_news.size();i++)
										preloadedNews.add(_news.get(i));
								}else
									onDataLoaded(_news, refresh);
							}else{
								onDataLoaded(_news.subList(0, 10), refresh);
								if(refresh)
									preloadedNews.clear();
								for(int i=10;i<_news.size();i++)
									preloadedNews.add(_news.get(i));
							}
							dataLoading=false;
							preloading=false;
							if(preloadOnReady){
								preloadOnReady=false;
								preloading=true;
								loadData(false);
							}
				}

				@Override
				public void fail(final int ecode, final String emsg){
							dataLoading=false;
							preloading=false;
							preloadOnReady=false;
							prependNewEntries=false;
							refreshingOnStart=false;
							if(refresh)
								list.refreshDone();
							onError(ecode, emsg);
							currentReq=null;
				}
			}).exec(this);
		}else if(!displayComments){
			// A refresh cancels any pending new-posts check, since preloadNew compares its result
			// against the feed that this refresh replaces.
			if(refresh && newNewsReq!=null){
				newNewsReq.cancel();
				newNewsReq=null;
			}
			// The main feed runs through APIController.runInApi. The cache reads and the execSync
			// request happen there, and the UI changes below are posted back with runOnUiThread.
			APIController.runInApi(new Runnable(){
				@Override
				public void run(){
					// Posts.feed is the in-memory copy that beforeDestroy saves. It is preferred
					// over the disk cache because it also restores the scroll position, the buffer
					// and the cursor.
					if(lastUpdateTime<=0 && !refresh && !photosMode && (news.size()!=0 || NewsfeedCache.hasEntries(getContext()))){ // Если загрузка с нуля, берем ленту из кеша
						if(Posts.feed.size()>0){
							((Activity)getContext()).runOnUiThread(new Runnable(){
								@Override
								public void run(){
									onDataLoaded(Posts.feed, refresh);
									preloadedNews.addAll(Posts.preloadedFeed);
									// Restores the row and pixel offset saved by beforeDestroy.
									list.setSelectionFromTop(Posts.feedItem, Posts.feedItemOffset);
									commentsFrom=Posts.feedFrom;
									offset=Posts.feedOffset;
								}
							});
						}else{
							// Only the first 10 cached entries are shown, and the rest go into the
							// buffer. The cursor read from preferences in init or setCommentsMode
							// continues from the end of this cached page.
							final ArrayList<NewsEntry> cached=NewsfeedCache.get(getContext());
							((Activity)getContext()).runOnUiThread(new Runnable(){
								public void run(){
									if(cached.size()<=10){
										onDataLoaded(cached, refresh);
									}else{
										onDataLoaded(cached.subList(0, 10), refresh);
										for(int i=10;i<cached.size();i++)
											preloadedNews.add(cached.get(i));
									}
									// Replaces the time stamped by onDataLoaded with the cache's
									// own time. Since the value is now non-zero, the next loadData
									// goes to the network instead of reading the cache again.
									lastUpdateTime=NewsfeedCache.getUpdateTime(getContext());
								};
							});
							dataLoading=false;
						}
					}else{
						// A refresh starts from the top of the feed, with an empty cursor and
						// offset 0.
						if(refresh){
							commentsFrom="0";
							offset=0;
						}
						currentReq=new NewsfeedGet(commentsFrom, offset, preloading ? 10 : 20, photosMode, listID).setCallback(new NewsfeedGet.Callback(){
							@Override
							public void success(final ArrayList<NewsEntry> _news, final String _from, final int o){
								currentReq=null;

								// Only a refresh or the first load replaces the disk cache and the
								// saved cursor, so the cache holds the top of the feed and not a
								// later page. Photo mode never writes either of them.
								if((refresh || lastUpdateTime==0) && !photosMode){
									NewsfeedCache.replace(_news, getContext());
									getContext().getSharedPreferences("news", 0).edit().putString("feed_from", _from).putInt("feed_offset", o).commit();
								}

								((Activity)getContext()).runOnUiThread(new Runnable(){
									@Override
									public void run(){
										// Checked again on the UI thread, because preloadNew may
										// have started a new request while this one was running.
										if(refresh && newNewsReq!=null){
											newNewsReq.cancel();
											newNewsReq=null;
										}
										if(refresh){
											newNews.clear();
											updateNewPostsBtn();
										}

										if(!"0".equals(_from)){
											commentsFrom=_from;
											offset=o;
										}
										// Photo mode blanks the texts, so buildItems adds no text
										// row for these entries.
										if(photosMode){
											for(NewsEntry e:_news){
												e.text="";
												e.displayablePreviewText="";
											}
										}
										if(_news.size()<=10){
											if(preloading){
												for(int i=0;i<_news.size();i++)
													preloadedNews.add(_news.get(i));
												// onDataLoaded is skipped on this path, so the
												// loading flag has to be cleared here.
												dataLoading=false;
											}else
												onDataLoaded(_news, refresh);
										}else{
											onDataLoaded(_news.subList(0, 10), refresh);
											if(refresh)
												preloadedNews.clear();
											for(int i=10;i<_news.size();i++)
												preloadedNews.add(_news.get(i));
										}
										preloading=false;
										if(preloadOnReady){
											preloadOnReady=false;
											preloading=true;
											loadData(false);
										}
									}
								});
							}

							@Override
							public void fail(final int ecode, final String emsg){
								dataLoading=false;
								preloading=false;
								preloadOnReady=false;
								prependNewEntries=false;
								refreshingOnStart=false;
								((Activity)getContext()).runOnUiThread(new Runnable(){
									public void run(){
										if(refresh)
											list.refreshDone();
										onError(ecode, emsg);
										currentReq=null;
									}
								});
							}
						});
						currentReq.execSync();
					}
				}
			});
		}else{
			// The comments cache is used only on a first load, and only if it was written at most
			// 7200 seconds (two hours) ago. Both sides of the comparison are in Unix seconds.
			if(lastUpdateTime<=0 && NewsfeedCommentsCache.hasEntries(getContext()) && NewsfeedCommentsCache.getUpdateTime(getContext())>=System.currentTimeMillis()/1000-7200){
				new Thread(new Runnable(){
					@Override
					public void run(){
						final ArrayList<NewsEntry> _news=NewsfeedCommentsCache.get(getContext());
						((Activity)getContext()).runOnUiThread(new Runnable(){
							@Override
							public void run(){
								if(_news.size()<=10){
									onDataLoaded(_news, refresh);
								}else{
									ArrayList<NewsEntry> t=new ArrayList<NewsEntry>();
									t.addAll(_news.subList(0, 10));
									onDataLoaded(t, refresh);
									for(int i=10;i<_news.size();i++)
										preloadedNews.add(_news.get(i));
								}
								lastUpdateTime=NewsfeedCommentsCache.getUpdateTime(getContext());
							}
						});
						dataLoading=false;
					}
				}).start();
			}else{
				// the cached entries go on from the cursor saved with them (setCommentsMode)
				if(refresh)
					commentsFrom="0";
				// This request passes no page size. Only commentsFrom is updated here; the offset
				// read from preferences is sent only with a cursor other than "0".
				currentReq=new NewsfeedGetComments(commentsFrom, offset).setCallback(new NewsfeedGetComments.Callback(){
					@Override
					public void success(final ArrayList<NewsEntry> _news, final String _from, final int o){
						currentReq=null;
						if(!"0".equals(_from))
							commentsFrom=_from;

						// As in the main feed, only a refresh or the first load replaces the
						// comments cache and the saved comments cursor.
						if(refresh || lastUpdateTime==0){
							NewsfeedCommentsCache.replace(_news, getContext());
							getContext().getSharedPreferences("news", 0).edit().putString("comments_from", _from).putInt("comments_offset", o).commit();
						}

								if(_news.size()<=10){
									if(preloading){
										for(int i=0;i<_news.size();i++)
											preloadedNews.add(_news.get(i));
										dataLoading=false;
									}else
										onDataLoaded(_news, refresh);
								}else{
									onDataLoaded(_news.subList(0, 10), refresh);
									if(refresh)
										preloadedNews.clear();
									for(int i=10;i<_news.size();i++)
										preloadedNews.add(_news.get(i));
								}
								preloading=false;
								if(preloadOnReady){
									preloadOnReady=false;
									preloading=true;
									loadData(false);
								}
					}

					@Override
					public void fail(final int ecode, final String emsg){
								dataLoading=false;
								preloading=false;
								preloadOnReady=false;
								if(refresh)
									list.refreshDone();
								onError(ecode, emsg);
								currentReq=null;
					}
				}).exec(this);
			}
		}
	}

	/**
	 * Merges a batch into news and items and brings the spinner, footer, empty view and error view
	 * to their loaded state. In prepend mode, entries not already shown are inserted at the top.
	 * Otherwise a refresh replaces everything and any other load appends. It also keeps the scroll
	 * place during a prepending refresh, updates moreAvailable and stamps lastUpdateTime.
	 */
	protected void onDataLoaded(List<NewsEntry> _news, boolean refresh){
		if(_news==null)
			return;
		int topItem=list.getFirstVisiblePosition(), topPixel=-1;
		int addedEntries=0;
		// A refresh started through refresh() while the first visible position is above 0 prepends
		// instead of replacing.
		if(refreshingOnStart && !prependNewEntries)
			prependNewEntries=topItem>0;
		if(prependNewEntries){
			// The batch is walked backwards so that entries inserted at index 0 keep their order.
			// For example, with [A, B, C] where B is already shown, C is inserted and then A,
			// giving A, C, ... with addedEntries 2.
			for(int i=_news.size()-1;i>=0;i--){
				if(!containsEntry(_news.get(i))){
					news.add(0, _news.get(i));
					items.addAll(0, buildItems(_news.get(i)));
					addedEntries++;
				}
			}
		}else{
			if(refresh){
				news.clear();
				items.clear();
			}
			
			for(NewsEntry e:_news){
				news.add(e);
				items.addAll(buildItems(e));
			}
		}
		list.setDraggingEnabled(true);
		// Measures the pixel offset used to restore the place: the child at index 2 when the list
		// is at the top, otherwise the first child. The value stays -1 if that child does not
		// exist.
		if(refreshingOnStart){
			if(topItem==0){
				if(list.getChildCount()>2)
					topPixel=list.getChildAt(2).getTop();
			}else{
				if(list.getChildCount()>0)
					topPixel=list.getChildAt(0).getTop();
			}
		}
		updateList();
		boolean isAtTop=true;
		// After prepending, the selection moves from the old first position by addedEntries with
		// the measured offset. isAtTop is then true only if the list was at the top and nothing
		// was added.
		if(refresh && prependNewEntries){
			list.setSelectionFromTop(topItem+addedEntries, topPixel);
			isAtTop=!prependNewEntries || (topItem==0 && addedEntries==0);
			prependNewEntries=false;
		}
		
		bigProgress.clearAnimation();
		emptyView.clearAnimation();
		bigProgress.setVisibility(View.GONE);
		// An empty batch turns off loading on scroll. Any non-empty batch, even a short one,
		// leaves it on.
		moreAvailable=_news.size()>0;
		footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		dataLoading=false;
		if(refresh)
			list.refreshDone(isAtTop);
		// Only a refresh or the first load stamps the time, so appending later pages does not
		// change the "updated" label.
		if(refresh || lastUpdateTime==0)
			lastUpdateTime=(int)(System.currentTimeMillis()/1000);
		emptyView.setVisibility(news.size()>0 ? View.GONE : View.VISIBLE);
		prependNewEntries=false;
		refreshingOnStart=false;
		errorView.setVisibility(View.GONE);
	}

	/**
	 * Linear search using NewsEntry.equals. Each call scans the whole feed.
	 */
	private boolean containsEntry(NewsEntry e){
		for(NewsEntry _e:news){
			if(_e.equals(e))
				return true;
		}
		return false;
	}

	/**
	 * A failure with an empty feed while the big spinner is up swaps the spinner for the error
	 * view and disables pull dragging, so Retry is the way out. Any other failure keeps the
	 * content and shows a toast.
	 */
	protected void onError(int ecode, String emsg){
		if(news.size()==0 && bigProgress.getVisibility()==View.VISIBLE){
			Global.showViewAnimated(bigProgress, false, 300);
			Global.showViewAnimated(errorView, true, 300);
			list.setDraggingEnabled(false);
		}else{
			Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * onPause and onResume stop and restart the image loader along with the host screen.
	 */
	public void onPause(){
		imgLoader.deactivate();
	}

	public void onResume(){
		imgLoader.activate();
	}

	/**
	 * Cancels the page request and the new-posts request. It also resets the loading flags, so a
	 * view attached again later can still load.
	 */
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if(currentReq!=null){
			currentReq.cancel();
			currentReq=null;
			dataLoading=false;
			preloading=false;
			preloadOnReady=false;
		}
		if(newNewsReq!=null)
			newNewsReq.cancel();
	}

	/**
	 * Counts entries, not list rows.
	 */
	public int getCount(){
		return news.size();
	}

	/**
	 * Serves items one row at a time. Each PostDisplayItem builds or reuses its own view, and the
	 * view type comes from the row, so recycled views are only reused for rows of the same type.
	 */
	protected class NewsAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return items.size();
		}

		@Override
		public int getItemViewType(int position){
			return items.get(position).getType();
		}

		@Override
		public int getViewTypeCount(){
			// Every getType() value of a row has to lie in the range 0 to 19 for the list's view
			// recycler.
			return 20;
		}

		@Override
		public Object getItem(int position){
			return position;
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}

		/**
		 * buildItems makes every row of type 6, 7 and 9 entries non-clickable, so those rows get
		 * no clicks and no pressed highlight.
		 */
		@Override
		public boolean isEnabled(int pos){
			return items.get(pos).clickable;
		}

		@Override
		public View getView(int pos, View view, ViewGroup group){
			PostDisplayItem post=items.get(pos);
			View v=post.getView(getContext(), view);
			for(int i=0;i<post.getImageCount();i++){
				String imgURL=post.getImageURL(i);
				if(imgLoader.isAlreadyLoaded(imgURL))
					post.setImage(i, v, imgLoader.get(imgURL), true);
				else
					post.setImage(i, v, null, false);
			}
			// buildItems gives bgType 1 to a post's first row and 2 to its last, while 0 selects
			// the middle background. A post's rows therefore draw as one card. Any other value
			// leaves the row's background as it is.
			if(!photosMode){
				int bg=0;
				switch(post.bgType){
					case 0:
						bg=R.drawable.bg_post_comments_mid_nosep;
						break;
					case 2:
						bg=R.drawable.bg_post_comments_btm_nosep;
						break;
					case 1:
						bg=R.drawable.bg_post_comments_top;
						break;
				}
				if(bg!=0)
					v.setBackgroundResource(bg);
				// Layout params are reset to list-row params because the row view comes from a
				// PostDisplayItem and may carry other params.
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			return v;
		}
	}
	
	/**
	 * Drops the shown feed and rebuilds it from the disk cache as one non-refresh batch. The
	 * cursor and preloadedNews are left as they were.
	 */
	public void reloadFromCache(){
		news.clear();
		items.clear();
		onDataLoaded(NewsfeedCache.get(getContext()), false);
	}

	/**
	 * Pull-to-refresh callback. It hides the new-posts banner first, because the refresh reloads
	 * the top of the feed anyway.
	 */
	public void onRefresh(){
		newNews.clear();
		updateNewPostsBtn();
		loadData(true);
	}

	public void onScrolled(float offset){
	}

	/**
	 * Checks 300 ms later whether newer entries exist. It fetches the first 20 from an empty
	 * cursor and collects into newNews every entry that comes before the first one already shown.
	 * The list itself is not changed; the banner lets the user call showNew.
	 */
	public void preloadNew(){
		// Skipped while the error view is visible, since there is no feed to compare with.
		if(errorView.getVisibility()==View.VISIBLE)
			return;
		
		postDelayed(new Runnable(){
			@Override
			public void run(){
				newNewsReq=new NewsfeedGet("0", 0, 20, false, listID).setCallback(new NewsfeedGet.Callback(){
					@Override
					public void success(final ArrayList<NewsEntry> _news, final String from, final int o){
						newNewsReq=null;
						newFrom=from;
						newOffset=o;
								newNews.clear();
								boolean found=false;
								int numNew=0;
								// For example, a fetched page [N1, N2, X, ...] where X matches a
								// shown entry by type, post ID and owner gives newNews [N1, N2].
								// If nothing matches, all fetched entries count as new and
								// clearForNew is set, because this page cannot be joined to the
								// shown feed.
								for(NewsEntry e:_news){
									for(NewsEntry _e:news){
										if(e.type==_e.type && e.postID==_e.postID && e.ownerID==_e.ownerID){
											Log.i("vk", "Found intersection, numNew="+numNew);
											found=true;
											break;
										}
									}
									if(found)
										break;
									newNews.add(e);
									numNew++;
								}
								if(!found)
									Log.i("vk", "Not found intersection :(");
								clearForNew=!found;
								updateNewPostsBtn();
					}
					
					@Override
					public void fail(final int ecode, final String emsg){
						newNewsReq=null;
					}
				}).exec(NewsView.this);
			}
		}, 300);
	}
	
	/**
	 * Brings the banner in line with newNews. The text is updated first, and the 39-unit slides
	 * run only when the visibility has to change. On show, the list slides down and then receives
	 * a matching top margin, so it stays there once the animation is cleared. On hide, the margin
	 * is removed first and the list animates up from 39 units.
	 */
	final void updateNewPostsBtn(){
		boolean wasVis=newPostsBtn.getVisibility()==View.VISIBLE;
		boolean nowVis=newNews.size()>0;
		
		if(newNews.size()>0){
			// When the page did not join the shown feed, the count would only be the fetched page
			// size, so a text without a number is used. Otherwise the plural form includes the
			// count.
			if(clearForNew)
				newPostsBtn.setText(R.string.new_posts);
			else
				newPostsBtn.setText(Global.langPlural(R.array.new_posts, newNews.size(), getResources()));
		}
		if(wasVis==nowVis)
			return;
		if(nowVis){
			// setFillAfter keeps the list shifted until onAnimationEnd replaces the offset with a
			// real top margin.
			TranslateAnimation anim=new TranslateAnimation(0, 0, 0, Global.scale(39));
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation a){ }
				
				@Override
				public void onAnimationRepeat(Animation a){ }
				
				@Override
				public void onAnimationEnd(Animation a){
					list.clearAnimation();
					// Bottom gravity plus a top margin keeps the list below the banner.
					FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
					lp.topMargin=Global.scale(39);
					list.setLayoutParams(lp);
					updateList();
				}
			});
			list.startAnimation(anim);
			newPostsBtn.setVisibility(VISIBLE);
			TranslateAnimation anim1=new TranslateAnimation(0, 0, Global.scale(-39), 0);
			anim1.setDuration(300);
			anim1.setInterpolator(new DecelerateInterpolator());
			newPostsBtn.startAnimation(anim1);
		}else{
			// Removes the margin at once and animates from +39 units to 0, so the list appears to
			// slide up instead of jumping.
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.topMargin=0;
			list.setLayoutParams(lp);
			TranslateAnimation anim=new TranslateAnimation(0, 0, Global.scale(39), 0);
			anim.setDuration(300);
			anim.setInterpolator(new DecelerateInterpolator());
			list.startAnimation(anim);
			
			TranslateAnimation anim1=new TranslateAnimation(0, 0, 0, Global.scale(-39));
			anim1.setDuration(300);
			anim1.setInterpolator(new DecelerateInterpolator());
			anim1.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation a){
				}
				
				@Override
				public void onAnimationRepeat(Animation a){
				}
				
				@Override
				public void onAnimationEnd(Animation a){
					newPostsBtn.clearAnimation();
					newPostsBtn.setVisibility(View.INVISIBLE);
					imgLoader.updateImages();
				}
			});
			newPostsBtn.startAnimation(anim1);
		}
	}
	
	/**
	 * Applies newNews and then hides the banner. With clearForNew the feed is replaced: the first
	 * 10 new entries are shown, the rest buffered, the cursor from preloadNew is adopted and
	 * saved, and the disk cache is replaced with the new page. Otherwise the new entries go above
	 * the current feed and are added to the cache one by one. Both paths scroll to the top.
	 */
	private void showNew(){
		if(clearForNew){
			news.clear();
			preloadedNews.clear();
			items.clear();
			news.addAll(newNews.subList(0, Math.min(10, newNews.size())));
			ArrayList<PostDisplayItem> newItems=new ArrayList<PostDisplayItem>();
			for(NewsEntry e:news){
				newItems.addAll(buildItems(e));
			}
			items.addAll(0, newItems);
			if(newNews.size()>10)
				preloadedNews.addAll(newNews.subList(10, newNews.size()));
			updateList();
			// Scrolls to the top after the adapter update has been posted, then asks for images of
			// the rows that are now visible.
			list.postDelayed(new Runnable(){
				@Override
				public void run(){
					list.setSelectionFromTop(0, 0);
					imgLoader.updateImages();
				}
			}, 200);
			getContext().getSharedPreferences("news", 0).edit().putString("feed_from", newFrom).putInt("feed_offset", newOffset).commit();
			commentsFrom=newFrom;
			offset=newOffset;
			// The background thread gets a copy, because newNews is cleared right after.
			final ArrayList<NewsEntry> _new=new ArrayList<NewsEntry>();
			_new.addAll(newNews);
			newNews.clear();
			new Thread(new Runnable(){
				@Override
				public void run(){
					NewsfeedCache.replace(_new, getContext());
				}
			}).start();
			updateNewPostsBtn();
		}else{
			news.addAll(0, newNews);
			ArrayList<PostDisplayItem> newItems=new ArrayList<PostDisplayItem>();
			for(NewsEntry e:newNews){
				newItems.addAll(buildItems(e));
			}
			items.addAll(0, newItems);
			updateList();
			list.post(new Runnable(){
				@Override
				public void run(){
					list.setSelectionFromTop(0, 0);
					imgLoader.updateImages();
				}
			});
			final ArrayList<NewsEntry> _new=new ArrayList<NewsEntry>();
			_new.addAll(newNews);
			newNews.clear();
			new Thread(new Runnable(){
				@Override
				public void run(){
					for(NewsEntry e:_new){
						NewsfeedCache.add(e, getContext());
					}
				}
			}).start();
			updateNewPostsBtn();
		}
	}

	/**
	 * Puts an edited entry in place. It removes all rows of that post, inserts fresh rows where
	 * the first old row was, and replaces the entry in news. Rows need an exact owner match, while
	 * an ownerID of 0 matches any owner in news.
	 */
	public void replace(NewsEntry e){
		int idx=0, ridx=-1;
		for(Iterator<PostDisplayItem> i=items.iterator();i.hasNext();){
			PostDisplayItem item=i.next();
			if(item.postID==e.postID && item.postOwnerID==e.ownerID){
				if(ridx==-1)
					ridx=idx;
				i.remove();
			}
			idx++;
		}
		// If no row matched, ridx stays -1 and max(-1, 0) puts the new rows at the top.
		items.addAll(Math.max(ridx, 0), buildItems(e));
		idx=0;
		for(NewsEntry _e:news){
			if((e.ownerID==0 || _e.ownerID==e.ownerID) && _e.postID==e.postID){
				news.set(idx, e);
				break;
			}
			idx++;
		}
		updateList();
	}

	/**
	 * Updates the counters and flag bits 8 and 4 of the first matching entry, where owner 0
	 * matches any owner. Only the entry changes: items is not rebuilt before updateList.
	 */
	public void update(int _oid, int _pid, int _likes, int _comments, int _retweets, boolean _liked, boolean _retweeted){
		for(NewsEntry e:news){
			if((_oid==0 || (e.ownerID==_oid)) && (e.postID==_pid)){
				e.numLikes=_likes;
				e.numComments=_comments;
				e.numRetweets=_retweets;
				e.flag(8, _liked);
				e.flag(4, _retweeted);
				updateList();
				return;
			}
		}
	}

	/**
	 * Removes every row of the post with an exact owner match, and the first matching entry, where
	 * owner 0 matches any owner in news.
	 */
	public void remove(int owner, int post){
		for(Iterator<PostDisplayItem> itr=items.iterator();itr.hasNext();){
			PostDisplayItem item=itr.next();
			if(item.postID==post && item.postOwnerID==owner)
				itr.remove();
		}
		for(NewsEntry e:news){
			if((owner==0 || e.ownerID==owner) && (e.postID==post)){
				news.remove(e);
				break;
			}
		}
		updateList();
	}

	/**
	 * Inserts a new entry at the top, unless the first entry has flag bit 1024. In that case it
	 * goes to index 1, and its rows follow the leading rows whose post ID equals the first
	 * entry's. For example, a flagged first post with 4 rows puts the new rows at index 4.
	 */
	public void prepend(NewsEntry e){
		int idx=0, pinnedState=0;
		if(news.size()>0 && (news.get(0).flag(1024))){
			pinnedState++;
			for(PostDisplayItem item:items){
				if(item.postID==news.get(0).postID)
					idx++;
				else
					break;
			}
		}
		news.add(pinnedState, e);
		items.addAll(idx, buildItems(e));
		updateList();
	}

	/**
	 * prepend chooses whether the result is merged on top, as described in onDataLoaded.
	 * refreshingOnStart also lets onDataLoaded switch to prepending if the list is scrolled down.
	 */
	public void refresh(boolean prepend){
		prependNewEntries=prepend;
		refreshingOnStart=true;
		list.refresh();
	}

	/**
	 * Resets everything for another list: data, buffer, banner, pending requests, spinner and
	 * empty-view texts. It returns true when a reset happened and does not start a load itself.
	 */
	public boolean setList(int list_){
		if(list_!=listID){
			// -9000 never equals listID, because it is never stored. Passing it resets the current
			// list without changing listID.
			if(list_!=-9000)
				listID=list_;
			bigProgress.setVisibility(View.VISIBLE);
			news.clear();
			preloadedNews.clear();
			items.clear();
			updateList();
			moreAvailable=false;
			footerView.getChildAt(0).setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			newNews.clear();
			if(newNewsReq!=null){
				newNewsReq.cancel();
				newNewsReq=null;
			}
			if(currentReq!=null){
				currentReq.cancel();
				currentReq=null;
				dataLoading=false;
				list.refreshDone();
			}
			updateNewPostsBtn();
			switch(listID){
				case 0:
					emptyView.setText(R.string.no_news_all);
					emptyView.setButtonText(R.string.find_friends);
					emptyView.setButtonVisible(true);
					break;
				case -2:
					emptyView.setText(R.string.no_news_friends);
					emptyView.setButtonText(R.string.find_friends);
					emptyView.setButtonVisible(true);
					break;
				case -3:
					emptyView.setText(R.string.no_news_groups);
					emptyView.setButtonText(R.string.empty_find_groups);
					emptyView.setButtonVisible(true);
					break;
				case -1:
					emptyView.setText(R.string.no_news_recommendations);
					emptyView.setButtonVisible(false);
					break;
				default:
					emptyView.setText(R.string.no_news_list);
					emptyView.setButtonVisible(false);
					break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Once the server confirms the deletion, removes the post from the view and the feed cache,
	 * and also from the wall cache when it is the user's own. It then broadcasts the owner and
	 * post IDs, limited to receivers that hold the app's data permission.
	 */
	private void deletePost(final NewsEntry e){
		try{
			new WallDelete(e.ownerID, e.postID, e.type).setCallback(new WallDelete.Callback(){
				@Override
				public void success(){
					remove(e.ownerID, e.postID);
					NewsfeedCache.remove(e.ownerID, e.postID, getContext());
					if(e.ownerID==Global.uid){
						UserWallCache.remove(e.postID, getContext());
					}
					Intent i=new Intent("com.syvitix.android.POST_DELETED");
					i.putExtra("owner_id", e.ownerID);
					i.putExtra("post_id", e.postID);
					getContext().sendBroadcast(i, "com.syvitix.android.permission.ACCESS_DATA");
					updateList();
				}
	
				@Override
				public void fail(int ecode, String emsg){
					// An error code of -1 shows the general error text; any other code shows the
					// plain error message.
					Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getContext()).exec(this);
		}catch(Exception x){}
	}

	/**
	 * Runs one menu action chosen in showItemOptions, selected by its string key. Unknown keys do
	 * nothing.
	 */
	private void performPostAction(String action, final NewsEntry e){
		if("hide".equals(action))
			hideSource(e);
		if("link".equals(action)){
			// Builds the link as a fixed prefix, then a type word for types 0, 2, 1 and 4, then
			// owner_post. For example, type 0 with owner 5 and post 10 appends wall5_10. Other
			// types get no type word.
			String link="http://vk.com/";
			if(e.type==0)
				link+="wall";
			else if(e.type==2)
				link+="video";
			else if(e.type==1)
				link+="photo";
			else if(e.type==4)
				link+="topic";
			link+=e.ownerID+"_"+e.postID;
			ClipboardManager cmgr=(ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cmgr.setText(link);
			Toast.makeText(getContext(), R.string.link_copied, Toast.LENGTH_SHORT).show();
		}
		// Opens the reposted original through an app URI, built the same way from retweetType,
		// retweetUID and retweetOrigId.
		if("orig".equals(action)){
			String link="vk.com/";
			if(e.retweetType==1)
				link+="photo";
			else if(e.retweetType==2)
				link+="video";
			else
				link+="wall";
			link+=e.retweetUID+"_"+e.retweetOrigId;
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://"+link)));
		}
		if("edit".equals(action)){
			// Reposts (flag bit 32) only edit the repost comment, in a dialog, with its HTML
			// turned into plain text. Other posts open the full editor.
			if(e.flag(32)){
				editRepostComment(e, Html.fromHtml(e.retweetText).toString());
			}else{
				Intent i=new Intent(getContext(), NewPostActivity.class);
				i.putExtra("edit", (Parcelable)e);
				getContext().startActivity(i);
			}
		}
		if("del".equals(action)){
			new VKAlertDialog.Builder(getContext())
			.setTitle(R.string.confirm)
			.setMessage(R.string.delete_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface d, int w){
					deletePost(e);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
		if("report".equals(action)){
			Intent i=new Intent(getContext(), ReportContentActivity.class);
			i.putExtra("itemID", e.postID);
			i.putExtra("ownerID", e.ownerID);
			i.putExtra("type", e.type==1 ? "photo" : (e.type==2 ? "video" : "post"));
			getContext().startActivity(i);
		}
	}
	
	/**
	 * Builds parallel label and action lists, so a menu item ID or dialog index picks its action
	 * through the same index. Hide needs canHideFromFeed and a source other than the user. Delete
	 * needs flag 64, or the user as owner or author. Edit needs flag 128 and a post time less than
	 * 86400 seconds (24 hours) ago. Report is offered on types 0 to 2 by other authors.
	 */
	private void showItemOptions(View v, final NewsEntry e){
		final ArrayList<String> labels=new ArrayList<String>();
		final ArrayList<String> actions=new ArrayList<String>();
		if(canHideFromFeed() && e.ownerID!=Global.uid){
			labels.add(getResources().getString(R.string.hide_from_newsfeed));
			actions.add("hide");
		}
		if(e.flag(32) && e.retweetOrigTime>0){
			labels.add(getResources().getString(R.string.show_original_post));
			actions.add("orig");
		}
		if(e.type!=6 && e.type!=7){
			labels.add(getResources().getString(R.string.copy_link));
			actions.add("link");
			if(e.flag(64) || e.ownerID==Global.uid || e.userID==Global.uid){
				labels.add(getResources().getString(R.string.delete));
				actions.add("del");
			}
		}
		if(e.flag(128) && (e.time+86400L)>(System.currentTimeMillis()/1000)){
			labels.add(getResources().getString(R.string.edit));
			actions.add("edit");
		}
		if(e.userID!=Global.uid && (e.type==0 || e.type==1 || e.type==2)){
			labels.add(getResources().getString(R.string.report_content));
			actions.add("report");
		}
		// PopupMenu exists from API 11 on. Older versions get a list dialog with the same labels.
		if(Build.VERSION.SDK_INT>=11){
			PopupMenu menu=new PopupMenu(getContext(), v);
			for(int i=0;i<labels.size();i++)
				menu.getMenu().add(0, i, 0, labels.get(i));
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item){
					performPostAction(actions.get(item.getItemId()), e);
					return true;
				}
			});
			menu.show();
		}else{
			new VKAlertDialog.Builder(getContext())
			.setItems(labels.toArray(new String[]{}), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					performPostAction(actions.get(which), e);
				}
			})
			.show();
		}
	}

	/**
	 * Lists 0 and -2 open friend suggestions and -3 opens recommendations. Other lists do nothing
	 * here; setList hides their button.
	 */
	private void onEmptyBtnClick(){
		Bundle args;
		switch(listID){
		case 0:
		case -2:
			args=new Bundle();
			Navigate.to("SuggestionsFriendsFragment", args, (Activity)getContext());
			break;
		case -3:
			args=new Bundle();
			Navigate.to("SuggestionsRecommendationsFragment", args, (Activity)getContext());
			break;
		}
	}
	
	/**
	 * Once the server confirms the ban, removes every entry and row from that owner. A positive
	 * owner ID gets the user message, and any other gets the group message.
	 */
	private void hideSource(final NewsEntry e){
		new NewsfeedAddBan(e.ownerID).setCallback(new NewsfeedAddBan.Callback(){
			@Override
			public void success(){
				ArrayList<NewsEntry> toRemove=new ArrayList<NewsEntry>();
				for(NewsEntry en:news){
					if(en.ownerID==e.ownerID)
						toRemove.add(en);
				}
				for(NewsEntry en:toRemove){
					news.remove(en);
				}
				for(Iterator<PostDisplayItem> itr=items.iterator();itr.hasNext();){
					PostDisplayItem item=itr.next();
					if(item.postOwnerID==e.ownerID)
						itr.remove();
				}
				Toast.makeText(getContext(), e.ownerID>0 ? R.string.news_banned_user : R.string.news_banned_group, Toast.LENGTH_LONG).show();
				updateList();
			}

			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}
	
	/**
	 * Saves the main feed's state into the static fields of Posts. The next first load in loadData
	 * reads them back to restore entries, buffer, scroll place and cursor without a request.
	 * Comments and favourites views skip this.
	 */
	public void beforeDestroy(){
		if(displayComments || faveMode)
			return;
		Posts.feed.clear();
		Posts.feed.addAll(news);
		Posts.preloadedFeed.clear();
		Posts.preloadedFeed.addAll(preloadedNews);
		Posts.feedItem=list.getFirstVisiblePosition();
		// The pixel offset is the top of the first child, or 0 for an empty list.
		Posts.feedItemOffset=list.getChildCount()>0 ? list.getChildAt(0).getTop() : 0;
		Posts.feedFrom=commentsFrom;
		Posts.feedOffset=offset;
		Log.i("vk", "before destroy");
	}

	/**
	 * Gives the image loader the image URLs of every row by item index. imageLoaded adds the
	 * header count to turn an item index into a list row.
	 */
	protected class NewsPhotosAdapter extends ListImageLoaderAdapter{
		int offset;
		
		public NewsPhotosAdapter(int offset){
			this.offset=offset;
		}
		
		@Override
		public int getImageCountForItem(int position){
			return items.get(position).getImageCount();
		}
		
		@Override
		public String getImageURL(int position, int imageIndex){
			return items.get(position).getImageURL(imageIndex);
		}
		
		@Override
		public int getItemCount(){
			return items.size();
		}
		
		/**
		 * Skipped when the row is off screen; getView sets the image if the loader has it when the
		 * row comes back. The view is looked up now, and setImage is posted to run later.
		 */
		@Override
		public void imageLoaded(final int itemIndex, final int imageIndex, final Bitmap bmp){
			int idx=itemIndex+list.getHeaderViewsCount();
			if(idx<list.getFirstVisiblePosition() || idx>list.getLastVisiblePosition())
				return;
			final View view=list.getChildAt(idx-list.getFirstVisiblePosition());
			post(new Runnable(){
				@Override
				public void run(){
					if(view!=null){
						try{
							items.get(itemIndex-getPostsOffset()).setImage(imageIndex, view, bmp, false);
						}catch(Exception x){ Log.w("vk", x); }
					}
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread whatever thread calls it. It unwraps the adapter from the
	 * HeaderViewListAdapter, notifies it, asks for images of visible rows 100 ms later, and
	 * updates the empty view. Search views with a non-empty query show "nothing found" instead.
	 */
	public void updateList(){
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run(){
				BaseAdapter adapter=(BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter();
				adapter.notifyDataSetChanged();
				list.postDelayed(new Runnable(){
					@Override
					public void run(){
						imgLoader.updateImages();
					}
				}, 100);
				emptyView.clearAnimation();
				if(isSearchView && searchQuery!=null && searchQuery.length()>0)
					emptyView.setText(R.string.nothing_found);
				emptyView.setVisibility(news.size()>0 ? View.GONE : View.VISIBLE);
			}
		});
	}
	
	/**
	 * Posts the adapter update to this view's queue and does no image update.
	 */
	public void updateList2(){ // Без emptyView
		post(new Runnable(){
			@Override
			public void run(){
				BaseAdapter adapter=(BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter();
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	public int getList(){
		return listID;
	}
	
	/**
	 * For a view built with skipInit: faveMode is set first, then the views are built, the cursor
	 * starts from the beginning, and pull-to-refresh is turned off.
	 */
	public void initFave(){
		faveMode=true;
		init();
		offset=0;
		commentsFrom="0";
		list.setRefreshEnabled(false);
		list.setDraggingEnabled(false);
		emptyView.setText(R.string.no_posts);
		emptyView.setButtonVisible(false);
	}
	
	/**
	 * Search starts with the explanation shown 100 units down from the top and no spinner. The
	 * search branch of loadData enables pulling once a query loads.
	 */
	public void initWithSearch(){
		offset=0;
		init();
		commentsFrom="0";
		isSearchView=true;
		list.setRefreshEnabled(false);
		list.setDraggingEnabled(false);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.TOP;
		emptyView.setLayoutParams(lp);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyView.setText(R.string.news_search_explain);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setPadding(0, Global.scale(100), 0, 0);
		emptyView.setButtonVisible(false);
		bigProgress.setVisibility(GONE);
	}
	
	/**
	 * Photo mode uses dark list colours and white refresh graphics. photosMode also removes texts
	 * and card backgrounds and bypasses the cache.
	 */
	public void initPhotos(){
		photosMode=true;
		init();
		offset=0;
		commentsFrom="0";
		list.setBackgroundColor(0xff1a1a1a);
		list.setCacheColorHint(0xff1a1a1a);
		list.setTopColor(0xff1a1a1a);
		list.setProgressResource(R.drawable.p2r_progress_white_anim);
		list.setArrowResource(R.drawable.ic_pull_arrow_white, R.drawable.ic_pull_arrow_white);
		list.setTextColor(0xffbebfc0);
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		emptyView.setText(R.string.no_news_photos);
	}
	
	public void scrollToTop(){
		list.setSelection(0);
	}

	/**
	 * Number of adapter rows before the first post row, not counting list headers. Every position
	 * calculation here subtracts it.
	 */
	protected int getPostsOffset(){
		return 0;
	}

	/**
	 * Hiding a source is offered only on the main feed, for lists 0, -2 and -3.
	 */
	protected boolean canHideFromFeed(){
		return !displayComments && !isSearchView && !faveMode && (listID==0 || listID==-2 || listID==-3);
	}

	protected void setEmptyLabel(int label){
		emptyView.setText(label);
	}

	protected void setEmptyPadding(int height){
		emptyView.setPadding(Global.scale(7), height, Global.scale(7), Global.scale(7));
	}

	/**
	 * Shows a relative "updated" time once lastUpdateTime is set, and the not-updated text
	 * otherwise.
	 */
	public String getLastUpdatedTime(){
		return lastUpdateTime>0 ? (getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdateTime, getResources())) : getResources().getString(R.string.not_updated);
	}

	/**
	 * An empty query hides the spinner. Any other value, null included, hides the empty view and
	 * shows the spinner; null also turns off the search branch in loadData. Nothing is loaded
	 * here.
	 */
	public void setSearchQuery(String query){
		searchQuery=query;
		if("".equals(query)){
			bigProgress.setVisibility(GONE);
		}else{
			emptyView.setVisibility(GONE);
			bigProgress.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The dialog starts with the given text, so a failed save can reopen it with what the user
	 * typed.
	 */
	private void editRepostComment(final NewsEntry e, String text){
		final EditText edit=new EditText(getContext());
		edit.setText(text);
		edit.setLines(4);
		edit.setGravity(Gravity.TOP);
		
		new VKAlertDialog.Builder(getContext())
		.setTitle(R.string.add_comment_hint)
		.setView(edit)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int v){
				saveRepostComment(e, edit.getText().toString());
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}
	
	/**
	 * On success, updates the entry's repost text, refreshes the caches that hold it (the own-wall
	 * cache, and the feed cache when owner and author match), broadcasts the replacement and
	 * rebuilds the rows through replace. On failure, reopens the dialog with the typed text.
	 */
	private void saveRepostComment(final NewsEntry e, final String text){
		new WallEdit(e.postID, e.ownerID, text).setCallback(new WallEdit.Callback(){
			public void success(){
				Toast.makeText(getContext(), R.string.post_edit_saved, Toast.LENGTH_SHORT).show();
				e.retweetText=Global.replaceMentions(text);
				e.updateDisplayableTexts();
				if(e.ownerID==Global.uid){
					UserWallCache.remove(e.postID, getContext());
					UserWallCache.add(e, getContext());
				}
				if(e.ownerID==e.userID){
					NewsfeedCache.remove(e.ownerID, e.postID, getContext());
					NewsfeedCache.add(e, getContext());
				}
				Intent intent=new Intent("com.syvitix.android.POST_REPLACED");
				intent.putExtra("entry", (Parcelable)e);
				getContext().sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
				replace(e);
			}
			
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				editRepostComment(e, text);
			}
		}).wrapProgress(getContext()).exec((Activity)getContext());
	}
	
	/**
	 * Sorts attachments into groups and emits rows in a fixed order: one thumbnail block, one row
	 * per audio, one container for documents with an image and geo items with id up to 0, one row
	 * per other attachment, then signature and repost. Nulls are skipped, and only the last
	 * signature and repost found are kept. Callers pass the post ID as postIdx and the owner ID as
	 * postID.
	 */
	protected List<PostDisplayItem> buildAttachItems(List<Attachment> atts, int postIdx, int postID, NewsEntry e){
		ArrayList<PostDisplayItem> result=new ArrayList<PostDisplayItem>();
		ArrayList<ThumbAttachment> thumbs=new ArrayList<ThumbAttachment>();
		ArrayList<AudioAttachment> auds=new ArrayList<AudioAttachment>();
		ArrayList<Attachment> firstTypes=new ArrayList<Attachment>();
		ArrayList<Attachment> common=new ArrayList<Attachment>();
		SignatureLinkAttachment sig=null;
		RepostAttachment repost=null;
		for(Attachment a:atts){
			if(a==null)
				continue;
			if(a instanceof ThumbAttachment)
				thumbs.add((ThumbAttachment)a);
			else if(a instanceof AudioAttachment)
				auds.add((AudioAttachment)a);
			else if(a instanceof SignatureLinkAttachment)
				sig=(SignatureLinkAttachment)a;
			else if(a instanceof RepostAttachment)
				repost=(RepostAttachment)a;
			else if((a instanceof DocumentAttachment && ((ImageAttachment)a).getImageURL()!=null) || (a instanceof GeoAttachment && ((GeoAttachment)a).id<=0))
				firstTypes.add(a);
			else
				common.add(a);
		}
		if(thumbs.size()>0)
			result.add(new ThumbsBlockPostDisplayItem(e, thumbs, photosMode));
		// Every audio attachment of the post receives the same AudioFile array and its own
		// position in it.
		if(auds.size()>0){
			AudioFile[] parr=new AudioFile[auds.size()];
			for(int i=0;i<auds.size();i++)
				parr[i]=new AudioFile(auds.get(i));
			int j=0;
			for(AudioAttachment aa:auds){
				aa.playlist=parr;
				aa.playlistPos=j;
				result.add(new AudioPostDisplayItem(postIdx, postID, aa));
				j++;
			}
		}
		if(firstTypes.size()>0)
			result.add(new AttachContainerPostDisplayItem(postIdx, postID, firstTypes));
		if(common.size()>0){
			for(Attachment a:common){
				result.add(new CommonAttachmentPostDisplayItem(postIdx, postID, a));
			}
		}
		if(sig!=null)
			result.add(new SignaturePostDisplayItem(postIdx, postID, sig));
		if(repost!=null)
			result.add(new RepostPostDisplayItem(postIdx, postID, repost.name, repost.photo, repost.ownerID, repost.time, repost.postID, repost.type));
		return result;
	}
	
	/**
	 * Turns an entry into rows in display order: a header with its menu; for reposts (flag 32) the
	 * repost text, repost attachments and repost header; then the text, attachments, footer
	 * (except types 6, 7 and 9) and last comment. The first row gets the top background and the
	 * last the bottom one; for an entry with a single row, the bottom one wins.
	 */
	protected List<PostDisplayItem> buildItems(final NewsEntry e){
		ArrayList<PostDisplayItem> items=new ArrayList<PostDisplayItem>();
		HeaderPostDisplayItem header=new HeaderPostDisplayItem(e, photosMode);
		header.menuClickListener=new OnClickListener(){
			@Override
			public void onClick(View v){
				showItemOptions(v, e);
			}
		};
		// Since && binds tighter than ||, the menu shows for every type except 6 and 7, and for
		// those two only when the source can be hidden.
		header.showMenu=e.type!=6 && e.type!=7 || (canHideFromFeed() && e.ownerID!=Global.uid);
		items.add(header);
		if(e.flag(32)){
			if(e.retweetText!=null && e.retweetText.length()>0)
				items.add(new TextPostDisplayItem(e.postID, e.ownerID, e.displayableRetweetText, false));
			if(e.repostAttachments.size()>0){
				List<PostDisplayItem> repostItems=buildAttachItems(e.repostAttachments, e.postID, e.ownerID, e);
				items.addAll(repostItems);
			}
			items.add(new RepostPostDisplayItem(e.postID, e.ownerID, e.retweetUserName, e.retweetUserPhoto, e.retweetUID, e.retweetOrigTime, e.retweetOrigId, e.retweetType));
		}
		if(e.text.length()>0)
			items.add(new TextPostDisplayItem(e.postID, e.ownerID, e.displayablePreviewText, e.flag(16)));
		List<PostDisplayItem> attachItems=buildAttachItems(e.attachments, e.postID, e.ownerID, e);
		items.addAll(attachItems);
		if(e.type!=6 && e.type!=7 && e.type!=9)
			items.add(new FooterPostDisplayItem(e, displayComments, !displayComments || e.type!=4));
		if(e.lastComment!=null)
			items.add(new CommentPostDisplayItem(e.postID, e.ownerID, e.lastComment, e.lastCommentUserName, e.lastCommentUserPhoto, e.numComments, e.lastCommentTime));
		items.get(0).bgType=1;
		items.get(items.size()-1).bgType=2;
		if(e.type==7 || e.type==6 || e.type==9){
			for(PostDisplayItem item:items){
				item.clickable=false;
			}
		}
		return items;
	}
}
