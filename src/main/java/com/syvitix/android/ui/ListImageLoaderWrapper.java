/*
 * Constructing the wrapper creates its loader, hands it the adapter and installs itself as the
 * list's scroll listener, so any other listener must be set through setOnScrollListener and is
 * called first on scroll events. loadRange keeps loadedStart to loadedEnd as the window requested
 * last: rows leaving it are cancelled, rows entering it are loaded unless already loading or all
 * their images sit in the top cache. deactivate cancels everything and blocks new loads until
 * activate reloads the visible rows.
 */
package com.syvitix.android.ui;

import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ListView;

import com.syvitix.android.ImageCache;

/**
 * Joins a list to a NewListImageLoader: it is the list's scroll listener, loads the images of
 * the visible rows, cancels those scrolled away, and tells its listener when scrolling starts,
 * stops or reaches the last item. Item indexes given to the adapter exclude list header views.
 */
public class ListImageLoaderWrapper implements AbsListView.OnScrollListener{
	/**
	 * Row count assumed visible when the list has no children laid out yet.
	 */
	private static final int PAGE=10;

	public interface Listener{
		public void onScrollStarted();
		public void onScrollStopped();
		public void onScrolledToLastItem();
	}

	private NewListImageLoader loader;
	private ListImageLoaderAdapter adapter;
	private AbsListView list;
	private Listener listener;
	private AbsListView.OnScrollListener scrollListener;
	private boolean active=true;
	private int scrollState=SCROLL_STATE_IDLE;
	/**
	 * Adapter indexes of the window loaded last; -1 means none, so the next loadRange treats every
	 * row as new.
	 */
	private int loadedStart=-1, loadedEnd=-1;

	public ListImageLoaderWrapper(ListImageLoaderAdapter adapter, AbsListView list, Listener listener){
		this.adapter=adapter;
		this.list=list;
		this.listener=listener;
		loader=new NewListImageLoader();
		loader.setAdapter(adapter);
		list.setOnScrollListener(this);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener l){
		scrollListener=l;
	}

	private int getHeaderCount(){
		return list instanceof ListView ? ((ListView)list).getHeaderViewsCount() : 0;
	}

	/**
	 * Loads the images of the rows now on screen, from scratch.
	 */
	public void updateImages(){
		loader.cancelAll();
		loadedStart=loadedEnd=-1;
		loadVisible();
	}

	private void loadVisible(){
		if(!active)
			return;
		int first=list.getFirstVisiblePosition()-getHeaderCount();
		// Without child views the last visible position is not usable, so the first PAGE rows are
		// requested: first 0 asks for 0 to 9, capped by the item count.
		int last=list.getChildCount()>0 ? list.getLastVisiblePosition()-getHeaderCount() : first+PAGE-1;
		loadRange(Math.max(0, first), Math.min(last, adapter.getItemCount()-1));
	}

	private void loadRange(int first, int last){
		// Only the parts of the old window outside the new one are cancelled: old 5..12 and new
		// 8..15 cancels 5..7 and loads only 13..15.
		if(loadedStart>=0){
			if(loadedStart<first)
				loader.cancelRange(loadedStart, first-1);
			if(loadedEnd>last)
				loader.cancelRange(last+1, loadedEnd);
		}
		for(int i=first;i<=last;i++){
			if(i>=loadedStart && i<=loadedEnd)
				continue;
			if(!loader.isLoading(i) && !isItemLoaded(i))
				loader.loadSingleItem(i);
		}
		loadedStart=first;
		loadedEnd=last;
	}

	private boolean isItemLoaded(int item){
		int count=adapter.getImageCountForItem(item);
		for(int i=0;i<count;i++){
			if(!isAlreadyLoaded(adapter.getImageURL(item, i)))
				return false;
		}
		return true;
	}

	public void activate(){
		active=true;
		updateImages();
	}

	public void deactivate(){
		active=false;
		loader.cancelAll();
		loadedStart=loadedEnd=-1;
	}

	public Bitmap get(String url){
		return ImageCache.getFromTop(url);
	}

	public boolean isAlreadyLoaded(String url){
		return ImageCache.isInTopCache(url);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state){
		if(scrollState==SCROLL_STATE_IDLE && state!=SCROLL_STATE_IDLE && listener!=null)
			listener.onScrollStarted();
		// Only flings are reported to the loader, so dragging still loads normally.
		loader.setIsScrolling(state==SCROLL_STATE_FLING);
		if(state==SCROLL_STATE_IDLE && scrollState!=SCROLL_STATE_IDLE){
			if(listener!=null)
				listener.onScrollStopped();
			// Images fetched during a fling were not decoded: load the rows again.
			if(scrollState==SCROLL_STATE_FLING)
				updateImages();
		}
		scrollState=state;
		if(scrollListener!=null)
			scrollListener.onScrollStateChanged(view, state);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(scrollListener!=null)
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// An empty visible range has nothing to load and would make last fall before first.
		if(visibleItemCount==0)
			return;
		int last=firstVisibleItem+visibleItemCount-1;
		if(active){
			int h=getHeaderCount();
			loadRange(Math.max(0, firstVisibleItem-h), Math.min(last-h, adapter.getItemCount()-1));
		}
		// Compares list positions, headers included, with totalItemCount, so this fires on every
		// scroll callback while the last row is visible.
		if(last>=totalItemCount-1 && listener!=null)
			listener.onScrolledToLastItem();
	}
}
