/*
 * Shows a user's photo albums as a grid, with progress, empty and error views stacked over it in
 * one FrameLayout. The albums Vector is the single data source read by both the grid adapter and
 * the cover-image adapter. The first onActivate starts one PhotosGetAlbums request, and its result
 * fills the Vector. Broadcasts, addOrReplace and remove change the Vector later, and each change
 * calls updateList to refresh the grid. Edit, delete, create and open actions are passed to the
 * public callback, which must be set for them to do anything.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosGetAlbums;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.Vector;

public class PhotoAlbumsView extends FrameLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	private GridView list;
	/**
	 * Shared by PhotoAlbumsAdapter and AlbumCoversAdapter, so positions in the grid and item
	 * indexes in the image loader refer to the same album.
	 */
	private Vector<PhotoAlbum> albums=new Vector<PhotoAlbum>();
	private PhotoAlbumsAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	private int uid;
	private ErrorView error;
	private String userName;
	private APIRequest currentReq;
	/**
	 * Set before the request starts so a repeated onActivate does not load twice; the fail path
	 * clears it so the next activation retries.
	 */
	private boolean loaded=false;
	/**
	 * Row height in pixels, set by updateSizes; it is 0 until the first size change.
	 */
	private int itemHeight=0;
	private boolean needSystem=true;
	private ProgressBar progress;
	public AlbumActionsCallback callback;
	private EmptyView noAlbumsView;
	
	public PhotoAlbumsView(Context context, int uid, String name, boolean needSystem) {
		super(context);
		this.uid=uid;
		this.userName=name;
		this.needSystem=needSystem;
		init();
	}
	public PhotoAlbumsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	public PhotoAlbumsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		setBackgroundColor(0xff1a1a1a);
		list=new GridView(getContext());
		list.setAdapter(adapter=new PhotoAlbumsAdapter());
		if(Build.VERSION.SDK_INT<14){
			list.setCacheColorHint(0xff1a1a1a);
			list.setBackgroundColor(0xff1a1a1a);
		}
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		list.setHorizontalSpacing(Global.scale(4));
		list.setVerticalSpacing(Global.scale(4));
		list.setSelector(R.drawable.photo_album_selector);
		list.setDrawSelectorOnTop(true);
		list.setPadding(Global.scale(4), 0, Global.scale(4), 0);
		list.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		// The long-press edit/delete menu is attached only when the view shows the current user's
		// albums or uid is 0.
		if(uid==Global.uid || uid==0)
			list.setOnItemLongClickListener(this);
		addView(list);
		imgLoader=new ListImageLoaderWrapper(new AlbumCoversAdapter(), list, null);
		
		progress=new ProgressBar(getContext());
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(40), Global.scale(40));
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		addView(progress);
		
		
		noAlbumsView=EmptyView.create(getContext());
		// Uses the same own-albums test as the long-press listener: it picks the empty-state text
		// and shows the create button only to the owner.
		final boolean isMyInterests = (Global.uid==uid || uid==0);
		noAlbumsView.setText(isMyInterests ? R.string.no_albums_me : R.string.no_albums);
		noAlbumsView.setButtonText(R.string.create_album);
		noAlbumsView.setButtonVisible(isMyInterests);
		noAlbumsView.setOnBtnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(callback!=null){
					// A null album tells the callback to create a new album rather than edit one.
					callback.editAlbum(null);
				}
			}
		});
		noAlbumsView.setVisibility(GONE);
		addView(noAlbumsView);
		
		error=(ErrorView)inflate(getContext(), R.layout.error, null);
		error.setOnRetryListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Retry swaps the error view for the spinner and repeats the whole request.
				error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
		error.setVisibility(View.GONE);
		addView(error);
	}
	
	private void loadData(){
		loaded=true;
		currentReq=new PhotosGetAlbums(uid, needSystem).setCallback(new PhotosGetAlbums.Callback(){
			@Override
			public void success(Vector<PhotoAlbum> _albums) {
				// Results are appended with addAll, not swapped in, so the list is expected to be
				// empty when a load starts.
				albums.addAll(_albums);
				progress.setVisibility(View.GONE);
				error.setVisibility(View.GONE);
				updateList();
				// Clearing the reference keeps onDetachedFromWindow from cancelling a request that
				// has already finished.
				currentReq=null;
			}
			@Override
			public void fail(int ecode, String emsg) {
				loaded=false;
				error.setErrorInfo(ecode, emsg);
				Global.showViewAnimated(progress, false, 300);
				Global.showViewAnimated(error, true, 300);
				currentReq=null;
			}
		}).exec(this);
	}
	
	private class AlbumCoversAdapter extends ListImageLoaderAdapter{
		@Override
		public String getImageURL(int item, int num) {
			return albums.get(item).thumbURL;
		}
		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}
		@Override
		public int getItemCount() {
			return albums.size();
		}
		@Override
		public void imageLoaded(final int item, int num, final Bitmap img) {
			// Bitmaps for rows off screen are dropped. For a visible row the child index is the
			// item minus the first visible position: item 7 with first visible 5 updates child 2.
			if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition())
				return;
			post(new Runnable(){
				public void run(){
					View v=list.getChildAt(item-list.getFirstVisiblePosition());
					if(v!=null){
						((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(img);
					}
				}
			});
		}
	}
	
	private class PhotoAlbumsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int pos) {
			// Click handlers index albums directly, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vg) {
			if(v==null){
				v=inflate(getContext(), R.layout.photoalbums_item, null);
				((TextView) v.findViewById(R.id.album_title)).setTypeface(Global.getRobotoLight());
				((TextView) v.findViewById(R.id.album_qty)).setTypeface(Global.getRobotoLight());
			}
			// The height is reapplied on every bind because itemHeight changes after a resize and
			// recycled views keep their old params.
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, itemHeight));
			PhotoAlbum al=albums.get(pos);
			((TextView) v.findViewById(R.id.album_title)).setText(al.title);
			((TextView) v.findViewById(R.id.album_qty)).setText(al.numPhotos>0? Global.langPlural(R.array.album_numphotos, al.numPhotos, getResources()) : getResources().getString(R.string.no_photos));
			// A cached cover is shown at once; otherwise a black placeholder stays until
			// imageLoaded replaces it.
			if(imgLoader.isAlreadyLoaded(al.thumbURL))
				((ImageView)v.findViewById(R.id.album_thumb)).setImageBitmap(imgLoader.get(al.thumbURL));
			else
				((ImageView)v.findViewById(R.id.album_thumb)).setImageDrawable(new ColorDrawable(0xff000000));
			
			return v;
		}
		
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int pos, long	 id) {
		PhotoAlbum al=albums.get(pos);
		if(callback!=null)
			callback.openAlbum(al);
	}
	
	@Override
	public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		// The resize work is posted so the column and adapter changes run later on the UI thread,
		// outside the onSizeChanged call.
		post(new Runnable(){
			public void run(){
				updateSizes(w);
			}
		});
	}
	
	// Columns are about 350 scaled pixels wide; item height keeps a 1.5:1 aspect ratio
	private void updateSizes(final int w){
		// Example, assuming scale(350)=700 and scale(4)=8 with w=1080: 1080/700=1.54 rounds to 2
		// columns, then (540-8)/1.5=354.7 rounds to an itemHeight of 355.
		final int numCols=Math.round((float)w/Global.scale(350));
		list.setNumColumns(numCols);
		itemHeight=Math.round((w/numCols-Global.scale(4))/1.5f);
		adapter.notifyDataSetChanged();
	}
	
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.PHOTO_ADDED");
		filter.addAction("com.syvitix.android.PHOTO_REMOVED");
		// Registered on the application context with a permission, so only senders holding that
		// permission reach the receiver. The matching unregister is in onDetachedFromWindow.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
	}
	
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Cancels a load still in flight so its callback does not touch a detached view.
		if(currentReq!=null)
			currentReq.cancel();
		try{
			// unregisterReceiver throws if the receiver is not registered; that exception is
			// swallowed.
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.syvitix.android.PHOTO_ADDED".equals(intent.getAction())){
				// Each album whose id equals the "aid" extra (default 0) has its count changed and
				// the grid refreshed.
				int aid=intent.getIntExtra("aid", 0);
				for(PhotoAlbum al:albums){
					if(aid==al.id){
						al.numPhotos++;
						updateList();
					}
				}
			}
			if("com.syvitix.android.PHOTO_REMOVED".equals(intent.getAction())){
				int aid=intent.getIntExtra("aid", 0);
				for(PhotoAlbum al:albums){
					if(aid==al.id){
						al.numPhotos--;
						updateList();
					}
				}
				return;
			}
		}
	};
	
	
	/**
	 * An album with a matching id is replaced in place, keeping its grid position; otherwise the
	 * album is appended at the end.
	 */
	public void addOrReplace(PhotoAlbum album){
		for(int i=0;i<albums.size();i++){
			if(albums.get(i).id==album.id){
				albums.set(i, album);
				updateList();
				return;
			}
		}
		albums.add(album);
		updateList();
	}
	
	/**
	 * Removes the first album with this id; an unknown id changes nothing and triggers no refresh.
	 */
	public void remove(int id){
		for(int i=0;i<albums.size();i++){
			if(albums.get(i).id==id){
				albums.remove(i);
				updateList();
				return;
			}
		}
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View v, final int pos, long id){
		final PhotoAlbum al=albums.get(pos);
		// Albums with a negative id get no menu; returning false leaves the long press unhandled.
		if(al.id<0){
			return false;
		}
		// The item order sets which: 0 means edit, 1 means delete.
		new VKAlertDialog.Builder(getContext()).setItems(new String[]{getResources().getString(R.string.edit), getResources().getString(R.string.delete)}, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					editAlbum(pos);
					break;
				case 1:
					deleteAlbum(pos);
					break;
				}
			}
		}).show();
		return true;
	}
	
	private void deleteAlbum(int pos){
		if(callback!=null){
			callback.deleteAlbum(albums.get(pos).id);
		}
	}
	
	private void editAlbum(int pos){
		if(callback!=null){
			callback.editAlbum(albums.get(pos));
		}
	}
	
	/**
	 * Loads only the first time, or again after a failed load cleared loaded.
	 */
	public void onActivate(){
		if(!loaded)
			loadData();
	}
	
	public void onDeactivate(){
		
	}
	
	/**
	 * onPause and onResume stop and restart cover loading together with the host's lifecycle.
	 */
	public void onPause(){
		imgLoader.deactivate();
	}
	public void onResume(){
		imgLoader.activate();
	}
	
	public void invalidateList(){
		// The 10 ms delay posts the invalidation after work already queued on the UI thread.
		postDelayed(new Runnable(){
			public void run(){
				adapter.notifyDataSetInvalidated();
			}
		}, 10);
	}
	
	private void updateList(){
		// Posted so callers from any path run the refresh on the UI thread. Covers are requested
		// 200 ms after the adapter notification, once new rows exist.
		post(new Runnable(){
			public void run(){
				noAlbumsView.setVisibility(albums.size()==0 ? VISIBLE : GONE);
				adapter.notifyDataSetChanged();
				postDelayed(new Runnable(){
					public void run(){
						imgLoader.updateImages();
					}
				}, 200);
			}
		});
	}
	
	/**
	 * Implemented by the host: editAlbum(null) means create, deleteAlbum receives only the id.
	 */
	public interface AlbumActionsCallback{
		public void editAlbum(PhotoAlbum album);
		public void deleteAlbum(int id);
		public void openAlbum(PhotoAlbum album);
	}
}
