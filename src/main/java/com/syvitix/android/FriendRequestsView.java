/*
 * Loads friend requests with FriendsGetRequests and shows them in a ListView. A progress bar shows
 * while loading, an error view with retry appears on failure, and an empty view appears when there
 * are no rows. A shared requests list feeds two adapters. RequestsAdapter binds the rows and their
 * accept and decline buttons. RequestsImagesAdapter lets ListImageLoaderWrapper fetch each row's
 * photo and its mutual friends' photos. Accept and decline call FriendsAdd or FriendsDelete. On
 * success the request is removed and the friends data is reloaded.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendRequest;
import com.syvitix.android.api.FriendsAdd;
import com.syvitix.android.api.FriendsDelete;
import com.syvitix.android.api.FriendsGetRequests;
import com.syvitix.android.data.Friends;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.ArrayList;

/**
 * Incoming friend requests followed by recommendations (or only recommendations), each with
 * accept and decline buttons.
 */
public class FriendRequestsView extends FrameLayout{
	private ListView list;
	private ProgressBar progress;
	private ErrorView error;
	private ListImageLoaderWrapper imgLoader;
	/**
	 * Index i is row i in RequestsAdapter and item i in RequestsImagesAdapter. Every change is
	 * followed by notifyDataSetChanged so the list does not read stale positions.
	 */
	private ArrayList<FriendRequest> requests=new ArrayList<FriendRequest>();
	private RequestsAdapter adapter;
	/**
	 * When true, loadData drops the incoming requests and keeps only the recommendations. It must
	 * be set before loadData to take effect.
	 */
	private boolean onlyRecommends=false;

