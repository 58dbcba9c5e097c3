/*
 * Shows an album's photos as a grid of square cells and pages through them. photos.size() serves
 * as the next offset, and the server's total tells when to stop. onAttach builds every view,
 * registers a receiver for removed photos and starts the first load. Scrolling to the last cell
 * loads the next page through the ListImageLoaderWrapper listener, while dataLoading keeps two
 * requests from overlapping. Thumbnails fetched by the image loader are painted into whichever
 * cell holds the item. For the owner's real albums, a menu item picks a gallery image and passes
 * it to the upload screen. onDetach cancels any pending request and drops the receiver.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Navigate;
import com.syvitix.android.Photo;
import com.syvitix.android.R;
import com.syvitix.android.SendSinglePhotoActivity;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.FaveGetPhotos;
import com.syvitix.android.mediapicker.GalleryPickerActivity;
import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosGet;
import com.syvitix.android.api.PhotosGetUserPhotos;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The photos of one album in a grid, loaded page by page. Album id -9000 is the photos a user is
 * tagged on, -9001 the photos the user liked. A tap opens the viewer on that photo, or with
 * "select" hands the photo back to the caller.
 */
public class PhotoListFragment extends SherlockFragment implements ListImageLoaderWrapper.Listener {

	/**
	 * Page size of each request; it is also the offset step, since the offset is the number of
	 * photos already held.
	 */
	private static final int PAGE=100;
	private static final int PICK_RESULT=104;
	private PhotoAlbum album;
	/**
	 * Grows by appending pages in server order and shrinks when a PHOTO_REMOVED broadcast matches.
	 * The grid adapter, the image adapter and openPhoto all index into it by position.
	 */
	private ArrayList<Photo> photos=new ArrayList<Photo>();
	/**
	 * Count reported by the last page, lowered by one per removed photo; paging stops once
	 * photos.size() reaches it.
	 */
	private int total;
	/**
	 * True while a request is out; onScrolledToLastItem checks it so repeated scroll events do not
	 * start a second page.
	 */
	private boolean dataLoading;
	private FrameLayout contentView;
	private GridView grid;
	private ProgressBar progress;
	private ErrorView error;
	private EmptyView emptyView;
	private PhotosAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	/**
	 * The request in flight, held so onDetach can cancel it; both callbacks clear it.
	 */
	private APIRequest currentReq;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The album argument is required; every later step reads its id, owner and title.
		album=getArguments().getParcelable("album");
		if(!getArguments().getBoolean("nohead"))
			activity.setTitle(album.title);

