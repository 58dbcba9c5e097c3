/*
 * Binds one news-feed entry to a list row and keeps the row in step with it. setData fills the
 * name, repost header, text, counters and attachment containers, and the row must be emptied with
 * reset before it takes another entry. The static addAttachments builds the attachment views and
 * wires photo taps to openPhotoList, which records where each photo sits on screen and opens the
 * photo viewer. The like button changes the entry locally first, then sends one WallLike request
 * at a time and settles the result against any later taps. The row listens to its parent's
 * pre-draw pass so updateAttachViews can create deferred attachment views as they come into view,
 * and updateInfoLine redraws the date and counters line.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.WallLike;
import com.syvitix.android.data.Friends;
import com.syvitix.android.fragments.PhotoViewerFragment;
import com.syvitix.android.ui.FlowLayout;
import com.syvitix.android.ui.ListImageLoaderWrapper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registered as a pre-draw listener in onAttachedToWindow, so onPreDraw runs before each frame the
 * list draws.
 */
public class NewsItemView extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener {
	private TextView name, retweetName, retweetTime, retweetText, post;
	private FlowLayout attachContainer, repostAttachContainer;
	private ImageView retweetPhoto;
	private TextView postComments, postLikes, postReposts;
	/**
	 * The entry being shown: null between reset and setData, and setData throws if it is not null.
	 */
	NewsEntry e=null;
	/**
	 * When false, updateInfoLine shows an absolute date instead of a relative one.
	 */
	public boolean showDateAgo = true;
	/**
	 * Last relative date text shown, written by updateInfoLine and compared in updateDate so an
	 * unchanged date causes no redraw.
	 */
	String ta = "";
	int nlikes = 0;
	/**
	 * Shared playlist that updateAttachViews hands to deferred audio views; reset sets it to null.
	 */
	protected AudioFile[] audioPlaylist;
	/**
	 * Placeholders for deferred attachments, matched to e.attachments by index: rect gives the
	 * position and view stays null until the view is built.
	 */
	private ArrayList<AttachmentViewInfo> attViews=new ArrayList<AttachmentViewInfo>();
	/**
	 * Click listener for deferred photo views, which carry their attachment index as the
	 * R.id.photo_image tag.
	 */
	protected OnClickListener photoClickListener;
	boolean imgRemoved=true;
	private long lst;
	private boolean photosMode=false;
	private ListImageLoaderWrapper imgLoader;
	private OnInfoUpdateListener updListener;
	/**
	 * True while a WallLike request is running; taps meanwhile change only local state, and the
	 * callback sends a follow-up if needed.
	 */
	private boolean liking=false;

	public NewsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public NewsItemView(Context context) {
		super(context);
	}
	
