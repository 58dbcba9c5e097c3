/*
 * Shows a scrolling grid of video thumbnails for a user, the videos shared with a user, favorites,
 * or a text search, loading them in pages and opening, adding or deleting them from clicks and
 * long-clicks. loadData picks one request by search text and type, appends each page to videos
 * (what the grid shows) and, for non-search loads, to listVideos (the last loaded list), then
 * posts an adapter refresh and image reload through updateList. At most one request is kept in
 * currentRequest; loadData cancels it first, and scrolling to the footer row asks for the next
 * page. Name and photo lookups feed comment opening through the VideoViewCallback host.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FaveGetVideos;
import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsGetById;
import com.syvitix.android.api.VideoAdd;
import com.syvitix.android.api.VideoAlbum;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.VideoGet;
import com.syvitix.android.api.VideoGetAlbums;
import com.syvitix.android.api.VideoGetUserVideos;
import com.syvitix.android.api.VideoSearch;
import com.syvitix.android.api.WallDelete;
import com.syvitix.android.data.Friends;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VideoListView extends FrameLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextView.OnEditorActionListener, ListImageLoaderWrapper.Listener{
	public static final int TYPE_USER=0, TYPE_WITH_USER=1, TYPE_FAVE=2;
	public static final int COMMENTS_REQ = 700;
	/**
	 * videos backs the adapter and the image loader; listVideos keeps the non-search list so that
	 * clearing a search can restore it without a new request.
	 */
	private Vector<VideoFile> videos=new Vector<VideoFile>(), listVideos=new Vector<VideoFile>();
	private GridView list;
	private VideoAdapter adapter;
	/**
	 * moreAvailable decides whether the adapter appends a footer row and whether reaching the last
	 * item loads another page.
	 */
	private boolean dataLoading=false, moreAvailable=true;
	private int uid, type;
	private String searchQuery="", localSearchQuery="", groupName, groupPhoto;
	private boolean firstLoad=true;
	private ProgressBar bigProgress;
	private APIRequest currentRequest=null;
	private int numLocal=0;
	private FrameLayout footerView;
	public boolean selectMode=false;
	private int itemHeight=0;
	private EmptyView emptyView;
	private View focusable;
	private VideoViewCallback callback;
	private ErrorView error;
	public boolean searchHd=false;
	public int searchLength=0;
	private FrameLayout listWrap;
	private Vector<VideoAlbum> albums=null;
	private int currentAlbum=0;

	private ListImageLoaderWrapper imgWrapper;

	private boolean needFullReload=true;

	/**
	 * Fields are set before init because init reads uid and type for the empty-view text and to
	 * start the first load; the AttributeSet constructors leave uid and type at 0, which means
	 * TYPE_USER.
	 */
	public VideoListView(Context context, int _uid, int _type, String _groupName, String _groupPhoto, VideoViewCallback _callback) {
		super(context);

		uid=_uid;
		type=_type;
		groupName=_groupName;
		groupPhoto=_groupPhoto;
		callback=_callback;
		init();
	}

	public VideoListView(Context context, AttributeSet set){
		super(context, set);
		init();
	}
	public VideoListView(Context context, AttributeSet set, int def){
		super(context, set, def);
		init();
	}

	/**
	 * On success the video is added to listVideos only when the grid shows the signed-in user's
	 * own list, so other users' lists and favorites stay unchanged.
	 */
	private void addVideo(final VideoFile vf){
		new VideoAdd(vf.oid, vf.vid).setCallback(new VideoAdd.Callback(){
			public void success(int id){
				if(type==TYPE_USER && (uid==0 || uid==Global.uid)){
					listVideos.add(vf);
				}
				Toast.makeText(getContext(), getResources().getString(R.string.video_added, vf.title), Toast.LENGTH_SHORT).show();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void deleteVideo(final VideoFile vf){
		new VKAlertDialog.Builder(getContext())
		.setMessage(R.string.delete_video_confirm)
		.setTitle(R.string.delete_video)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int which){
				doDeleteVideo(vf);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}

	/**
	 * On success the item is dropped from both lists through removeItem; failure leaves the lists
	 * as they are and only shows a toast.
	 */
	private void doDeleteVideo(final VideoFile vf){
		new WallDelete(vf.oid, vf.vid, 2).setCallback(new WallDelete.Callback(){
			public void success(){
				removeItem(vf.oid, vf.vid);
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(VideoListView.this);
	}

	private void doOpenComments(final String name, final String img, final VideoFile vf){
		if(callback!=null){
			callback.openComments(vf, name, img);
		}
	}

	/**
	 * Builds the view tree: bigProgress and listWrap (grid plus empty view) are siblings inside
	 * this frame, and the error view is added last. listWrap starts hidden; the load callbacks
	 * fade bigProgress out and listWrap in on the first page.
	 */
	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(View.GONE);
		footerView.setPadding(Global.scale(7), Global.scale(7), Global.scale(7), Global.scale(7));
		footerView.addView(pb);

		setBackgroundColor(0xff1a1a1a);

		list=new GridView(getContext());
		list.setAdapter(adapter=new VideoAdapter());
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setCacheColorHint(0xff1a1a1a);
		list.setBackgroundColor(0xff1a1a1a);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		list.setHorizontalSpacing(Global.scale(4));
		list.setVerticalSpacing(Global.scale(4));
		list.setSelector(R.drawable.photo_album_selector);
		list.setDrawSelectorOnTop(true);
		list.setPadding(Global.scale(4), 0, Global.scale(4), 0);
		list.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		listWrap=new FrameLayout(getContext());
		listWrap.addView(list);

		imgWrapper=new ListImageLoaderWrapper(new VideoImagesAdapter(), list, this);

		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
		lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp);
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);

		emptyView=EmptyView.create(getContext());
		emptyView.setText(uid==Global.uid ? R.string.no_videos_me : R.string.no_videos);
		emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
		emptyView.setButtonText(R.string.add_video);
		emptyView.setOnBtnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(callback!=null)
					callback.showAddDialog();
			}
		});
		listWrap.addView(emptyView);
		// The grid shows emptyView by itself whenever the adapter count is zero, that is, no
		// videos and no footer row.
		list.setEmptyView(emptyView);

		listWrap.setVisibility(View.GONE);
		addView(listWrap);

		// Favorites are not loaded here; the host is expected to start them, for example through
		// setType.
		if(type!=TYPE_FAVE)
			loadData();

		error=(ErrorView) inflate(getContext(), R.layout.error, null);
		addView(error);
		error.setVisibility(View.GONE);
		// Retry hides the error and shows the spinner again before reloading from the current
		// offset, which is zero when the error view was shown.
		error.setOnRetryListener(new OnClickListener(){
			public void onClick(View v){
				error.setVisibility(View.GONE);
				bigProgress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
	}

	/**
	 * Finds a display name and photo for the video owner, trying local sources in order before any
	 * network call: the signed-in user's saved prefs, the name carried on the video, the group
	 * this view was opened for, then a group lookup for negative owner ids, and finally a user
	 * lookup.
	 */
	private void openVideoComments(final VideoFile vf){

		if(vf.oid==Global.uid){
			SharedPreferences prefs=getContext().getSharedPreferences((String) null, 0);
			doOpenComments(prefs.getString("username", "DELETED"), prefs.getString("userphoto", ""), vf);
		}else if(vf.ownerName!=null){
			doOpenComments(vf.ownerName, vf.ownerPhoto, vf);
		}else if(vf.oid==uid && groupName!=null){
			doOpenComments(groupName, groupPhoto, vf);
		}else if(vf.oid<0){
			// Negative owner ids denote groups, so the id is negated before the lookup; on failure
			// no comments are opened.
			APIRequest req=new GroupsGetById(new int[]{-vf.oid}).setCallback(new GroupsGetById.Callback(){
				public void success(Group[] groups){
					doOpenComments(groups[0].name, groups[0].photo, vf);
				}
				public void fail(int ecode, String emsg){
				}
			}).wrapProgress(getContext());
			req.exec(VideoListView.this);
		}else{
			final ProgressDialog pdlg=new ProgressDialog(getContext());
			pdlg.setMessage(getResources().getString(R.string.loading));
			pdlg.show();
			ArrayList<Integer> uids=new ArrayList<Integer>();
			uids.add(vf.oid);
			Friends.getUsers(uids, new Friends.GetUsersCallback(){
				public void onUsersLoaded(ArrayList<UserProfile> u){
					pdlg.dismiss();
					doOpenComments(u.get(0).firstName+" "+u.get(0).lastName, u.get(0).photo, vf);
				}
			});
		}
	}

	/**
	 * Waits for the next pre-draw so the selection is applied after the grid has laid out the new
	 * data; the listener removes itself so it runs once.
	 */
	private void scrollToTop(){
		list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			public boolean onPreDraw(){
				list.getViewTreeObserver().removeOnPreDrawListener(this);
				list.setSelection(0);
				return true;
			}
		});
	}

	/**
	 * Posted so the refresh runs on the view's message queue after the current callback; images
	 * are refreshed after the adapter so they match the new positions.
	 */
	private void updateList(){
		post(new Runnable(){
			public void run(){
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
			}
		});
	}

	// one column per ~350dp of width; item height is half of the column width
	private void updateSizes(int width){
		int firstVisible=list.getFirstVisiblePosition();
		int cols=Math.max(1, Math.round(width/(float)Global.scale(350)));
		list.setNumColumns(cols);
		itemHeight=Math.round(((width/cols)-Global.scale(4))/2f);
		adapter.notifyDataSetChanged();
		list.setSelection(firstVisible);
	}

	/**
	 * Entry 0 is "all videos", so dialog index which maps to albums.get(which-1); album id 0 means
	 * no album filter in VideoGet. Picking any entry clears both lists and reloads from offset
	 * zero.
	 */
	public void doShowAlbums(){
		String[] titles=new String[albums.size()+1];
		titles[0]=getResources().getString(R.string.all_videos);
		for(int i=0;i<albums.size();i++)
			titles[i+1]=albums.get(i).title;
		new VKAlertDialog.Builder(getContext())
		.setTitle(R.string.playlists)
		.setItems(titles, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int which){
				int i=which-1;
				if(i==-1){
					currentAlbum=0;
				}
				else{
					currentAlbum=albums.get(i).id;
				}
				videos.clear();
				listVideos.clear();
				updateList();
				bigProgress.setVisibility(View.VISIBLE);
				listWrap.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				footerView.getChildAt(0).setVisibility(View.GONE);
				loadData();
			}
		})
		.show();
	}
	/**
	 * Counts the last loaded non-search list, not the rows currently shown.
	 */
	public int getCount(){
		return listVideos.size();
	}
	/**
	 * A null or empty query returns to the type's own list, with the add button shown only for the
	 * signed-in user's list; any other text runs a remote search with "nothing found" as the empty
	 * text.
	 */
	public void globalSearch(String query){
		if(query==null || query.length()==0){
			listVideos.clear();
			emptyView.setText(uid==Global.uid ? R.string.no_videos_me : R.string.no_videos);
			emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
		}else{
			emptyView.setButtonVisible(false);
			emptyView.setText(R.string.nothing_found);
		}
		list.setSelection(0);
		searchQuery=query==null ? "" : query;
		videos.clear();
		listWrap.setVisibility(View.GONE);
		bigProgress.setVisibility(View.VISIBLE);
		loadData();
	}
	/**
	 * The short delay lets pending layout settle before the adapter rebuilds all item views.
	 */
	public void invalidateList(){
		postDelayed(new Runnable(){
			public void run(){
				adapter.notifyDataSetInvalidated();
			}
		}, 10);
	}
	/**
	 * The offset of every request is videos.size(), so pages append; search pages hold 20 items
	 * and the other types 50. Errors show the full error view only when nothing is loaded yet,
	 * otherwise a toast keeps the loaded items visible.
	 */
	public void loadData(){
		if(currentRequest!=null)
			currentRequest.cancel();
		if(searchQuery.length()>0){
			dataLoading=true;
			currentRequest=new VideoSearch(searchQuery, videos.size(), 20, searchHd, searchLength).setCallback(new VideoSearch.Callback(){
				public void success(Vector<VideoFile> vids){
					currentRequest=null;
					videos.addAll(vids);
					updateList();
					dataLoading=false;
					if(listWrap.getVisibility()==View.GONE){
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(listWrap, true, 300);
						scrollToTop();
					}
					// Search has no total, so paging stops only when a page comes back empty.
					moreAvailable=vids.size()>0;
					footerView.getChildAt(0).setVisibility(!moreAvailable ? View.GONE : View.VISIBLE);
				}
				public void fail(int ecode, String emsg){
					currentRequest=null;
					dataLoading=false;
					if(videos.size()==0){
						error.setErrorInfo(ecode, emsg);
						Global.showViewAnimated(bigProgress, false, 300);
						Global.showViewAnimated(error, true, 300);
					}else{
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
			}).exec(this);
		}else{
			if(type==TYPE_USER){
				dataLoading=true;
				currentRequest=new VideoGet(uid, videos.size(), 50, currentAlbum).setCallback(new VideoGet.Callback(){
					public void success(int total, Vector<VideoFile> vids){
						videos.addAll(vids);
						listVideos.addAll(vids);
						updateList();
						dataLoading=false;
						// Example: total 120 gives 50, then 100 (more), then 120 (no more, footer
						// removed).
						moreAvailable=total>videos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						if(listWrap.getVisibility()==View.GONE){
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(listWrap, true, 300);
							scrollToTop();
						}
						currentRequest=null;
					}
					public void fail(int ecode, String emsg){
						dataLoading=false;
						currentRequest=null;
						if(videos.size()==0){
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(error, true, 300);
						}else{
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				}).exec(this);
			}
			// The type checks are separate ifs, but type holds one value, so one request starts.
			if(type==TYPE_WITH_USER){
				dataLoading=true;
				currentRequest=new VideoGetUserVideos(uid, videos.size(), 50).setCallback(new VideoGetUserVideos.Callback(){
					public void success(int total, Vector<VideoFile> vids){
						videos.addAll(vids);
						listVideos.addAll(vids);
						updateList();
						dataLoading=false;
						moreAvailable=total>videos.size();
						Log.i("vk", "More available = "+moreAvailable);
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						if(listWrap.getVisibility()==View.GONE){
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(listWrap, true, 300);
							scrollToTop();
						}
						currentRequest=null;
					}
					public void fail(int ecode, String emsg){
						dataLoading=false;
						currentRequest=null;
						if(videos.size()==0){
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(error, true, 300);
						}else{
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				}).exec(this);
			}
			if(type==TYPE_FAVE){
				dataLoading=true;
				currentRequest=new FaveGetVideos(videos.size(), 50).setCallback(new FaveGetVideos.Callback(){
					public void success(int total, Vector<VideoFile> _videos){
						videos.addAll(_videos);
						listVideos.addAll(_videos);
						updateList();
						dataLoading=false;
						// Favorites keep paging while pages are non-empty even if total has been
						// reached.
						moreAvailable=_videos.size()>0 || total>videos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						if(listWrap.getVisibility()==View.GONE){
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(listWrap, true, 300);
							scrollToTop();
						}
						currentRequest=null;
					}
					public void fail(int ecode, String emsg){
						dataLoading=false;
						currentRequest=null;
						if(videos.size()==0){
							error.setErrorInfo(ecode, emsg);
							Global.showViewAnimated(bigProgress, false, 300);
							Global.showViewAnimated(error, true, 300);
						}else{
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				}).exec(this);
			}
		}
	}
	/**
	 * Resets the shown rows to the full loaded list and drops the remote search text, so item
	 * clicks open comments again instead of the player.
	 */
	public void localSearch(String query){
		localSearchQuery=query;
		videos.clear();
		videos.addAll(listVideos);
		updateList();
		searchQuery="";
		scrollToTop();
	}
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if(currentRequest!=null){
			currentRequest.cancel();
			currentRequest=null;
			dataLoading=false;
		}
	}
	/**
	 * Runs on key-down, or when the editor action has no key event. An unchanged query does
	 * nothing; an empty query restores listVideos locally with no request, any other text starts a
	 * remote search from offset zero. Returning true consumes the action in all cases.
	 */
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event){
		if(event==null || event.getAction()==KeyEvent.ACTION_DOWN){
			String query=view.getText().toString();
			if(!query.equals(searchQuery)){
				searchQuery=query;
				numLocal=0;
				footerView.getChildAt(0).setVisibility(View.GONE);
				videos.clear();
				if(query.length()==0){
					videos.addAll(this.listVideos);
					updateList();
				}
				else{
					updateList();
					emptyView.setVisibility(View.GONE);
					listWrap.setVisibility(View.GONE);
					bigProgress.setVisibility(View.VISIBLE);
					loadData();
				}
				((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		return true;
	}
	public void onItemClick(AdapterView<?> listView, View container, int pos, long id){
		// the loading footer is not a video
		if(pos<0 || pos>=videos.size())
			return;
		// In select mode the picked video is returned as the "video" extra to the Activity that
		// hosts this view, which then finishes.
		if(selectMode){
			Activity act=(Activity) getContext();
			Intent result=new Intent();
			result.putExtra("video", videos.get(pos));
			act.setResult(Activity.RESULT_OK, result);
			act.finish();
		}else if(searchQuery!=null && searchQuery.length()>0){
			Intent intent=new Intent(getContext(), NewVideoPlayerActivity.class);
			intent.putExtra("file", videos.get(pos));
			getContext().startActivity(intent);
		}else{
			openVideoComments(videos.get(pos));
		}
	}
	/**
	 * Favorites, select mode and the footer row get no menu. The signed-in user's own list outside
	 * a search offers delete; everything else offers adding to the user's videos instead.
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View container, int position, long id){
		if(type==TYPE_FAVE || selectMode || position<0 || position>=videos.size())
			return false;
			// The second menu entry (index 1) differs by branch: delete here, add in the other
			// branch.
			final VideoFile vf=videos.get(position);

		if(searchQuery.length()==0 && (uid==0 || uid==Global.uid)){
			new VKAlertDialog.Builder(getContext())
			.setItems(
					new String[]{getResources().getString(R.string.comments), getResources().getString(R.string.delete)},
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int which){
							switch(which){
								case 0:
									openVideoComments(vf);
									break;
								case 1:
									deleteVideo(vf);
									break;
							}
						}
					}
			)
			.show();
		}else{
			new VKAlertDialog.Builder(getContext())
			.setItems(
					new String[]{getResources().getString(R.string.comments), getResources().getString(R.string.add)},
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int which){
							switch(which){
								case 0:
									openVideoComments(vf);
									break;
								case 1:
									addVideo(vf);
									break;
							}
						}
					}
			)
			.show();
		}
		return true;
	}

	/**
	 * Hides the soft keyboard and drops focus from the search box as soon as the grid starts
	 * scrolling.
	 */
	public void onScrollStarted(){
		Activity act=(Activity) getContext();
		if(act.getCurrentFocus()!=null){
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			act.getCurrentFocus().clearFocus();
		}
	}

	public void onScrollStopped(){
	}

	/**
	 * Needs at least one loaded video so the first page, which init or the setters start, is not
	 * requested twice.
	 */
	public void onScrolledToLastItem(){
		if(!dataLoading && moreAvailable && videos.size()>0)
			loadData();
	}
	@Override
	public void onSizeChanged(final int w, int h, int oldw, int oldh){
		post(new Runnable(){
			public void run(){
				updateSizes(w);
			}
		});
	}

	/**
	 * Pauses and resumes thumbnail loading along with the host lifecycle.
	 */
	public void onPause(){
		imgWrapper.deactivate();
	}
	public void onResume(){
		imgWrapper.activate();
	}

	/**
	 * Stops after the first match; continuing the for-each after removing from videos would throw
	 * a ConcurrentModificationException.
	 */
	public void removeItem(int oid, int vid){
		for(VideoFile f:videos){
			if(f.oid==oid && f.vid==vid){
				videos.remove(f);
				listVideos.remove(f);
				updateList();
				break;
			}
		}
	}

	/**
	 * Forces TYPE_USER because only the VideoGet request takes an album id.
	 */
	public void setAlbum(int aid){
		currentAlbum=aid;
		type=TYPE_USER;
		videos.clear();
		listVideos.clear();
		updateList();
		bigProgress.setVisibility(View.VISIBLE);
		listWrap.setVisibility(View.GONE);
		footerView.getChildAt(0).setVisibility(View.GONE);
		loadData();
		emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
	}

	/**
	 * Clears both lists and hides the grid so the spinner shows until the first page of the new
	 * type arrives; the add button follows the new type.
	 */
	public void setType(int type){
		this.type=type;
		videos.clear();
		listVideos.clear();
		updateList();
		bigProgress.setVisibility(View.VISIBLE);
		listWrap.setVisibility(View.GONE);
		footerView.getChildAt(0).setVisibility(View.GONE);
		loadData();
		emptyView.setButtonVisible((uid==Global.uid || uid==0) && type==TYPE_USER);
	}

	/**
	 * Albums are fetched once and cached in albums; a failed fetch shows nothing and leaves the
	 * cache empty so the next call retries.
	 */
	public void showAlbums(){
		if(albums!=null)
			doShowAlbums();
		else{
			new VideoGetAlbums(uid).setCallback(new VideoGetAlbums.Callback(){
				public void success(List<VideoAlbum> _albums){
					albums=new Vector<VideoAlbum>();
					albums.addAll(_albums);
					doShowAlbums();
				}
				public void fail(int ecode, String emsg){

				}
			}).wrapProgress(getContext()).exec(VideoListView.this);
		}
	}

	/**
	 * Feeds thumbnail URLs to the image loader, one per video; positions past the end, such as the
	 * footer row, give null.
	 */
	private class VideoImagesAdapter extends ListImageLoaderAdapter{

		public int getImageCountForItem(int item){
			return 1;
		}

		public String getImageURL(int position, int imgN){
			String rz=null;
			try{
				rz=position<videos.size() ? videos.get(position).urlBigThumb : null;
			}catch(Exception x){
			}
			return rz;
		}

		public int getItemCount(){
			return videos.size();
		}

		/**
		 * Only visible positions are updated, and the child index is the position minus the first
		 * visible position because the grid reuses child views.
		 */
		public void imageLoaded(final int position, int imgN, final Bitmap bm){
			if(position>=list.getFirstVisiblePosition() && position<=list.getLastVisiblePosition()){
				post(new Runnable(){
					public void run(){
						View itemView=list.getChildAt(position-list.getFirstVisiblePosition());
						if(itemView!=null && itemView.findViewById(R.id.album_thumb)!=null){
							((ImageView)itemView.findViewById(R.id.album_thumb)).setImageBitmap(bm);
						}
					}
				});
			}
		}

	}

	/**
	 * The row at index videos.size() is the loading footer (view type 1), present only while
	 * moreAvailable is true.
	 */
	private class VideoAdapter extends BaseAdapter{
		public int getItemViewType(int position){
			return position==videos.size() ? 1 : 0;
		}
		public int getViewTypeCount(){
			return 2;
		}
		public int getCount(){
			return videos.size()+(moreAvailable ? 1 : 0);
		}

		public Object getItem(int pos){
			return null;
		}

		public long getItemId(int pos){
			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			View view;
			if(position==videos.size()){
				if(convertView==null){

					FrameLayout wrap=new FrameLayout(getContext());
					view=wrap;

					ProgressBar pb=new ProgressBar(getContext());
					pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));
					wrap.addView(pb, new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30), Gravity.CENTER));
					wrap.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Global.scale(50)));
				}else{
					view=convertView;
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Global.scale(50)));
				}
				return view;
			}
			// Recycled views lacking album_title are footer views, so a fresh item layout is
			// inflated instead of reusing them.
			if(convertView==null || convertView.findViewById(R.id.album_title)==null){
				view=inflate(getContext(), R.layout.video_list_item, null);
				Drawable play=getResources().getDrawable(R.drawable.ic_video_list_play);
				play.setBounds(0, 0, play.getIntrinsicWidth(), play.getIntrinsicHeight());
				((TextView)view.findViewById(R.id.album_qty)).setCompoundDrawables(play, null, null, null);
				((TextView)view.findViewById(R.id.album_qty)).setCompoundDrawablePadding(Global.scale(5));
			}else{
				view=convertView;
			}

			// Height is reapplied on each bind because updateSizes may have changed itemHeight
			// since the view was created.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, itemHeight));
			VideoFile vid=new VideoFile();
			try{
				vid=videos.get(position);
			}catch(Exception x){
			}

			String dt;
			// Example: 3725 seconds shows 1:02:05 and 125 shows 2:05; exactly 3600 takes the short
			// form, 60:00. A duration of zero hides the label.
			if(vid.duration>3600)
				dt=String.format("%d:%02d:%02d", vid.duration/3600, (vid.duration%3600)/60, vid.duration%60);
			else
				dt=String.format("%d:%02d", vid.duration/60, vid.duration%60);

			((TextView)view.findViewById(R.id.album_title)).setText(vid.title);
			((TextView)view.findViewById(R.id.album_qty)).setText(dt);
			((TextView)view.findViewById(R.id.album_title)).setTypeface(Global.getRobotoLight());
			((TextView)view.findViewById(R.id.album_qty)).setTypeface(Global.getRobotoLight());
			view.findViewById(R.id.album_qty).setVisibility(vid.duration>0 ? View.VISIBLE : View.GONE);

			// A cached bitmap is shown at once; otherwise the slot is cleared so a recycled view
			// does not show another video's thumbnail until imageLoaded fills it.
			if(imgWrapper.isAlreadyLoaded(vid.urlBigThumb)){
				((ImageView)view.findViewById(R.id.album_thumb)).setImageBitmap(imgWrapper.get(vid.urlBigThumb));
			}else{
				((ImageView)view.findViewById(R.id.album_thumb)).setImageBitmap(null);
			}

			return view;
		}
	}

	/**
	 * Implemented by the host to show the add-video dialog from the empty view and to open
	 * comments once owner name and photo are known.
	 */
	public static interface VideoViewCallback{
		public void showAddDialog();
		public void openComments(VideoFile vid, String name, String photo);
	}

}
