/*
 * Displays a swipeable full-screen photo viewer with an action bar, a bottom bar for likes,
 * comments, tags and the description, and a menu of photo actions. onAttach reads the arguments to
 * choose the photo list. The list can come from a parceled list, the static sharedList, or a feed
 * entry whose full list is fetched first. onAttach then builds the view tree in code and connects
 * PhotoView to this fragment's listeners and to a PhotoAdapter. As the user swipes, PhotoView
 * calls onPositionChanged, which moves curPhoto, updates the counter, loads per-photo info on
 * demand and pages in more photos near the end. Menu items, buttons and the bottom bar all act on
 * curPhoto, and PhotoLoader fetches the bitmaps through ImageCache.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.Log;
import com.syvitix.android.Navigate;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.Photo;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.PhotoTag;
import com.syvitix.android.PhotoViewerActivity;
import com.syvitix.android.R;
import com.syvitix.android.ReportContentActivity;
import com.syvitix.android.RepostActivity;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKAlertDialog;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.FaveGetPhotos;
import com.syvitix.android.api.GetFullPhotoList;
import com.syvitix.android.api.PhotosCopy;
import com.syvitix.android.api.PhotosDelete;
import com.syvitix.android.api.PhotosGet;
import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.api.PhotosGetInfo;
import com.syvitix.android.api.PhotosGetTags;
import com.syvitix.android.api.PhotosGetUserPhotos;
import com.syvitix.android.api.WallLike;
import com.syvitix.android.data.Friends;
import com.syvitix.android.ui.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PhotoViewerFragment extends SherlockFragment implements PhotoView.DismissListener, PhotoView.NavigationListener, PhotoView.ZoomListener{

	/**
	 * Bitmap shown as the placeholder while the viewer opens. getThumb returns it until loaded is
	 * true, and it is set back to null once the real list is in place.
	 */
	public static Bitmap sharedThumb=null;
	/**
	 * Copied into photos when the arguments contain "shared_list", so a list can be handed over
	 * without parceling it.
	 */
	public static ArrayList<Photo> sharedList; 
	private View buttonBar;
	private PhotoView photoView;
	private FrameLayout contentView;
	/**
	 * The list the adapter pages over. onAttach may replace it with the argument list or with the
	 * merged full list, and loadMore appends to it.
	 */
	private ArrayList<Photo> photos=new ArrayList<Photo>();
	private Photo curPhoto;
	/**
	 * liking allows only one like request in flight at a time. descrVisible records whether the
	 * description is currently shown, so onZoomChanged animates only when that state flips.
	 */
	private boolean loaded, liking, descrVisible=true;
	/**
	 * total comes from the arguments and is used both for the counter and to decide when to page.
	 * Zero means the counter falls back to photos.size(). A non-zero allUid or aid chooses the
	 * paging source in loadMore.
	 */
	private int maxLikePhotos, maxLikeVisible, total=0, aid=0, aoid=0, allUid=0;
	/**
	 * Set while a loadMore request is running so that repeated position changes near the end do
	 * not send duplicate page requests.
	 */
	private boolean dataLoading=false;
	private String title;
	/**
	 * ActivityManager reports the memory class in megabytes. Below 20, images load in size 'x'
	 * only; otherwise they load in 'y', falling back to 'x'.
	 */
	boolean useSmall=((ActivityManager)VKApplication.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()<20;
	/**
	 * Guards onDismiss so that finish() runs only once, even if PhotoView reports dismissal more
	 * than once.
	 */
	private boolean dismissed=false;

	@Override
	public void onPositionChanged(int pos) {
		// PhotoView can report a position after the fragment is detached, and getString and the
		// activity calls below need an attached activity.
		if(getActivity()==null)
			return;
		// Clamps a position past the end to the last photo. For example, with 5 photos, pos 7
		// becomes 4.
		if(pos>=photos.size())
			pos=photos.size()-1;
		curPhoto=photos.get(pos);
		// Rebuilds the menu so that the visibility rules in onCreateOptionsMenu follow the new
		// curPhoto.
		getSherlockActivity().invalidateOptionsMenu();
		// When the arguments supply a title, the counter goes into the subtitle; otherwise the
		// counter becomes the title. For example, pos 0 with total 120 formats player_num with 1
		// and 120.
		if(title!=null)
			getSherlockActivity().getSupportActionBar().setSubtitle(getString(R.string.player_num, pos+1, total!=0 ? total : photos.size()));
		else
			getActivity().setTitle(getString(R.string.player_num, pos+1, total!=0 ? total : photos.size()));
		if(!curPhoto.infoLoaded)
			loadPhotoInfo();
		updateBottomBar();
		// Pages ahead once the user is within the last two loaded photos. For example, with 100
		// loaded and total 350, pos 98 triggers loadMore because 98 >= 98.
		if((allUid!=0 || aid!=0) && photos.size()<total && pos>=photos.size()-2){
			Log.e("vk", "LOAD MORE!");
			loadMore();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.photo_viewer, menu);
		// Delete is offered only for the user's own photos, and save-to-album only for other
		// owners' photos with a non-zero id. Go-to-album is offered for positive album ids and for
		// the three specific negative ids listed.
		menu.findItem(R.id.delete).setVisible(curPhoto!=null && curPhoto.ownerID==Global.uid);
		menu.findItem(R.id.save_to_album).setVisible(curPhoto!=null && curPhoto.ownerID!=Global.uid && curPhoto.id!=0);
		menu.findItem(R.id.copy_link).setVisible(curPhoto.id!=0);
		menu.findItem(R.id.send_to_friend).setVisible(curPhoto.id!=0);
		menu.findItem(R.id.go_to_album).setVisible(curPhoto.albumID>0 || curPhoto.albumID==-6 || curPhoto.albumID==-7 || curPhoto.albumID==-15);
		menu.findItem(R.id.report).setVisible(curPhoto.ownerID!=Global.uid);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch tests the item id on its own, and the method returns true for every item, so
		// every selection counts as handled.
		if(item.getItemId()==R.id.save){
			savePhoto();
		}
		if(item.getItemId()==R.id.delete){
			// Deletion waits for confirmation; only the positive button calls deletePhoto.
			new VKAlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm)
			.setMessage(R.string.delete_photo_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePhoto();
					
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
		if(item.getItemId()==R.id.copy_link){
			// The link is built from the owner id and the photo id, joined by an underscore.
			String text="http://vk.com/photo"+curPhoto.ownerID+"_"+curPhoto.id;
			ClipboardManager clipboard=(ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
			Toast.makeText(getActivity(), R.string.link_copied, Toast.LENGTH_SHORT).show();
		}
		if(item.getItemId()==R.id.send_to_friend){
			// Wraps the photo as the single attachment of a type 1 NewsEntry. RepostActivity
			// receives it as the parceled "post" extra, with "msg" set to true.
			NewsEntry e=new NewsEntry();
			e.attachments=new ArrayList<>();
			e.attachments.add(new PhotoAttachment(curPhoto));
			e.type=1;
			Intent intent=new Intent(getActivity(), RepostActivity.class);
			intent.putExtra("post", (Parcelable)e);
			intent.putExtra("msg", true);
			startActivity(intent);
		}
		if(item.getItemId()==R.id.save_to_album){
			new PhotosCopy(curPhoto.ownerID, curPhoto.id, curPhoto.accessKey).setCallback(new PhotosCopy.Callback() {
				public void success(int id) {
					Toast.makeText(getActivity(), R.string.saved_to_album, Toast.LENGTH_SHORT).show();
				}
				public void fail(int ecode, String emsg) {
					// An error code of -1 selects err_text; any other code shows the generic error
					// string. The same rule appears in the other failure callbacks.
					Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getActivity()).exec(contentView);
		}
		if(item.getItemId()==R.id.go_to_album){
			// If the photo's album is the one the viewer was opened from (from_album and
			// from_album_oid), finishing returns the user there instead of opening a new album
			// view.
			if(getArguments().getInt("from_album", 0)==curPhoto.albumID && getArguments().getInt("from_album_oid", 0)==curPhoto.ownerID){
				getActivity().finish();
			}else{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/album"+curPhoto.ownerID+"_"+curPhoto.albumID)));
			}
		}
		if(item.getItemId()==R.id.report){
			Intent intent = new Intent(getActivity(), ReportContentActivity.class);
			intent.putExtra("itemID", curPhoto.id);
			intent.putExtra("ownerID", curPhoto.ownerID);
			intent.putExtra("type", "photo");
			startActivity(intent);
		}
		return true;
	}
	
	private void deletePhoto(){
		new PhotosDelete(curPhoto.ownerID, curPhoto.id).setCallback(new PhotosDelete.Callback() {
			public void success() {
				// Broadcasts the album id and photo id so that receivers of PHOTO_REMOVED can drop
				// the photo, then closes the viewer because the shown photo no longer exists.
				Intent intent=new Intent("com.syvitix.android.PHOTO_REMOVED");
				intent.putExtra("aid", curPhoto.albumID);
				intent.putExtra("pid", curPhoto.id);
				getActivity().sendBroadcast(intent);
				getActivity().finish();
			}
			
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}
	
	private void savePhoto(){
		// Downloads go into a folder under external storage, created on first use.
		File dir=new File(Environment.getExternalStorageDirectory(), "VK");
		if(!dir.exists())
			dir.mkdirs();
		// DownloadManager is only available from API 11
		if(Build.VERSION.SDK_INT>=11){
			String url;
			// Uses the URL of the first size present in the order 'w', 'z', 'y', falling back to
			// 'x'.
			if(curPhoto.getImage('w')!=null)
				url=curPhoto.getImage('w').url;
			else if(curPhoto.getImage('z')!=null)
				url=curPhoto.getImage('z').url;
			else if(curPhoto.getImage('y')!=null)
				url=curPhoto.getImage('y').url;
			else
				url=curPhoto.getImage('x').url;
			if(url!=null){
				Uri uri=Uri.parse(url);
				DownloadManager.Request req=new DownloadManager.Request(uri);
				// The saved file is named after the last path segment of the image URL.
				req.setDestinationUri(Uri.fromFile(new File(dir, uri.getLastPathSegment())));
				// From API 14 on, the download also shows a completion notification and is made
				// visible to the media scanner.
				if(Build.VERSION.SDK_INT>=14){
					req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					req.allowScanningByMediaScanner();
				}
				((DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
			}
		}else{
			// Before API 11, the image is copied out of ImageCache directly.
			// MediaScannerConnection is then asked to index the file as image/jpeg so it shows up
			// in galleries.
			String url=curPhoto.getImage('y', 'x').url;
			ImageCache.save(url, new File(dir, Uri.parse(url).getLastPathSegment()).getAbsolutePath());
			Toast.makeText(getActivity(), R.string.photo_save_ok, Toast.LENGTH_SHORT).show();
			MediaScannerConnection.scanFile(getActivity(), new String[]{new File(dir, Uri.parse(url).getLastPathSegment()).getAbsolutePath()}, new String[]{"image/jpeg"}, null);
		}
	}
	
	/**
	 * Updates the UI before the server replies: isLiked and the counter change at once, and only
	 * one request runs at a time. For example, if the user likes and then unlikes before the
	 * reply, the local state ends up false. The success callback then takes the server count, sees
	 * the mismatch, and sends like(false) for that photo.
	 */
	private void like(final boolean state){
		curPhoto.isLiked=state;
		if(state)
			curPhoto.nLikes++;
		else
			curPhoto.nLikes--;
		if(!liking){
			liking=true;
			// Captured so that the callbacks update the photo that was liked, even if the user has
			// since swiped to another one.
			final Photo photo=curPhoto;
			new WallLike(state, curPhoto.ownerID, curPhoto.id, false, 1, 0, curPhoto.accessKey).setCallback(new WallLike.Callback() {
				public void success(int likes, int shares, int view_count) {
					// The server's count replaces the counter that was changed locally.
					photo.nLikes=likes;
					liking=false;
					if(photo.isLiked!=state)
						contentView.post(new Runnable() {
							public void run() {
								Photo shown=curPhoto;
								curPhoto=photo;
								like(photo.isLiked);
								curPhoto=shown;
								updateBottomBar();
							}
						});
					else
						contentView.post(new Runnable() {
							public void run() {
								updateBottomBar();
							}
						});	
				}
				public void fail(int ecode, String emsg) {
					// The local change is rolled back only if no later tap has already changed the
					// state again.
					if(photo.isLiked==state){
						photo.isLiked=!state;
						if(state)
							photo.nLikes--;
						else
							photo.nLikes++;
					}
					liking=false;
					contentView.post(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
							updateBottomBar();
						}
					});
				}
			}).exec();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Makes the action bar background translucent. Before API 14, the window flag provides the
		// full-screen mode.
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_grey_transparent));
		if(Build.VERSION.SDK_INT<14)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if(getArguments().containsKey("title")){
			title=getArguments().getCharSequence("title").toString();
			activity.setTitle(title);
		}
		if(getArguments().containsKey("all_uid")){
			allUid=getArguments().getInt("all_uid");
			total=getArguments().getInt("total");
		}
		if(getArguments().containsKey("aid")){
			aid=getArguments().getInt("aid");
			aoid=getArguments().getInt("oid");
			total=getArguments().getInt("total");
		}
		// Chooses one of three list sources. A plain "list" or "shared_list" is ready immediately;
		// a "feed_entry" needs its full list fetched first.
		if(getArguments().containsKey("list") && !getArguments().containsKey("feed_entry")){
			photos=getArguments().getParcelableArrayList("list");
			curPhoto=photos.get(getArguments().getInt("position", 0));
			loaded=true;
		}else if(getArguments().containsKey("shared_list")){
			photos.addAll(sharedList);
			curPhoto=photos.get(getArguments().getInt("position", 0));
			loaded=true;
		}else{
			// For feed entries, the list argument is shown straight away while GetFullPhotoList
			// fetches the complete set.
			photos=getArguments().getParcelableArrayList("list");
			curPhoto=photos.get(getArguments().getInt("position", 0));
			NewsEntry entry=(NewsEntry)getArguments().getParcelable("feed_entry");
			new GetFullPhotoList(entry).setCallback(new GetFullPhotoList.Callback() {
				public void success(ArrayList<Photo> l) {
					// Merges the lists: each photo already shown removes its match (same id and
					// owner) from the fetched list, and the shown photos are then put at the
					// front. For example, shown [A,B] and fetched [A,B,C,D] become [C,D] and then
					// [A,B,C,D]. The break right after remove stops the inner loop before its
					// iterator sees the change.
					ArrayList<Photo> _photos=photos;
					for(Photo p:_photos){
						for(Photo pp:l){
							if(pp.id==p.id && pp.ownerID==p.ownerID){
								l.remove(pp);
								break;
							}
						}
					}
					l.addAll(0, _photos);
					int pos=getArguments().getInt("position", 0);
					sharedThumb=null;
					photos=l;
					// Replays the position change on the new list, shows the controls, loads users
					// for the added photos, and re-enables the paging that was disabled below.
					onPositionChanged(pos);
					showControls(true, true);
					loadUsers();
					loaded=true;
					photoView.setEnabled(true);
				}
				public void fail(int ecode, String emsg) {
					Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					((PhotoViewerActivity)getActivity()).forceFinish();
				}
			}).exec(activity);
		}
		
		// Stacks the photo view, its overlay and the bottom bar. The bar is full width (-1,
		// MATCH_PARENT), wraps its height (-2, WRAP_CONTENT) and is pinned to the bottom.
		buttonBar=View.inflate(activity, R.layout.photo_viewer_bottom, null);
		contentView=new FrameLayout(activity);
		photoView=new PhotoView(activity);
		contentView.addView(photoView);
		contentView.addView(photoView.getOverlayView());
		contentView.addView(buttonBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
		photoView.setNavigationListener(this);
		photoView.setDismissListener(this);
		photoView.setZoomListener(this);
		
		// The second argument to setThumb tells PhotoView whether the starting photo's image is
		// missing from ImageCache. It uses the same size rule as PhotoLoader.
		if(photos.size()>0){
			Photo p=photos.get(getArguments().getInt("position", 0));
			photoView.setThumb(sharedThumb, !ImageCache.isInCache(useSmall ? p.getImage('x').url : p.getImage('y', 'x').url));
		}else{
			photoView.setThumb(sharedThumb, true);
		}
		// From API 14 on, when the source view's bounds are known, the activity transition is
		// cancelled and the photo animates out of those bounds instead.
		if(curPhoto!=null && curPhoto.viewBounds!=null && Build.VERSION.SDK_INT>=14){
			getActivity().overridePendingTransition(0, 0);
			photoView.animateIn(curPhoto.viewBounds, curPhoto.viewClipTop);
		}
		photoView.setAdapter(new PhotoAdapter());
		
		// For ready lists, the controls start hidden and fade in after 200 ms. For feed entries,
		// they stay hidden and paging is disabled until the full list arrives.
		if((getArguments().containsKey("list") || getArguments().containsKey("shared_list")) && !getArguments().containsKey("feed_entry")){
			photoView.setPosition(getArguments().getInt("position", 0));
			onPositionChanged(getArguments().getInt("position", 0));
			sharedThumb=null;
			showControls(false, false);
			photoView.postDelayed(new Runnable() {
				public void run() {
					showControls(true, true);
				}
			}, 200);
		}else{
			showControls(false, false);
			photoView.setEnabled(false);
			photoView.setPosition(getArguments().getInt("position", 0));
		}
		
		loadUsers();
		
		buttonBar.findViewById(R.id.photo_viewer_comments).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each bottom-bar button does nothing while curPhoto.albumID is Integer.MIN_VALUE.
				if(curPhoto.albumID==Integer.MIN_VALUE)
					return;
				// Builds a type 1 NewsEntry from the photo's fields so that PostViewFragment can
				// show the photo's comments. Flags 8 and 2 carry the liked and can-comment states.
				NewsEntry e=new NewsEntry();
				e.type=1;
				e.postID=curPhoto.id;
				e.ownerID=curPhoto.ownerID;
				e.userID=curPhoto.userID;
				e.attachments.add(new PhotoAttachment(curPhoto));
				e.text=Global.replaceMentions(curPhoto.descr);
				e.time=curPhoto.date;
				e.numLikes=curPhoto.nLikes;
				e.numComments=curPhoto.nComments;
				if(curPhoto.user!=null){
					e.userName=curPhoto.user.fullName;
					e.userPhotoURL=curPhoto.user.photo;
				}
				e.flag(8, curPhoto.isLiked);
				e.flag(2, curPhoto.canComment);
				Bundle args=new Bundle();
				args.putParcelable("entry", e);
				args.putBoolean("photo_viewer", true);
				Navigate.to("PostViewFragment", args, getActivity());
			}
		});
		buttonBar.findViewById(R.id.photo_viewer_likes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(curPhoto.albumID==Integer.MIN_VALUE)
					return;
				like(!curPhoto.isLiked);
			}
		});
		buttonBar.findViewById(R.id.photo_viewer_tags).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(curPhoto.albumID==Integer.MIN_VALUE)
					return;
				showTags();
			}
		});
		// A photo with id 0 gets no bottom bar. showControls also leaves the bar alone in that
		// case, so it stays GONE.
		if(curPhoto.id==0)
			buttonBar.setVisibility(View.GONE);

		// Focus is requested so that the content view receives key events as soon as it is shown.
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.requestFocus();
		// Tapping the photo toggles the action bar and the bottom bar together, with animation.
		photoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showControls(buttonBar.getVisibility()!=View.VISIBLE, true);
			}
		});
		// The background defaults to opaque white when no bg_color argument is given.
		photoView.setBgColor(getArguments().getInt("bg_color", 0xFFFFFFFF));
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		return contentView;
	}

	@Override
	public void onPrepareDismiss() {
		// The dismiss animation targets the source bounds with the top moved down by viewClipTop,
		// so it ends on the visible part of the view. For example, top 100 with clip 20 gives 120.
		if(curPhoto.viewBounds!=null){
			Rect r=new Rect(curPhoto.viewBounds);
			r.top+=curPhoto.viewClipTop;
			photoView.setThumbBounds(r);
		}else{
			photoView.setThumbBounds(null);
		}
		showControls(false, false);
	}
	
	@Override
	public void onDismiss() {
		if(!dismissed){
			dismissed=true;
			getActivity().finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void setBottomBarData(int likes, int comments, int tags, boolean liked, String descr){
		// Always shows the description and marks it visible, whatever the zoom was before. Counts
		// of zero are shown as empty text.
		descrVisible=true;
		buttonBar.findViewById(R.id.photo_viewer_descr).setVisibility(View.VISIBLE);
		((TextView)buttonBar.findViewById(R.id.photo_viewer_descr)).setText(Global.unwrapMentions(descr));
		((TextView)buttonBar.findViewById(R.id.photo_viewer_likes_t)).setCompoundDrawablesWithIntrinsicBounds(liked ? R.drawable.ic_photoview_liked : R.drawable.ic_photoview_like, 0, 0, 0);
		((TextView)buttonBar.findViewById(R.id.photo_viewer_likes_t)).setCompoundDrawablePadding(Global.scale(5));
		((TextView)buttonBar.findViewById(R.id.photo_viewer_likes_t)).setText(likes>0 ? likes+"" : "");
		((TextView)buttonBar.findViewById(R.id.photo_viewer_comments_t)).setText(comments>0 ? comments+"" : "");
		((TextView)buttonBar.findViewById(R.id.photo_viewer_tags_t)).setText(tags>0 ? tags+"" : "");
	}
	
	@Override
	public void onZoomChanged(float zoom, float max, float min) {
		// The description stays visible while zoom is at or below min (the fitted zoom) and fades
		// out above it. It is only animated when visibility actually flips.
		boolean descr=zoom<=min;
		if(descr!=descrVisible){
			descrVisible=descr;
			buttonBar.findViewById(R.id.photo_viewer_descr).clearAnimation();
			Global.showViewAnimated(buttonBar.findViewById(R.id.photo_viewer_descr), descr, 300);
		}
	}

	private void showControls(boolean v, boolean animate){
		// Returns when detached. When hiding, the bar becomes INVISIBLE rather than GONE, which
		// animateOut relies on to tell a hidden bar from a bar that is absent. System UI
		// visibility goes to 0 when showing and to 1, the low-profile flag, when hiding.
		if(getSherlockActivity()==null)
			return;
		if(v){
			getSherlockActivity().getSupportActionBar().show();
			if(curPhoto.id!=0){
				if(animate)
					Global.showViewAnimated(buttonBar, true, 300);
				else
					buttonBar.setVisibility(View.VISIBLE);
				if(Build.VERSION.SDK_INT>=14)
					photoView.setSystemUiVisibility(0);
			}
		}else{
			getSherlockActivity().getSupportActionBar().hide();
			if(curPhoto.id!=0){
				if(animate)
					Global.showViewAnimated(buttonBar, false, 300);
				else
					buttonBar.setVisibility(View.INVISIBLE);
				if(Build.VERSION.SDK_INT>=14)
					photoView.setSystemUiVisibility(1);
			}
		}
	}
	
	private void updateBottomBar(){
		if(curPhoto!=null){
			// The bar shows zeros and an empty description until PhotosGetInfo has filled in the
			// photo.
			if(curPhoto.infoLoaded)
				setBottomBarData(curPhoto.nLikes, curPhoto.nComments, curPhoto.nTags, curPhoto.isLiked, curPhoto.descr);
			else
				setBottomBarData(0, 0, 0, false, "");
		}
	}
	
	private void loadPhotoInfo(){
		if(!curPhoto.infoLoaded){
			// Captured so the result goes to the photo that requested it. updateBottomBar still
			// reads curPhoto, so the bar shows whichever photo is on screen when the reply
			// arrives.
			final Photo photo=curPhoto;
			new PhotosGetInfo(curPhoto.ownerID, curPhoto.id, curPhoto.accessKey).setCallback(new PhotosGetInfo.Callback() {
				public void success(int likes, int comments, int tags, boolean liked, boolean canComment) {
					Log.i("vk", "Can comment "+canComment);
					photo.nLikes=likes;
					photo.nComments=comments;
					photo.nTags=tags;
					photo.isLiked=liked;
					photo.canComment=canComment;
					// Setting infoLoaded stops onPositionChanged from fetching this photo's info
					// again.
					photo.infoLoaded=true;
					updateBottomBar();
				}
				public void fail(int ecode, String emsg) {
					if(getActivity()!=null)
						Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).exec(getActivity());
		}
	}
	
	private void loadUsers(){
		// Collects each distinct userID whose photo has no user yet, fetches those users together,
		// and fills them in by uid. Photos with no matching profile keep a null user.
		ArrayList<Integer> req=new ArrayList<Integer>();
		for(Photo p:photos){
			if(p.user==null && !req.contains(p.userID))
				req.add(p.userID);
		}
		Log.i("vk", "LOAD USERS");
		Friends.getUsers(req, new Friends.GetUsersCallback() {
			public void onUsersLoaded(ArrayList<UserProfile> result) {
				HashMap<Integer, UserProfile> prof=new HashMap<Integer, UserProfile>();
				for(UserProfile u:result){
					prof.put(u.uid, u);
				}
				for(Photo p:photos){
					if(p.user==null)
						p.user=prof.get(p.userID);
				}
			}
		});
	}

	private void loadMore(){
		if(dataLoading)
			return;
		dataLoading=true;
		// Each request uses photos.size() as its offset. The all-photos source pages 100 at a time
		// and the others 500. Sources are tried in order: allUid, then aid above -9000 for the
		// album aoid/aid, then -9000 for PhotosGetUserPhotos, then -9001 for FaveGetPhotos.
		if(allUid!=0){
			new PhotosGetAll(allUid, photos.size(), 100).setCallback(new PhotosGetAll.Callback() {
				public void success(int total, Vector<Photo> _photos) {
					photos.addAll(_photos);
					dataLoading=false;
				}
				public void fail(int ecode, String emsg) {
					dataLoading=false;
				}
			}).exec(getActivity());
		}else if(aid>-9000){
			new PhotosGet(aoid, aid, photos.size(), 500).setCallback(new PhotosGet.Callback() {
				public void success(int total, Vector<Photo> _photos) {
					photos.addAll(_photos);
					dataLoading=false;
				}
				public void fail(int ecode, String emsg) {
					dataLoading=false;
				}
			}).exec(getActivity());
		}else if(aid==-9000){
			dataLoading=true;
			new PhotosGetUserPhotos(aoid, photos.size(), 500).setCallback(new PhotosGetUserPhotos.Callback() {
				public void success(int total, Vector<Photo> _photos) {
					photos.addAll(_photos);
					dataLoading=false;
				}
				public void fail(int ecode, String emsg) {
					dataLoading=false;
				}
			}).exec(getActivity());
		}else if(aid==-9001){
			new FaveGetPhotos(photos.size(), 500).setCallback(new FaveGetPhotos.Callback() {
				public void success(int total, Vector<Photo> photos) {
					if(PhotoViewerFragment.this.photos.size()==0){
						
					}
					PhotoViewerFragment.this.photos.addAll(photos);
					dataLoading=false;
				}
				public void fail(int ecode, String emsg) {
					dataLoading=false;
				}
			}).exec(getActivity());
		}
	}
	
	private void showTags(){
		// Tags are fetched only when the count says there are some and none are cached yet. Later
		// taps reuse curPhoto.tags.
		if(curPhoto.nTags>0 && curPhoto.tags.size()==0){
			new PhotosGetTags(curPhoto.ownerID, curPhoto.id, curPhoto.accessKey).setCallback(new PhotosGetTags.Callback() {
				public void success(ArrayList<PhotoTag> tags) {
					curPhoto.tags=tags;
					doShowTags();
				}
				public void fail(int ecode, String emsg) {
					Toast.makeText(getActivity(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getActivity()).exec(getActivity());
		}else if(curPhoto.tags.size()>0)
			doShowTags();
		else
			Toast.makeText(getActivity(), R.string.photo_no_tags, Toast.LENGTH_SHORT).show();
	}
	
	private void doShowTags(){
		// Lists the tagged users' names. Choosing one opens a profile only when that tag has a
		// positive userID.
		String[] tags=new String[curPhoto.tags.size()];
		for(int i=0;i<curPhoto.tags.size();i++){
			tags[i]=curPhoto.tags.get(i).userName;
		}
		new VKAlertDialog.Builder(getActivity())
		.setTitle(R.string.tags)
		.setItems(tags, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PhotoTag tag=curPhoto.tags.get(which);
				if(tag.userID>0){
					Bundle args=new Bundle();
					args.putInt("id", tag.userID);
					Navigate.to("ProfileFragment", args, getActivity());
				}
			}
		}).show();
	}
	
	public void animateOut(final Runnable onComplete){
		// The photo animates back into its source bounds only when the bounds are known, the
		// orientation matches the "orientation" argument recorded at opening, and the API level is
		// 14 or higher. Otherwise onComplete runs at once with a fast fade-out transition.
		if(curPhoto.viewBounds!=null && getResources().getConfiguration().orientation==getArguments().getInt("orientation", Configuration.ORIENTATION_UNDEFINED) && Build.VERSION.SDK_INT>=14){
			if(buttonBar.getVisibility()!=View.GONE)
				showControls(false, false);
			photoView.animateOut(curPhoto.viewBounds, curPhoto.viewClipTop, onComplete);
		}else{
			onComplete.run();
			getActivity().overridePendingTransition(0, R.anim.fade_out_fast);
		}
	}
	
	/**
	 * Reads photos live, so pages added by loadMore are counted on the next getCount. Each
	 * getPhoto call returns a new PhotoLoader.
	 */
	private class PhotoAdapter implements PhotoView.PhotoViewerAdapter{

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public PhotoView.RunnableFuture<Bitmap> getPhoto(int pos) {
			return new PhotoLoader(photos.get(pos));
		}

		@Override
		public Bitmap getThumb(int pos) {
			// Before the list is ready, every position shows sharedThumb. After that, the first
			// size of the photo found in ImageCache, in p.sizes order, is used.
			if(!loaded)
				return sharedThumb;
			if(pos<0 || pos>=getCount())
				return null;
			Log.i("vk", "get thumb "+pos);
			Photo p=photos.get(pos);
			for(Photo.Image i:p.sizes){
				if(ImageCache.isInCache(i.url))
					return ImageCache.get(i.url);
			}
			return null;
		}

		@Override
		public float getPhotoLoadProgress(int pos) {
			return 0;
		}

		@Override
		public boolean isCached(int pos) {
			if(pos>=0 && pos<photos.size()){
				Photo p=photos.get(pos);
				return ImageCache.isInCache(useSmall ? p.getImage('x').url : p.getImage('y', 'x').url);
			}else
				return false;
		}

		@Override
		public boolean allowZoom(int pos) {
			return true;
		}

		@Override
		public boolean isPhotoLoaded(int pos) {
			return false;
		}

		@Override
		public void requestPhotoDownload(int pos) {
		}

		@Override
		public boolean shouldPreload() {
			// Preloading of neighbouring photos is allowed only when NetworkStateReceiver says the
			// connection is not mobile.
			return !NetworkStateReceiver.isMobile();
		}
		
	}
	
	/**
	 * A future that PhotoView runs. run() blocks in ImageCache.get, and the wrapper exposes the
	 * live request so that cancel can abort it. get() returns bmp without waiting, and isDone
	 * means only that a bitmap exists.
	 */
	private class PhotoLoader implements PhotoView.RunnableFuture<Bitmap>{

		private ImageCache.RequestWrapper wrapper=new ImageCache.RequestWrapper();
		private Photo photo;
		private boolean canceled=false;
		private Bitmap bmp;
		private ImageCache.ProgressCallback progressCallback;
		
		public PhotoLoader(Photo p){
			photo=p;
		}
		
		@Override
		public boolean cancel(boolean mayInterrupt) {
			// Aborts only a request that has already started. The exception is thrown and caught
			// just to log a stack trace of the caller. Whether or not anything was aborted, the
			// method returns true.
			if(wrapper!=null && wrapper.request!=null){
				wrapper.request.abort();
				canceled=true;
			}
			try{
				throw new Exception("CANCELED");
			}catch(Exception x){
				Log.e("vk_photoview", "Canceled", x);
			}
			return true;
		}

		@Override
		public Bitmap get() throws InterruptedException, ExecutionException {
			return bmp;
		}

		@Override
		public Bitmap get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return null;
		}

		@Override
		public boolean isCancelled() {
			return canceled;
		}

		@Override
		public boolean isDone() {
			return bmp!=null;
		}

		@Override
		public void run() {
			canceled=false;
			// Uses the same size rule as isCached and setThumb, so the cache checks match the
			// image that is actually loaded. canceled is reset because PhotoView may run the same
			// loader again.
			bmp=ImageCache.get(useSmall ? photo.getImage('x').url : photo.getImage('y', 'x').url, wrapper, progressCallback, true);
		}

		@Override
		public void setProgressCallback(ImageCache.ProgressCallback cb) {
			progressCallback=cb;
		}
		
	}
}