	@Override
	public void onAttachedToWindow(){
		// Registers on the parent's observer, so the callback fires whenever the list draws, for
		// example while scrolling.
		super.onAttachedToWindow();
		((View)getParent()).getViewTreeObserver().addOnPreDrawListener(this);
	}
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		getViewTreeObserver().removeOnPreDrawListener(this);
	}
	
	/**
	 * Builds a view for each attachment and adds it to the container with id container inside
	 * item. A first pass collects the photos (albums excluded) and the audio files, so that each
	 * view built in the second pass can be handed the whole list. A non-null e gives list-sized
	 * views, otherwise full views. Example: atts [photo, audio, photo, album] gives two photos
	 * with indexes 0 and 1 and a one-track playlist.
	 */
	public static void addAttachments(final View item, ArrayList<Attachment> atts, final NewsEntry e, int container){
		Log.i("vk", "begin add atts");
		long st=System.currentTimeMillis();
		final ArrayList<Photo> photos=new ArrayList<Photo>();
		int idx=0, pidx=0;
		ArrayList<AudioFile> audios=new ArrayList<AudioFile>();
		int numPhotos=0;
		for(Attachment a:atts){
			if(a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)){
				numPhotos++;
				photos.add(new Photo((PhotoAttachment)a));
			}
			if(a instanceof AudioAttachment){
				AudioAttachment aa=(AudioAttachment)a;
				audios.add(new AudioFile(aa.aid, aa.oid, aa.artist, aa.title, aa.duration, null));
			}
		}
		// Stays null when there is no audio; otherwise one array is shared by every audio view.
		AudioFile[] playlist=null;
		if(audios.size()>0)
			playlist=audios.toArray(new AudioFile[audios.size()]);
		View lastImg=null;
		for(Attachment a:atts){
			if(a==null)
				continue;
			View view;
			if(e!=null)
				view=a.getViewForList(item.getContext(), null);
			else
				view=a.getFullView(item.getContext());
			
			logtime(st);
			// pidx counts only photo views, so it indexes the photos list, not the container's
			// children.
			if(numPhotos>0 && a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)){
				new Photo((PhotoAttachment)a);
				// A per-iteration copy, because the anonymous listener needs a fixed index.
				final int _idx=pidx;
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						openPhotoList(_idx, v, photos, e, item, container);
					}
				});
				pidx++;
				// A lone photo is aligned to the top-left instead of using its default scaling.
				if(numPhotos==1){
					((ImageView)view).setScaleType(ImageView.ScaleType.FIT_START);
				}
			}
			// Both passes walk atts in the same order, so idx equals this track's index in
			// playlist.
			if(a instanceof AudioAttachment){
				AudioAttachView aav=(AudioAttachView)view;
				aav.playlist=playlist;
				aav.playlistPos=idx;
				idx++;
			}
			if(a instanceof ThumbAttachment || a instanceof DocumentAttachment){
				lastImg=view;
			}
			logtime(st);
			((ViewGroup)item.findViewById(container)).addView(view);
			logtime(st);
		}
		// The last thumbnail or document view gets breakAfter, so the FlowLayout starts a new line
		// after it; views without layout params are left as they are.
		if(lastImg!=null){
			FlowLayout.LayoutParams lp=(FlowLayout.LayoutParams)lastImg.getLayoutParams();
			if(lp!=null){
				lp.breakAfter=true;
				lastImg.setLayoutParams(lp);
			}
		}
		logtime(st);
		Log.i("vk", "end add atts");
	}
	
	/**
	 * Logs the milliseconds elapsed since time.
	 */
	private static void logtime(long time){
		Log.d("vk", "- "+(System.currentTimeMillis()-time));
	}
	
	/**
	 * Pairs the container's i-th child with the i-th photo for the first min(children, photos)
	 * entries and stores its on-screen rectangle and clipped top in the photo, then opens
	 * PhotoViewerFragment at idx.
	 */
	private static void openPhotoList(int idx, View v, ArrayList<Photo> photos, NewsEntry e, View parent, int container){
		ViewGroup cont=(ViewGroup) parent.findViewById(container);
		for(int i=0;i<Math.min(cont.getChildCount(), photos.size());i++){
			View view=cont.getChildAt(i);
			int[] xy={0,0};
			view.getLocationOnScreen(xy);
			photos.get(i).viewBounds=new Rect(xy[0], xy[1], xy[0]+view.getWidth(), xy[1]+view.getHeight());
			
			// Offset of the view from the list, the parent's parent: an offset of -40 means 40
			// pixels are scrolled off the top and gives viewClipTop 40; a positive offset gives 0.
			int listOffsetY=ViewUtils.getViewOffset(view, (View) parent.getParent()).y;
			photos.get(i).viewClipTop=listOffsetY<0 ? -listOffsetY : 0;
		}
		// Only entries of type 6, 7 or 9 with postID above 5 are also passed as "feed_entry"; all
		// other cases send just the list and the position.
		if(e!=null && (e.type==6 || e.type==7 || e.type==9) && e.postID>5){
			Bundle args=new Bundle();
			// The tapped view's bitmap goes to the viewer through the static
			// PhotoViewerFragment.sharedThumb; any non-bitmap drawable is skipped.
			Drawable d=((ImageView)cont.getChildAt(idx)).getDrawable();
			if(d!=null && d instanceof BitmapDrawable)
				PhotoViewerFragment.sharedThumb=((BitmapDrawable)d).getBitmap();
			args.putInt("orientation", v.getResources().getConfiguration().orientation);
			args.putParcelableArrayList("list", photos);
			args.putInt("position", idx);
			args.putParcelable("feed_entry", e);
			// In photos mode the viewer is also given a fixed background colour.
			if(parent instanceof NewsItemView && ((NewsItemView)parent).photosMode)
				args.putInt("bg_color", 0xff1a1a1a);
			Navigate.to("PhotoViewerFragment", args, (Activity)parent.getContext(), true, -1, -1);
		}else{
			Drawable d=((ImageView)cont.getChildAt(idx)).getDrawable();
			if(d!=null && d instanceof BitmapDrawable)
				PhotoViewerFragment.sharedThumb=((BitmapDrawable)d).getBitmap();
			Bundle args=new Bundle();
			args.putInt("orientation", v.getResources().getConfiguration().orientation);
			args.putParcelableArrayList("list", photos);
			args.putInt("position", idx);
			if(parent instanceof NewsItemView && ((NewsItemView)parent).photosMode)
				args.putInt("bg_color", 0xff1a1a1a);
			Navigate.to("PhotoViewerFragment", args, (Activity)parent.getContext(), true, -1, -1);
		}
	}
	
	@Override
	public boolean onPreDraw() {
		// Returning true lets the frame draw as usual.
		if(getParent()!=null)
			updateAttachViews();
		return true;
	}
	
	/**
	 * Pixels of this row above the parent's top: a top of -30 gives 30, a top of 10 gives 0.
	 */
	private int getInvisPartTop(){
		return -Math.min(0, getTop());
	}
	
	/**
	 * Pixels of this row below the parent's bottom: a parent 800 high and a row bottom of 950 give
	 * 150.
	 */
	private int getInvisPartBottom(){
		int lh=((View)getParent()).getHeight();
		if(getBottom()>lh){
			return getBottom()-lh;
		}
		return 0;
	}
	
	@Override
	public void onFinishInflate(){
		// Looks up the child views once. The click listeners read the field e when clicked, so
		// they act on whichever entry is bound at that moment, and they are only attached when the
		// layout has the comments view.
		attachContainer=(FlowLayout) findViewById(R.id.post_attach_container);
		repostAttachContainer=(FlowLayout) findViewById(R.id.post_repost_attach_container);
		postComments=(TextView) findViewById(R.id.post_comments);
		postLikes=(TextView) findViewById(R.id.post_likes);
		postReposts=(TextView) findViewById(R.id.post_reposts);
		retweetName=(TextView) findViewById(R.id.post_retweet_name);
		retweetTime=(TextView) findViewById(R.id.post_retweet_time);
		retweetPhoto=(ImageView) findViewById(R.id.post_retweet_photo);
		name=(TextView)findViewById(R.id.poster_name_view);
		retweetText=(TextView) findViewById(R.id.post_retweet_text);
		post=(TextView) findViewById(R.id.post_view);
		if(findViewById(R.id.post_comments)!=null){
			postComments.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args=new Bundle();
					args.putParcelable("entry", e);
					args.putBoolean("comment", true);
					Navigate.to("PostViewFragment", args, (Activity)getContext());
				}
			});
			postLikes.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles against the current liked flag, so repeated taps alternate between
					// like and unlike.
					like(!e.flag(8));
				}
			});
			postReposts.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), RepostActivity.class);
					intent.putExtra("post", (Parcelable)e);
					getContext().startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Sets the flag and adjusts the count at once so the counter changes without waiting for the
	 * server. Only the first tap starts a request; later taps while liking is true only flip local
	 * state.
	 */
	private void like(boolean l){
		// flag 8: liked by the current user
		e.flag(8, l);
		if(l){
			e.numLikes++;
		}else{
			e.numLikes--;
		}
		updateInfoLine();
		if(!liking) {
			liking = true;
			// The ids are copied so the callbacks can tell when the row has been reset or rebound
			// to another post and drop the stale result.
			final int _ownerID = e.ownerID;
			final int _postID = e.postID;
			new WallLike(l, e.ownerID, e.postID, false, e.type, 0, "").setCallback(new WallLike.Callback() {
				public void success(int likes, int repostsTotal, int repostsUser) {
					if (e == null || _ownerID != e.ownerID || _postID != e.postID) return;
					// The server's count replaces the locally adjusted one.
					e.numLikes = likes;
					if (l)
						e.numRetweets = repostsTotal;
					liking = false;
					// If the user tapped again while the request ran, a new request is sent for
					// the current state. Example: liking sent with N likes, the user unlikes, the
					// server answers N+1; like(false) then sets N and sends the unlike. post runs
					// the follow-up on the UI thread.
					if (!(e.flag(8) == l)) {
						post(new Runnable() {
							public void run() {
								like(e.flag(8));
							}
						});
					} else {
						post(new Runnable() {
							public void run() {
								updateInfoLine();
							}
						});
					}
				}

				public void fail(final int ecode, String emsg) {
					if (e == null || _ownerID != e.ownerID || _postID != e.postID) return;
					// Undoes the optimistic change made before the request, unless a later tap did.
					if (e.flag(8) == l) {
						if (l) e.numLikes--;
						else e.numLikes++;
						e.flag(8, !l);
					}
					liking = false;
					post(new Runnable() {
						public void run() {
							// Shows the error toast and redraws the counters on the UI thread
							// after the state has been rolled back.
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
							updateInfoLine();
						}
					});
				}
			}).exec();
		}
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Times the layout pass and logs it.
		long st=System.currentTimeMillis();
		super.onLayout(changed, l, t, r, b);
		Log.i("vk", "Layout = "+(System.currentTimeMillis()-st));
	}
	
	/**
	 * View is null until created; rect is compared against positions measured from the top of
	 * attachContainer.
	 */
	private static class AttachmentViewInfo{
		public View view;
		public Rect rect;
	}
	
	// Creates attachment views lazily once their area becomes visible
	private void updateAttachViews(){
		// Returns at once if the row is detached, empty, or has fewer than 5 attachments.
		if(getParent()==null) return;
		if(e==null) return;
		if(e.attachments.size()<5) return;
		// Lowest visible y inside attachContainer. Example: height 1200, 300 hidden below,
		// container top 200 gives 700, so every placeholder whose top is at most 700 is built.
		int position=getHeight()-getInvisPartBottom()-attachContainer.getTop();
		// idx advances for every placeholder, built or not, so it stays aligned with
		// e.attachments.
		int idx=0;
		for(AttachmentViewInfo attv:attViews){
			if(attv.view==null && attv.rect.top<=position){
				Attachment att=e.attachments.get(idx);
				View view=att.getViewForList(getContext(), null);
				attv.view=view;
				if(view instanceof AudioAttachView){
					AudioAttachment a=(AudioAttachment) att;
					// Finds the track's place in the shared playlist by matching both oid and aid.
					for(int i=0;i<audioPlaylist.length;i++){
						if(audioPlaylist[i].oid==a.oid && audioPlaylist[i].aid==a.aid){
								((AudioAttachView)view).playlistPos=i;
								break;
							}
					}
					((AudioAttachView)view).playlist=audioPlaylist;
				}
				if(att instanceof PhotoAttachment && !(att instanceof AlbumAttachment)){
					// The tag tells the shared photoClickListener which attachment was tapped.
					view.setTag(R.id.photo_image, idx);
					view.setOnClickListener(photoClickListener);
				}
				attachContainer.addView(view);
				if(att instanceof AlbumAttachment){
					// An image already in the loader's cache is set directly with no fade-in;
					// otherwise a flat placeholder is shown, darker in photos mode.
					String purl=((PhotoAttachment)att).getThumbURL();
					if(imgLoader.isAlreadyLoaded(purl) && imgLoader.get(purl)!=null){
						((ImageView)view.findViewById(R.id.attach_album_image)).setImageBitmap(imgLoader.get(purl));
						((PhotoAttachment.FixedSizeImageView)view.findViewById(R.id.attach_album_image)).dontAnimate();
					}else{
						((ImageView)view.findViewById(R.id.attach_album_image)).setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
					}
				}else if(att instanceof PhotoAttachment){
					String purl=((PhotoAttachment)att).getThumbURL();
					if(imgLoader.isAlreadyLoaded(purl) && imgLoader.get(purl)!=null){
						((ImageView)view).setImageBitmap(imgLoader.get(purl));
						((PhotoAttachment.FixedSizeImageView)view).dontAnimate();
					}else{
						((ImageView)view).setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
					}
				}else if(att instanceof VideoAttachment){
					// A video preview is set only if the loader already holds it.
					String image=((VideoAttachment)att).image;
					if(imgLoader.isAlreadyLoaded(image)){
						((VideoAttachView)view).setImageBitmap(imgLoader.get(image));
					}
				}
			}
			idx++;
		}
	}
	
	/**
	 * Must be called before setData takes a new entry. With e null, a pending like callback
	 * returns without touching the row.
	 */
	public void reset(){
		liking=false;
		e=null;
		attViews.clear();
		audioPlaylist=null;
		photoClickListener=null;
		attachContainer.resetParams();
	}
	
	/**
	 * orderNum counts image attachments across the repost attachments first, then the entry's own,
	 * and the matching child is found by the attachment's position in its list. Example: repost
	 * [image, link] and own [image] map orderNum 1 to attachContainer child 0.
	 */
	public View getImageAttachView(int orderNum){
		int idx=0;
		int i=0;
		for(Attachment att : e.repostAttachments){
			if(att instanceof ImageAttachment){
				if(idx==orderNum){
					return repostAttachContainer.getChildAt(i);
				}
				idx++;
			}
			i++;
		}
		i=0;
		for(Attachment att : e.attachments){
			if(att instanceof ImageAttachment){
				if(idx==orderNum){
					return attachContainer.getChildAt(i);
				}
				idx++;
			}
			i++;
		}
		return null;
	}
	
	/**
	 * Children tagged with a String are passed to Attachment.reuseView before both containers are
	 * emptied; without a repost container only the main one is cleared.
	 */
	public void resetAttachments(){
		if(attachContainer==null) return;
		for(int i=0;i<attachContainer.getChildCount();i++){
			View v=attachContainer.getChildAt(i);
			if(v.getTag()!=null && v.getTag() instanceof String){
				Attachment.reuseView(v, v.getTag().toString());
			}
		}
		attachContainer.removeAllViews();
		if(repostAttachContainer==null) return;
		for(int i=0;i<repostAttachContainer.getChildCount();i++){
			View v=repostAttachContainer.getChildAt(i);
			if(v.getTag()!=null && v.getTag() instanceof String){
				Attachment.reuseView(v, v.getTag().toString());
			}
		}
		repostAttachContainer.removeAllViews();
	}

	/**
	 * Throws IllegalStateException while an entry is still bound, so callers must call reset
	 * first.
	 */
	public void setData(NewsEntry e, boolean photosMode, ListImageLoaderWrapper loader) {
		long st=System.currentTimeMillis();
		this.imgLoader=loader;
		this.photosMode=photosMode;
		if(this.e!=null)
			throw new IllegalStateException();
		this.e=e;
		// A missing name is replaced in the entry itself, not only in the view.
		if(this.e.userName==null)
			this.e.userName="DELETED";
		name.setText(this.e.userName);
		// Only type 0 entries with flag 32 show the repost header.
		if(this.e.type==0){
			if(this.e.flag(32)){
				retweetName.setVisibility(View.VISIBLE);
				retweetPhoto.setVisibility(View.VISIBLE);
				retweetTime.setVisibility(View.VISIBLE);
				retweetName.setText(this.e.retweetUserName);
				String time="";
				// retweetOrigTime -1 shows the photo label and -2 the video label; a positive
				// value gives a relative date, and 0 or any other negative value leaves it empty.
				if(this.e.retweetOrigTime==-1){
					time=getResources().getString(R.string.photo);
				}else if(this.e.retweetOrigTime==-2){
					time=getResources().getString(R.string.video);
				}else if(this.e.retweetOrigTime>0){
					time=Global.langDateRelative(this.e.retweetOrigTime, getResources());
				}
				retweetTime.setText(time);
				if(this.e.retweetText==null || this.e.retweetText.length()<=0){
					retweetText.setVisibility(View.GONE);
				}else{
					retweetText.setVisibility(View.VISIBLE);
					retweetText.setText(this.e.displayableRetweetText);
				}
			}else{
				retweetName.setVisibility(View.GONE);
				retweetPhoto.setVisibility(View.GONE);
				retweetTime.setVisibility(View.GONE);
				retweetText.setVisibility(View.GONE);
			}
		}else{
			// Other types may be inflated without the repost views, so they are hidden only when
			// present.
			if(findViewById(R.id.post_retweet_name)!=null){
				retweetName.setVisibility(View.GONE);
				retweetPhoto.setVisibility(View.GONE);
				retweetTime.setVisibility(View.GONE);
				retweetText.setVisibility(View.GONE);
			}
		}
		Log.i("vk", "Attachments = "+e.attachments);
		// In photos mode the post text, counters and repost attachments are left untouched.
		if(!photosMode){
			// Flag 16 shows the text in the hint colour.
			if(e.flag(16)){
				post.setTextColor(getResources().getColorStateList(R.color.hint));
			}else{
				post.setTextColor(getResources().getColorStateList(R.color.main_text));
			}
			post.setText(this.e.displayablePreviewText);
		}
		nlikes=e.numLikes;
		// Types 6, 7 and 9 hide the counters and divider; all other types hide the text view when
		// the text is empty, even in photos mode.
		if(this.e.type==6 || this.e.type==9 || this.e.type==7){
			if(!photosMode){
				postLikes.setVisibility(View.GONE);
				postComments.setVisibility(View.GONE);
				postReposts.setVisibility(View.GONE);
				findViewById(R.id.post_divider).setVisibility(View.GONE);
			}
		}else{
			post.setVisibility((this.e.text.length()==0 ? View.GONE : View.VISIBLE));
			if(!photosMode){
				postLikes.setVisibility(View.VISIBLE);
				postComments.setVisibility(View.VISIBLE);
				postReposts.setVisibility(this.e.type!=4 ? View.VISIBLE : View.GONE);
				if(findViewById(R.id.post_divider)!=null)
					findViewById(R.id.post_divider).setVisibility(View.VISIBLE);
			}
		}
		// Old attachment views are recycled before the new entry's views are added.
		resetAttachments();
		if(this.e.attachments.size()>0){
			attachContainer.setVisibility(View.VISIBLE);
			addAttachments(this, this.e.attachments, this.e, R.id.post_attach_container);
		}else{
			attachContainer.setVisibility(View.GONE);
		}
		if(!photosMode){
			if(this.e.repostAttachments.size()>0){
				repostAttachContainer.setVisibility(View.VISIBLE);
				addAttachments(this, this.e.repostAttachments, this.e, R.id.post_repost_attach_container);
			}else{
				repostAttachContainer.setVisibility(View.GONE);
			}
		}
		updateInfoLine();
		// The last-comment block is inflated once, placed below the comments button and reused
		// afterwards. Mentions like "[id123|Name]" are reduced to "Name" before emoji replacement.
		if(e.lastComment!=null){
			View ncomm=findViewById(R.id.post_ncomment);
			if(ncomm==null){
				ncomm=View.inflate(getContext(), R.layout.ncomment, null);
				ncomm.setId(R.id.post_ncomment);
				ncomm.setClickable(false);
				ncomm.setFocusable(false);
				android.widget.RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.post_comments);
				ncomm.setLayoutParams(lp);
				this.addView(ncomm);
			}
			((TextView)ncomm.findViewById(R.id.ncomm_comment)).setText(Global.replaceEmoji(Global.replaceHTML(e.lastComment).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2")));
			((TextView)ncomm.findViewById(R.id.ncomm_user)).setText(e.lastCommentUserName);
			((TextView)ncomm.findViewById(R.id.ncomm_time)).setText(Global.langDate(getResources(), e.lastCommentTime));
			// The photo value is stored as the view's tag instead of being loaded here.
			ncomm.findViewById(R.id.ncomm_photo).setTag(e.lastCommentUserPhoto);
			// More than one comment uses the plural resource; otherwise the one-comment string is
			// shown.
			if(this.e.numComments>1){
				((TextView)findViewById(R.id.ncomm_ntext)).setText(Global.langPlural(R.array.ncomments_last, this.e.numComments, getResources()));
			}else{
				((TextView)findViewById(R.id.ncomm_ntext)).setText(R.string.comments_one_comment);
			}
		}
	}
	
	/**
	 * Called at the end of each updateInfoLine that does not return early.
	 */
	public interface OnInfoUpdateListener{
		void onInfoUpdate(NewsItemView v, NewsEntry e);
	}
	
	public void setOnInfoUpdateListener(OnInfoUpdateListener l){
		updListener=l;
	}

	/**
	 * Recomputes the relative date and redraws only when the text changed; for type 8 it writes
	 * the date straight to the info view.
	 */
	public void updateDate(){
		String date=Global.langDateRelative(e.time, getResources());
		if(!ta.equals(date)){
			ta=date;
			if(e.type==8)
				((TextView)findViewById(R.id.post_info_view)).setText(date);
			else
				updateInfoLine();
		}
	}

	/**
	 * Type 8 is skipped. The text is an absolute date when showDateAgo is false; in photos mode it
	 * is a tagged-photos plural counted by postID, with the resource array picked by the owner's f
	 * field, followed by the relative date; otherwise it is the relative date alone.
	 */
	protected void updateInfoLine(){
		if(e.type==8) return;
		CharSequence text=null;
		if(!showDateAgo){
			text=Global.langDate(getResources(), e.time);
		}else if(photosMode){
			text=new StringBuilder(String.valueOf(Global.langPlural(Friends.getFromAll(e.ownerID).f ? R.array.photos_tagged_short_f : R.array.photos_tagged_short_m, e.postID, getResources()))).append(", ").append(ta=Global.langDateRelative(e.time, getResources())).toString();
		}else{
			text=ta=Global.langDateRelative(e.time, getResources());
		}
		// Appends a space and a one-character span drawn as an icon; flag 512 wins when both flags
		// are set.
		if(e.flag(512) || e.flag(1024)){
			SpannableStringBuilder ssb=new SpannableStringBuilder(text);
			Spannable svo=Spannable.Factory.getInstance().newSpannable("F");
			Drawable d=getResources().getDrawable(e.flag(512) ? R.drawable.ic_post_friendsonly : R.drawable.ic_post_pinned);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			svo.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
			ssb.append(" ");
			ssb.append(svo);
			text=ssb;
		}
		// Buttons with a count get the smaller horizontal padding pr and a gap next to the icon;
		// empty ones get the larger pl and no gap.
		final int pr=Global.scale(15);
		final int pl=Global.scale(20);
		
		// Counters are only updated for types other than 6, 7 and 9, the types whose counters
		// setData hides.
		if(e.type!=6 && e.type!=9 && e.type!=7){
			if(e.numComments>0){
				((TextView)findViewById(R.id.post_comments)).setText(e.numComments+"");
				((TextView)findViewById(R.id.post_comments)).setCompoundDrawablePadding(Global.scale(10));
				findViewById(R.id.post_comments).setPadding(pr, 0, pr, 0);
			}else{
				((TextView)findViewById(R.id.post_comments)).setText("");
				((TextView)findViewById(R.id.post_comments)).setCompoundDrawablePadding(0);
				findViewById(R.id.post_comments).setPadding(pl, 0, pl, 0);
			}
			if(e.numLikes>0){
				((TextView)findViewById(R.id.post_likes)).setText(e.numLikes+"");
				((TextView)findViewById(R.id.post_likes)).setCompoundDrawablePadding(Global.scale(10));
				findViewById(R.id.post_likes).setPadding(pr, 0, pr, 0);
			}else{
				((TextView)findViewById(R.id.post_likes)).setText("");
				((TextView)findViewById(R.id.post_likes)).setCompoundDrawablePadding(0);
				findViewById(R.id.post_likes).setPadding(pl, 0, pl, 0);
			}
			if(e.numRetweets>0){
				((TextView)findViewById(R.id.post_reposts)).setText(e.numRetweets+"");
				((TextView)findViewById(R.id.post_reposts)).setCompoundDrawablePadding(Global.scale(10));
				findViewById(R.id.post_reposts).setPadding(pr, 0, pr, 0);
			}else{
				((TextView)findViewById(R.id.post_reposts)).setText("");
				((TextView)findViewById(R.id.post_reposts)).setCompoundDrawablePadding(0);
				findViewById(R.id.post_reposts).setPadding(pl, 0, pl, 0);
			}
			// The selected state mirrors flag 8 for likes and flag 4 for reposts.
			findViewById(R.id.post_likes).setSelected(e.flag(8));
			findViewById(R.id.post_reposts).setSelected(e.flag(4));
		}
		((TextView)findViewById(R.id.post_info_view)).setText(text);
		if(updListener!=null)
			updListener.onInfoUpdate(this, e);
	}

	/**
	 * Redraws the counters through updateInfoLine.
	 */
	public void updateLikes() {
		updateInfoLine();
	}
}