		contentView=new FrameLayout(activity);
		grid=new GridView(activity);
		// Columns are at least 100 scaled pixels wide and stretched to fill the width;
		// PhotosAdapter makes each cell's height follow its width.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(Global.scale(100));
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setHorizontalSpacing(Global.scale(3));
		grid.setVerticalSpacing(Global.scale(3));
		grid.setPadding(Global.scale(3), Global.scale(3), Global.scale(3), Global.scale(3));
		// With clipping off, the padding scrolls with the content instead of staying as a fixed
		// border.
		grid.setClipToPadding(false);
		grid.setSelector(R.drawable.photo_album_selector);
		grid.setDrawSelectorOnTop(true);
		grid.setAdapter(adapter=new PhotosAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				openPhoto(pos);
			}
		});
		contentView.addView(grid);
		// The wrapper loads thumbnails for the visible cells and reports scroll events back to
		// this fragment through the Listener methods.
		imgLoader=new ListImageLoaderWrapper(new PhotosImageAdapter(), grid, this);

		progress=new ProgressBar(activity);
		// -2 is WRAP_CONTENT, so the spinner keeps its own size and sits centered.
		contentView.addView(progress, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		emptyView=EmptyView.create(activity);
		emptyView.setText(R.string.no_photos);
		emptyView.setButtonVisible(false);
		emptyView.setVisibility(View.GONE);
		contentView.addView(emptyView);
		error=(ErrorView)View.inflate(activity, R.layout.error, null);
		error.setOnRetryListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The error view appears only when the first page fails, so photos is empty here
				// and the retried request starts at offset 0.
				error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
		error.setVisibility(View.GONE);
		contentView.addView(error);

		IntentFilter filter=new IntentFilter("com.syvitix.android.PHOTO_REMOVED");
		// Registered here and unregistered in onDetach, so the receiver lives as long as the
		// fragment stays attached.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
		loadData();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Photos can be added to one's own real albums.
		if(album.oid==Global.uid && album.id>0 && !getArguments().getBoolean("nohead") && !getArguments().getBoolean("select"))
			inflater.inflate(R.menu.photo_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.add_photo){
			Intent intent=new Intent(getActivity(), GalleryPickerActivity.class);
			// Single mode with a limit of one; only the first path of the returned images list is
			// used.
			intent.putExtra("selection_limit", 1);
			intent.putExtra("single_mode", true);
			startActivityForResult(intent, PICK_RESULT);
			return true;
		}
		return false;
	}

	/**
	 * The picked photo goes on to get its caption and be uploaded into this album.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==PICK_RESULT && resultCode==Activity.RESULT_OK){
			HashMap<String, String> req=new HashMap<String, String>();
			// aid tells the upload screen which album receives the photo; the album title goes
			// along under info.
			req.put("aid", album.id+"");
			Intent intent=new Intent(getActivity(), SendSinglePhotoActivity.class);
			intent.putExtra("file", data.getStringArrayListExtra("images").get(0));
			intent.putExtra("req_params", req);
			intent.putExtra("info", album.title);
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return contentView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels a page still in flight so its callback does not update the views of a detached
		// fragment.
		if(currentReq!=null)
			currentReq.cancel();
		try{
			// unregisterReceiver throws when the receiver is not registered, so the call sits in a
			// try block.
			VKApplication.context.unregisterReceiver(receiver);
		}catch(Exception x){}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Thumbnails are fetched only between onResume and onPause.
		imgLoader.activate();
	}

	@Override
	public void onPause() {
		super.onPause();
		imgLoader.deactivate();
	}

	private void loadData(){
		dataLoading=true;
		// The three branches differ only in the request. Each asks for PAGE photos starting at
		// photos.size() and routes the result to the same onLoaded and onFailed.
		int aid=album.id;
		if(aid==-9001){
			currentReq=new FaveGetPhotos(photos.size(), PAGE).setCallback(new FaveGetPhotos.Callback() {
				public void success(int total, Vector<Photo> _photos) {
					onLoaded(total, _photos);
				}
				public void fail(int ecode, String emsg) {
					onFailed(ecode, emsg);
				}
			}).exec(contentView);
		}else if(aid==-9000){
			currentReq=new PhotosGetUserPhotos(album.oid, photos.size(), PAGE).setCallback(new PhotosGetUserPhotos.Callback() {
				public void success(int total, Vector<Photo> _photos) {
					onLoaded(total, _photos);
				}
				public void fail(int ecode, String emsg) {
					onFailed(ecode, emsg);
				}
			}).exec(contentView);
		}else{
			currentReq=new PhotosGet(album.oid, aid, photos.size(), PAGE).setCallback(new PhotosGet.Callback() {
				public void success(int total, Vector<Photo> _photos) {
					onLoaded(total, _photos);
				}
				public void fail(int ecode, String emsg) {
					onFailed(ecode, emsg);
				}
			}).exec(contentView);
		}
	}

	private void onLoaded(int total, Vector<Photo> _photos){
		currentReq=null;
		// Each page replaces total; it is not added up.
		this.total=total;
		// Pages are appended, so they must arrive in order; dataLoading keeps at most one request
		// out.
		photos.addAll(_photos);
		progress.setVisibility(View.GONE);
		emptyView.setVisibility(photos.size()==0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		// Posted so the image loader runs after the grid has laid out the new cells and can see
		// which ones are visible.
		grid.post(new Runnable(){
			public void run(){
				imgLoader.updateImages();
			}
		});
		dataLoading=false;
	}

	private void onFailed(int ecode, String emsg){
		currentReq=null;
		dataLoading=false;
		// Only a failed first page replaces the grid with the error view. A failed later page
		// keeps the photos and shows a toast, and the next scroll to the end tries again.
		if(photos.size()==0){
			error.setErrorInfo(ecode, emsg);
			Global.showViewAnimated(progress, false, 300);
			Global.showViewAnimated(error, true, 300);
		}else{
			// Code -1 gets the err_text message; other codes get the generic error string.
			Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	private void openPhoto(int pos){
		// In select mode the tapped photo goes back to the calling activity, which finishes, and
		// the viewer is not opened.
		if(getArguments().getBoolean("select")){
			Intent result=new Intent();
			result.putExtra("photo", photos.get(pos));
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
			return;
		}
		// The visible cells give the viewer the bounds to open from and close back to.
		int[] gridXY={0, 0};
		grid.getLocationOnScreen(gridXY);
		// Every visible cell, not just the tapped one, gets its screen rect, so the viewer can
		// animate back to whichever photo it ends on. viewClipTop is how far a cell reaches above
		// the grid's top edge: a cell at y=40 in a grid at y=100 gets 60, and a fully visible cell
		// gets 0.
		for(int i=0;i<grid.getChildCount();i++){
			View v=grid.getChildAt(i);
			// Child i of the grid shows adapter position getFirstVisiblePosition()+i.
			Photo p=photos.get(grid.getFirstVisiblePosition()+i);
			int[] xy={0, 0};
			v.getLocationOnScreen(xy);
			p.viewBounds=new Rect(xy[0], xy[1], xy[0]+v.getWidth(), xy[1]+v.getHeight());
			p.viewClipTop=Math.max(0, gridXY[1]-xy[1]);
		}
		// The tapped cell's current bitmap is passed on so the viewer can show it at once. A cell
		// still showing the placeholder color holds no BitmapDrawable and is skipped.
		View cell=grid.getChildAt(pos-grid.getFirstVisiblePosition());
		if(cell!=null){
			Drawable d=((ImageView)cell).getDrawable();
			if(d instanceof BitmapDrawable)
				PhotoViewerFragment.sharedThumb=((BitmapDrawable)d).getBitmap();
		}
		Bundle args=new Bundle();
		// A long list goes by the static field rather than through the intent, which has a size
		// limit.
		if(photos.size()>50){
			PhotoViewerFragment.sharedList=new ArrayList<Photo>(photos);
			args.putBoolean("shared_list", true);
		}else{
			args.putParcelableArrayList("list", photos);
		}
		// position indexes the list passed on, which holds this fragment's photos in the same
		// order.
		args.putInt("position", pos);
		args.putInt("aid", album.id);
		args.putInt("oid", album.oid);
		args.putInt("total", total);
		args.putCharSequence("title", album.title);
		args.putInt("from_album", album.id);
		args.putInt("from_album_oid", album.oid);
		args.putInt("orientation", getResources().getConfiguration().orientation);
		Navigate.to("PhotoViewerFragment", args, getActivity(), true, -1, -1);
	}

	public void onScrollStarted() {
	}

	public void onScrollStopped() {
	}

	/**
	 * Loads the next page only when none is pending and fewer photos are held than reported.
	 * Example: 100 held of 250 loads from offset 100, and 250 of 250 does nothing.
	 */
	public void onScrolledToLastItem() {
		if(!dataLoading && photos.size()<total)
			loadData();
	}

	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A match needs both the photo id and the album id. Only the first match is removed,
			// and the method returns at once, so the loop index never goes stale.
			int pid=intent.getIntExtra("pid", 0);
			for(int i=0;i<photos.size();i++){
				if(photos.get(i).id==pid && photos.get(i).albumID==intent.getIntExtra("aid", 0)){
					photos.remove(i);
					// total drops together with the list so the paging test in
					// onScrolledToLastItem stays in step.
					total--;
					adapter.notifyDataSetChanged();
					emptyView.setVisibility(photos.size()==0 ? View.VISIBLE : View.GONE);
					return;
				}
			}
		}
	};

	private class PhotosAdapter extends BaseAdapter{
		public int getCount() {
			return photos.size();
		}

		public Object getItem(int pos) {
			return photos.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View v, ViewGroup parent) {
			// Cells are plain ImageViews created on demand and reused by the grid.
			if(v==null){
				v=new ImageView(getActivity()){
					@Override
					protected void onMeasure(int w, int h){
						// The width spec is used for both sides, and the height is then forced to
						// the measured width, so each cell stays square at whatever width the
						// stretched column gets.
						super.onMeasure(w, w);
						setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
					}
				};
				((ImageView)v).setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// PhotosImageAdapter asks getImage for the same pair of sizes, so the URL keys match
			// and isAlreadyLoaded finds what the loader fetched.
			String url=photos.get(pos).getImage('m', 'x').url;
			if(imgLoader.isAlreadyLoaded(url))
				((ImageView)v).setImageBitmap(imgLoader.get(url));
			else
				((ImageView)v).setImageDrawable(new ColorDrawable(0xffe0e0e0));
			return v;
		}
	}

	/**
	 * Describes photos to the image loader as one image per item, with the same URL the grid cells
	 * use.
	 */
	private class PhotosImageAdapter extends ListImageLoaderAdapter{
		public int getItemCount() {
			return photos.size();
		}

		public int getImageCountForItem(int item) {
			return 1;
		}

		public String getImageURL(int item, int img) {
			return photos.get(item).getImage('m', 'x').url;
		}

		public void imageLoaded(final int item, int img, final Bitmap bitmap) {
			// The bitmap is posted to the grid's thread before any view is touched. getChildAt
			// gives null for a cell scrolled out of view, which is then skipped; getView takes the
			// bitmap from the loader when that cell returns.
			grid.post(new Runnable(){
				public void run(){
					View v=grid.getChildAt(item-grid.getFirstVisiblePosition());
					if(v!=null)
						((ImageView)v).setImageBitmap(bitmap);
				}
			});
		}
	}
}