	public FriendRequestsView(Context context){
		super(context);
		setBackgroundColor(0xffffffff);
		list=new ListView(context);
		list.setAdapter(adapter=new RequestsAdapter());
		list.setDivider(new ColorDrawable(0xffe5e5e5));
		list.setDividerHeight(Global.scale(1));
		list.setSelector(new ColorDrawable(0));
		addView(list);
		EmptyView empty=EmptyView.create(context);
		empty.setText(R.string.no_friend_requests);
		empty.setButtonVisible(false);
		addView(empty);
		// The list and the empty view start GONE, with only the progress bar showing. Once the
		// list is made visible with an empty adapter, the ListView shows the empty view in its
		// place.
		list.setEmptyView(empty);
		empty.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		progress=new ProgressBar(context);
		addView(progress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		error=(ErrorView)inflate(context, R.layout.error, null);
		error.setVisibility(View.GONE);
		error.setOnRetryListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Retry goes back to the loading state before reloading, so the error view and the
				// progress bar are never shown together.
				error.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
		addView(error);
		imgLoader=new ListImageLoaderWrapper(new RequestsImagesAdapter(), list, null);
	}

	public void setOnlyRecommends(boolean only){
		onlyRecommends=only;
	}

	public void loadData(){
		new FriendsGetRequests(0, 100, onlyRecommends).setCallback(new FriendsGetRequests.Callback(){
			@Override
			public void success(ArrayList<FriendRequest> reqs, ArrayList<FriendRequest> recommendations, int totalCount){
				// The rows are replaced rather than merged, so a retry or reload never duplicates
				// entries. Requests come first, then recommendations.
				requests.clear();
				if(!onlyRecommends)
					requests.addAll(reqs);
				requests.addAll(recommendations);
				progress.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				// Called after the adapter update, so the loader works from the refreshed list.
				imgLoader.updateImages();
			}
			@Override
			public void fail(final int ecode, final String emsg){
				// A parse failure is reported from the network thread
				post(new Runnable(){
					@Override
					public void run(){
						progress.setVisibility(View.GONE);
						error.setErrorInfo(ecode, emsg);
						error.setVisibility(View.VISIBLE);
					}
				});
			}
		}).exec(this);
	}

	/**
	 * The success path shared by accept and decline. Friends.reload(true) refreshes the app's
	 * friends data so it reflects the new friendship or its absence.
	 */
	private void onDone(FriendRequest req){
		requests.remove(req);
		adapter.notifyDataSetChanged();
		Friends.reload(true);
	}

	private void accept(final FriendRequest req){
		new FriendsAdd(req.profile.uid, null).setCallback(new FriendsAdd.Callback(){
			@Override
			public void success(int uid, int result){
				onDone(req);
			}
			@Override
			public void fail(int ecode, String emsg){
				// Code -1 shows err_text and any other code the generic error. The request stays
				// in the list, so the user can try again.
				Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void decline(final FriendRequest req){
		new FriendsDelete(req.profile.uid).setCallback(new FriendsDelete.Callback(){
			@Override
			public void success(int uid, int result){
				onDone(req);
			}
			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private class RequestsAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return requests.size();
		}

		@Override
		public Object getItem(int position){
			return requests.get(position);
		}

		@Override
		public long getItemId(int position){
			return requests.get(position).profile.uid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A recycled row keeps its old texts, images and listeners, so every field, visibility
			// and listener is set again below.
			View v=convertView!=null ? convertView : inflate(getContext(), R.layout.friend_request_item, null);
			final FriendRequest req=requests.get(position);
			((TextView)v.findViewById(R.id.flist_item_text)).setText(req.profile.fullName);
			TextView info=(TextView)v.findViewById(R.id.flist_item_subtext);
			info.setText(req.info);
			info.setVisibility(req.info!=null ? View.VISIBLE : View.GONE);
			TextView msg=(TextView)v.findViewById(R.id.friend_req_message);
			msg.setText(req.message);
			msg.setVisibility(req.message!=null && req.message.length()>0 ? View.VISIBLE : View.GONE);
			setImage((ImageView)v.findViewById(R.id.flist_item_photo), req.profile.photo);
			LinearLayout mutual=(LinearLayout)v.findViewById(R.id.friend_req_mutual);
			// The row's visibility follows numMutualFriends, while the photos come from the
			// separate mutualFriends array.
			mutual.setVisibility(req.numMutualFriends>0 ? View.VISIBLE : View.GONE);
			int n=req.mutualFriends!=null ? req.mutualFriends.length : 0;
			// The mutual row has five ImageViews; the first n show photos and the rest are hidden.
			// For example, 2 mutual friends leave children 0 and 1 visible and 2 to 4 GONE.
			// Entries past the fifth are not shown.
			for(int i=0;i<5;i++){
				ImageView iv=(ImageView)mutual.getChildAt(i);
				iv.setVisibility(i<n ? View.VISIBLE : View.GONE);
				if(i<n)
					setImage(iv, req.mutualFriends[i].photo);
			}
			((TextView)v.findViewById(R.id.friend_req_mutual_count)).setText(Global.langPlural(R.array.num_mutual_friends_req, req.numMutualFriends, getResources()));
			v.findViewById(R.id.friend_req_accept).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view){
					accept(req);
				}
			});
			v.findViewById(R.id.friend_req_decline).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view){
					decline(req);
				}
			});
			return v;
		}

		/**
		 * Only a bitmap the loader already holds is used. Otherwise a placeholder shows until
		 * imageLoaded replaces it.
		 */
		private void setImage(ImageView iv, String url){
			if(url!=null && imgLoader.isAlreadyLoaded(url))
				iv.setImageBitmap(imgLoader.get(url));
			else
				iv.setImageResource(R.drawable.user_placeholder);
		}
	}

	private class RequestsImagesAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount(){
			return requests.size();
		}

		@Override
		public int getImageCountForItem(int item){
			FriendRequest req=requests.get(item);
			// Image 0 is the requester's photo, and images 1 to n are the mutual friends' photos,
			// matching getImageURL's indexing. For example, 3 mutual friends give 4 images.
			return 1+(req.mutualFriends!=null ? req.mutualFriends.length : 0);
		}

		@Override
		public String getImageURL(int item, int image){
			FriendRequest req=requests.get(item);
			return image==0 ? req.profile.photo : req.mutualFriends[image-1].photo;
		}

		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bmp){
			// Runs on the UI thread. A row that is off screen is skipped, because getView binds it
			// again when it scrolls back into view.
			post(new Runnable(){
				@Override
				public void run(){
					// Header rows shift list positions: with one header, item 0 is at position 1.
					// Position minus getFirstVisiblePosition gives the child index.
					int pos=item+list.getHeaderViewsCount();
					if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition())
						return;
					View v=list.getChildAt(pos-list.getFirstVisiblePosition());
					if(v==null)
						return;
					// Image 0 goes to the main photo, and image k goes to child k-1 of the mutual
					// row, matching getView's layout.
					ImageView iv=(ImageView)(image==0 ? v.findViewById(R.id.flist_item_photo) : ((LinearLayout)v.findViewById(R.id.friend_req_mutual)).getChildAt(image-1));
					iv.setImageBitmap(bmp);
				}
			});
		}
	}
}
