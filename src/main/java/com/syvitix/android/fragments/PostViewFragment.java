/*
 * Shows one post as a list header with its comments below, loading comments in pages of 20 counted
 * from the end. offset marks the first comment held; loadComments lowers it for older pages, and
 * the load-more row shows how many remain above it. When the entry arrives without author, text or
 * attachments, loadPost fetches the post first and only then starts the comments. The header's
 * images are read from ImageCache on a worker thread and bound by index, so getHeaderImages and
 * setHeaderImage must agree on their order. Protected hooks for the header, the two request
 * builders and onCommentAdded let subclasses swap the header and the API calls.
 */
package com.syvitix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.ImageAttachment;
import com.syvitix.android.ImageCache;
import com.syvitix.android.LoadMoreCommentsView;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NewsItemView;
import com.syvitix.android.R;
import com.syvitix.android.ThumbAttachment;
import com.syvitix.android.UserProfile;
import com.syvitix.android.cache.NewsfeedCommentsCache;
import com.syvitix.android.cache.UserWallCache;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.posts.ThumbsBlockPostDisplayItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A post (arg "entry") and its comments, oldest first, the last page at once; earlier pages come
 * through the "load more" row above them. A comment typed at the bottom is added to the end, and
 * the new count goes to the caches and to the feeds (POST_UPDATED). Arg "comment" puts the
 * cursor in the comment field.
 */
public class PostViewFragment extends SherlockFragment {
	/**
	 * Replaced by loadPost once the full post arrives; the header and the request builders read
	 * the current value.
	 */
	protected NewsEntry entry;
	/**
	 * Held in server order: older pages go in at the front, and comments sent from here go at the
	 * end.
	 */
	protected ArrayList<Comment> comments=new ArrayList<Comment>();
	protected ListView list;
	protected LoadMoreCommentsView loadMore;
	protected EditText commentEdit;
	protected View header;
	protected ListImageLoaderWrapper imgLoader;
	/** Comments before this index of the whole list are not loaded yet. */
	protected int offset;
	/**
	 * True while a comments request is out; a second loadComments call returns at once and is not
	 * queued.
	 */
	private boolean loading;
	private CommentsAdapter adapter;
	/**
	 * Set by loadPost so onCreateView leaves the first comments load to loadPost's callbacks.
	 */
	private boolean postLoading;

	/**
	 * One comment row. name and photo come from the profiles in the same response and stay null
	 * when the author's profile is missing.
	 */
	protected static class Comment {
		public int id, uid, time;
		public String text, name, photo;
	}

	/**
	 * Fragments need a public no-argument constructor so they can be recreated; the post comes
	 * through the arguments.
	 */
	public PostViewFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b){
		View v=inflater.inflate(R.layout.post_view, null);
		list=(ListView)v.findViewById(R.id.post_view_list);
		commentEdit=(EditText)v.findViewById(R.id.post_view_comment_edit);
		// init must run before createHeader, which binds the entry that init reads from the
		// arguments.
		init();
		header=createHeader(inflater);
		// The header cannot be selected; a subclass that returns null gets no post header.
		if(header!=null)
			list.addHeaderView(header, null, false);
		loadMore=(LoadMoreCommentsView)inflater.inflate(R.layout.loadmore, null);
		loadMore.setVisibility(View.GONE);
		loadMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				loadComments(true);
			}
		});
		FrameLayoutWrap wrap=new FrameLayoutWrap(getActivity());
		wrap.addView(loadMore);
		// The load-more row is a second header, below the post and above the first comment.
		list.addHeaderView(wrap, null, false);
		adapter=new CommentsAdapter();
		list.setAdapter(adapter);
		// No listener is passed, so older comments load only through the load-more row.
		imgLoader=new ListImageLoaderWrapper(new CommentPhotosAdapter(), list, null);
		v.findViewById(R.id.post_view_comment_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				sendComment();
			}
		});
		if(getArguments().getBoolean("comment")){
			commentEdit.requestFocus();
		}
		// When init started loadPost, the comments wait for its result, which can change the
		// offset.
		if(!postLoading)
			loadComments(false);
		return v;
	}

	/**
	 * A frame so the "load more" row can hide without leaving a gap in the header list.
	 */
	private static class FrameLayoutWrap extends android.widget.FrameLayout {
		FrameLayoutWrap(Context c){
			super(c);
		}
	}

	protected void init(){
		entry=getArguments().getParcelable("entry");
		getSherlockActivity().setTitle(entry.type==1 ? R.string.photo : (entry.type==2 ? R.string.video : R.string.wall_post));
		// Starts at the last page: 57 comments give offset 37 and load 37 to 56, while 12 comments
		// give offset 0.
		offset=Math.max(0, entry.numComments-20);
		if(entry.userName==null && entry.text.length()==0 && entry.attachments.size()==0)
			loadPost();
	}

	/**
	 * The post itself when only its ids are known (a link).
	 */
	private void loadPost(){
		postLoading=true;
		// posts takes the owner id and post id joined by an underscore, so owner 5 and post 12
		// give 5_12.
		new APIRequest("wall.getById").param("posts", entry.ownerID+"_"+entry.postID).param("extended", 1).param("photo_sizes", 1).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				try{
					JSONObject resp=r.optJSONObject("response");
					// Reads items from a response object, or takes response itself as the array
					// when it is not an object.
					JSONArray items=resp!=null ? resp.optJSONArray("items") : r.optJSONArray("response");
					if(items==null || items.length()==0){
						// An empty answer still starts the comments load, using the offset from
						// init.
						if(comments.size()==0)
							loadComments(false);
						return;
					}
					// Profiles come only with an object response; the array form gets an empty
					// map.
					NewsEntry e=NewsEntry.parse(items.getJSONObject(0), resp!=null ? NewsEntry.parseProfiles(resp) : new HashMap<Integer, UserProfile>());
					entry=e;
					if(header instanceof NewsItemView){
						((NewsItemView)header).reset();
						// reset clears the old binding before the header is bound to the new
						// entry.
						bindHeader();
					}
					// The offset is computed again from the fetched count, because init saw only
					// the bare entry's count. A post without comments starts no load.
					if(comments.size()==0 && e.numComments>0){
						offset=Math.max(0, e.numComments-20);
						loadComments(false);
					}
				}catch(Exception x){
					com.syvitix.android.Log.w("vk", x);
					if(comments.size()==0)
						loadComments(false);
				}
			}

			@Override
			public void fail(int ecode, String emsg){
				if(comments.size()==0)
					loadComments(false);
			}
		}).exec(getActivity());
	}

	protected View createHeader(LayoutInflater inflater){
		NewsItemView v=(NewsItemView)inflater.inflate(R.layout.news_item_feedback, null);
		// Set before bindHeader because bindHeader and getHeaderImages read the field;
		// onCreateView then assigns the same view.
		header=v;
		bindHeader();
		return v;
	}

	private void bindHeader(){
		NewsItemView v=(NewsItemView)header;
		v.showDateAgo=false;
		// photos and videos, the post's and a repost's own, get the feed's mosaic sizes
		for(ArrayList<Attachment> atts:Arrays.asList(entry.attachments, entry.repostAttachments)){
			ArrayList<ThumbAttachment> thumbs=new ArrayList<ThumbAttachment>();
			for(Attachment a:atts)
				if(a instanceof ThumbAttachment)
					thumbs.add((ThumbAttachment)a);
			// The display item is not kept; only its layout call on these thumbs matters here.
			if(thumbs.size()>0)
				new ThumbsBlockPostDisplayItem(entry, thumbs, false).layout(getActivity());
		}
		v.setData(entry, false, imgLoader);
		final ArrayList<String> urls=getHeaderImages();
		// Cache reads run on a worker thread, and each hit is posted to the UI thread with its
		// index. Null URLs are skipped but keep their index, so positions still match
		// setHeaderImage.
		new Thread(new Runnable(){
			public void run(){
				for(int i=0;i<urls.size();i++){
					if(urls.get(i)==null)
						continue;
					final Bitmap bmp=ImageCache.get(urls.get(i));
					final int idx=i;
					// getActivity is checked for each image, since the fragment may be detached
					// while the thread runs.
					if(bmp!=null && getActivity()!=null){
						getActivity().runOnUiThread(new Runnable(){
							public void run(){
								setHeaderImage(idx, bmp);
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * URLs of the header's images, in the feed's order: the author's photo, a repost's original
	 * author photo, then the image attachments of the repost's own and of the post in the order
	 * of their views.
	 */
	protected ArrayList<String> getHeaderImages(){
		ArrayList<String> l=new ArrayList<String>();
		if(!(header instanceof NewsItemView))
			return l;
		// Index 0 is the author photo, and index 1 is the repost author's photo when flag 32 is
		// set.
		l.add(entry.userPhotoURL);
		if(entry.flag(32))
			l.add(entry.retweetUserPhoto);
		for(ArrayList<Attachment> atts:Arrays.asList(entry.repostAttachments, entry.attachments)){
			for(Attachment a:atts){
				if(a instanceof ImageAttachment)
					l.add(((ImageAttachment)a).getImageURL());
			}
		}
		return l;
	}

	protected void setHeaderImage(int idx, Bitmap bmp){
		if(idx==0){
			((ImageView)header.findViewById(R.id.user_photo)).setImageBitmap(bmp);
			return;
		}
		if(entry.flag(32)){
			if(idx==1){
				((ImageView)header.findViewById(R.id.post_retweet_photo)).setImageBitmap(bmp);
				return;
			}
			// Dropping the repost author's slot makes idx count attachment images from 1.
			idx--;
		}
		// n counts image attachments across the repost's list and then the post's, in the order
		// getHeaderImages added them. Example with flag 32 unset: for a repost with one image and
		// a post with two, idx 3 reaches n==3 at the post's second image.
		int n=0;
		for(int c=0;c<2;c++){
			ArrayList<Attachment> atts=c==0 ? entry.repostAttachments : entry.attachments;
			ViewGroup cont=(ViewGroup)header.findViewById(c==0 ? R.id.post_repost_attach_container : R.id.post_attach_container);
			for(int i=0;i<atts.size();i++){
				Attachment a=atts.get(i);
				if(a instanceof ImageAttachment){
					n++;
					if(n==idx){
						// The attachment's index in its list doubles as the child index in the
						// container; when no such child exists, the bitmap is dropped.
						if(i<cont.getChildCount())
							((ImageAttachment)a).setImage(cont.getChildAt(i), bmp, false);
						return;
					}
				}
			}
		}
	}

	protected APIRequest getCommentsRequest(int offset, int count){
		APIRequest r;
		// Type 1 uses the photo comment methods, type 2 the video ones and any other type the
		// wall; all three then get the same owner, offset, count and extended parameters.
		if(entry.type==1)
			r=new APIRequest("photos.getComments").param("photo_id", entry.postID);
		else if(entry.type==2)
			r=new APIRequest("video.getComments").param("video_id", entry.postID);
		else
			r=new APIRequest("wall.getComments").param("post_id", entry.postID);
		return r.param("owner_id", entry.ownerID).param("offset", offset).param("count", count).param("extended", 1);
	}

	protected APIRequest getAddCommentRequest(String text){
		APIRequest r;
		if(entry.type==1)
			r=new APIRequest("photos.createComment").param("photo_id", entry.postID);
		else if(entry.type==2)
			r=new APIRequest("video.createComment").param("video_id", entry.postID);
		else
			r=new APIRequest("wall.createComment").param("post_id", entry.postID);
		return r.param("owner_id", entry.ownerID).param("message", text);
	}

	/**
	 * older: the page before the first loaded comment; otherwise the page from offset on.
	 */
	protected void loadComments(final boolean older){
		if(loading)
			return;
		loading=true;
		// An older page starts 20 below offset, floored at 0, and its count only fills the gap up
		// to offset: offset 37 gives from 17 and count 20, offset 12 gives from 0 and count 12. A
		// newer page asks for 20 from offset.
		final int from=older ? Math.max(0, offset-20) : offset;
		final int count=older ? offset-from : 20;
		if(older)
			loadMore.showProgress(true);
		getCommentsRequest(from, count).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				loading=false;
				// loading is cleared before the detach check, so a detached fragment does not stay
				// blocked.
				if(getActivity()==null)
					return;
				JSONObject resp=r.optJSONObject("response");
				if(resp==null)
					return;
				HashMap<Integer, UserProfile> profiles=NewsEntry.parseProfiles(resp);
				ArrayList<Comment> page=new ArrayList<Comment>();
				JSONArray items=resp.optJSONArray("items");
				// A missing items array gives an empty page.
				for(int i=0;items!=null && i<items.length();i++){
					JSONObject o=items.optJSONObject(i);
					Comment c=new Comment();
					c.id=o.optInt("id");
					c.uid=o.optInt("from_id");
					c.time=o.optInt("date");
					c.text=o.optString("text");
					UserProfile p=profiles.get(c.uid);
					if(p!=null){
						c.name=p.fullName;
						c.photo=p.photo;
					}
					page.add(c);
				}
				if(older){
					comments.addAll(0, page);
					// Only an older page moves offset, because offset marks the first comment
					// held.
					offset=from;
				}else{
					comments.addAll(page);
				}
				loadMore.showProgress(false);
				// The row stays while comments remain above offset and shows their number, so
				// offset 17 shows 17.
				loadMore.setVisibility(offset>0 ? View.VISIBLE : View.GONE);
				if(offset>0)
					loadMore.setNumComments(offset);
				adapter.notifyDataSetChanged();
				// Starts fetching author photos for the rows now in the list.
				imgLoader.updateImages();
			}

			@Override
			public void fail(int ecode, String emsg){
				loading=false;
				if(getActivity()==null)
					return;
				loadMore.showProgress(false);
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
	}

	private void sendComment(){
		// Trimmed first, so blank or whitespace-only input sends nothing.
		final String text=commentEdit.getText().toString().trim();
		if(text.length()==0)
			return;
		getAddCommentRequest(text).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				if(getActivity()==null)
					return;
				Comment c=new Comment();
				Object resp=r.opt("response");
				// The new id is read from comment_id when the response is an object, otherwise
				// from the response value itself.
				c.id=resp instanceof JSONObject ? ((JSONObject)resp).optInt("comment_id") : r.optInt("response");
				c.uid=Global.uid;
				// Current Unix seconds plus Global.timeDiff.
				c.time=(int)(System.currentTimeMillis()/1000)+Global.timeDiff;
				c.text=text;
				// Name and photo come from stored preferences rather than a request; a missing
				// photo stays null and the row shows a placeholder.
				c.name=getActivity().getSharedPreferences((String)null, 0).getString("username", "");
				c.photo=getActivity().getSharedPreferences((String)null, 0).getString("userphoto", null);
				comments.add(c);
				adapter.notifyDataSetChanged();
				commentEdit.setText("");
				((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
				// Scrolls to the new last row.
				list.setSelection(list.getCount()-1);
				onCommentAdded();
			}

			@Override
			public void fail(int ecode, String emsg){
				if(getActivity()!=null)
					Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	protected void onCommentAdded(){
		// Only the local count goes up; the server's count is not read again.
		entry.numComments++;
		if(header instanceof NewsItemView)
			((NewsItemView)header).updateLikes();
		final Context ctx=getActivity().getApplicationContext();
		// Captured in a final local for the thread, since loadPost can later replace entry.
		final NewsEntry e=entry;
		new Thread(new Runnable(){
			public void run(){
				// The wall cache is updated only for posts owned by the current user; the feed
				// cache is updated every time.
				if(e.ownerID==Global.uid)
					UserWallCache.update(ctx, e.ownerID, e.postID, e.numLikes, e.numComments, e.flag(8));
				NewsfeedCommentsCache.update(ctx, e.ownerID, e.postID, e.numLikes, e.numComments, e.flag(8), e.flag(4));
			}
		}).start();
		Intent intent=new Intent("com.syvitix.android.POST_UPDATED");
		intent.putExtra("owner_id", e.ownerID);
		intent.putExtra("post_id", e.postID);
		intent.putExtra("likes", e.numLikes);
		intent.putExtra("comments", e.numComments);
		intent.putExtra("retweets", e.numRetweets);
		intent.putExtra("liked", e.flag(8));
		intent.putExtra("retweeted", e.flag(4));
		// Sent with the data permission, so only receivers holding it get the new counts.
		getActivity().sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
	}

	@Override
	public void onResume(){
		super.onResume();
		// imgLoader is null until onCreateView has run.
		if(imgLoader!=null)
			imgLoader.activate();
	}

	@Override
	public void onPause(){
		super.onPause();
		if(imgLoader!=null)
			imgLoader.deactivate();
	}

	private class CommentsAdapter extends BaseAdapter {
		@Override
		public int getCount(){
			return comments.size();
		}

		@Override
		public Object getItem(int pos){
			return comments.get(pos);
		}

		@Override
		public long getItemId(int pos){
			return comments.get(pos).id;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent){
			if(view==null)
				view=View.inflate(getActivity(), R.layout.post_comment_item, null);
			Comment c=comments.get(pos);
			((TextView)view.findViewById(R.id.comment_name)).setText(c.name);
			((TextView)view.findViewById(R.id.comment_text)).setText(Global.unwrapMentions(c.text));
			((TextView)view.findViewById(R.id.comment_time)).setText(Global.langDateRelative(c.time, getResources()));
			ImageView img=(ImageView)view.findViewById(R.id.comment_photo);
			if(imgLoader.isAlreadyLoaded(c.photo))
				img.setImageBitmap(imgLoader.get(c.photo));
			else
				img.setImageResource(c.uid<0 ? R.drawable.group_placeholder : R.drawable.user_placeholder);
			return view;
		}
	}

	/**
	 * Item 0 is the header (list position 0 when there is one), the rest are the comments. List
	 * positions count the header views, the loader's items do not, hence the shift below.
	 */
	private class CommentPhotosAdapter extends ListImageLoaderAdapter {
		@Override
		public int getItemCount(){
			return comments.size();
		}

		@Override
		public int getImageCountForItem(int item){
			return 1;
		}

		@Override
		public String getImageURL(int item, int img){
			return comments.get(item).photo;
		}

		@Override
		public void imageLoaded(final int item, int img, final Bitmap bmp){
			list.post(new Runnable(){
				public void run(){
					int pos=item+list.getHeaderViewsCount();
					// Rows outside the visible range are skipped; getView takes the cached bitmap
					// when such a row comes into view.
					if(pos<list.getFirstVisiblePosition() || pos>list.getLastVisiblePosition())
						return;
					View v=list.getChildAt(pos-list.getFirstVisiblePosition());
					if(v!=null && v.findViewById(R.id.comment_photo)!=null)
						((ImageView)v.findViewById(R.id.comment_photo)).setImageBitmap(bmp);
				}
			});
		}
	}
}
