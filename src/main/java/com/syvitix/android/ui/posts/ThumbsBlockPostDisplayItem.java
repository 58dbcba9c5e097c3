/*
 * Lays out a post's photos, videos and albums as a mosaic in a FlowLayout and opens the photo
 * viewer when a photo is tapped. getView first recycles the old row, then layout sizes every thumb
 * from the screen width, and the views are added in thumbs order, so each index is both the
 * thumb's position and its child position. A click turns photo-only positions into child positions
 * through photoViews and hands the viewer the photos with their screen bounds. setImage fills a
 * child by the same index, or a flat colour when the bitmap is null.
 */
package com.syvitix.android.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvitix.android.AlbumAttachment;
import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.ImageAttachment;
import com.syvitix.android.Navigate;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.Photo;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.ThumbAttachment;
import com.syvitix.android.ViewUtils;
import com.syvitix.android.fragments.PhotoViewerFragment;
import com.syvitix.android.ui.FlowLayout;

import java.util.ArrayList;

/**
 * Photos, videos and albums of a post as a mosaic: the first one across the whole width, the rest
 * in rows of up to three squares. Tapping a photo opens the viewer on the post's photos.
 */
public class ThumbsBlockPostDisplayItem extends PostDisplayItem {
	private NewsEntry e;
	private ArrayList<ThumbAttachment> thumbs;
	private boolean photosMode;

	public ThumbsBlockPostDisplayItem(NewsEntry e, ArrayList<ThumbAttachment> thumbs, boolean photosMode){
		super(e.postID, e.ownerID);
		this.e=e;
		this.thumbs=thumbs;
		this.photosMode=photosMode;
	}

	@Override
	public int getType(){
		return 3;
	}

	/**
	 * Sizes the thumbs; the post screen's header sizes its attachments with it too.
	 */
	public void layout(Context context){
		int pad=Global.scale(12), sp=Global.scale(2);
		// The width left for thumbs is the screen width less the row's left and right padding,
		// scale(12) each.
		int w=context.getResources().getDisplayMetrics().widthPixels-pad*2;
		ThumbAttachment first=thumbs.get(0);
		// A first thumb with unknown width falls back to a 0.75 ratio; for example a 800x1200
		// photo gives ratio 1.5, so with w 1000 its height is min(1500, 1300) = 1300 when alone
		// and min(1500, 750) = 750 when other thumbs follow.
		float ratio=first.getWidth()>0 ? (float)first.getHeight()/first.getWidth() : 0.75f;
		// The first thumb spans the full width, and its third argument is always true; in the rows
		// below it is true only for the last thumb of each row.
		first.setViewSize(w, Math.min(w*ratio, w*(thumbs.size()==1 ? 1.3f : 0.75f)), true, false);
		first.setPaddingAfter(false);
		int rest=thumbs.size()-1;
		int i=1;
		// Rows hold three thumbs until fewer remain; with five more thumbs and sp 4 the rows are
		// three squares of (1000-8)/3 ≈ 330.7 and two of (1000-4)/2 = 498.
		while(rest>0){
			int k=Math.min(3, rest);
			float size=(w-sp*(k-1))/(float)k;
			for(int j=0;j<k;j++){
				thumbs.get(i).setViewSize(size, size, j==k-1, false);
				thumbs.get(i).setPaddingAfter(false);
				i++;
			}
			rest-=k;
		}
	}

	@Override
	public View getView(final Context context, View view){
		final FlowLayout fl;
		if(view instanceof FlowLayout){
			fl=(FlowLayout)view;
			// Old children are pooled attachment views; each tagged one goes back to the pool
			// before the layout is emptied.
			for(int i=0;i<fl.getChildCount();i++){
				View v=fl.getChildAt(i);
				if(v.getTag() instanceof String)
					Attachment.reuseView(v, (String)v.getTag());
			}
			fl.removeAllViews();
			fl.resetParams();
		}else{
			fl=new FlowLayout(context);
			fl.setPadding(Global.scale(12), Global.scale(4), Global.scale(12), Global.scale(6));
		}
		// Sizes are set before views are fetched, so each view picks up its current layout params
		// from its attachment.
		layout(context);
		final ArrayList<Photo> photos=new ArrayList<Photo>();
		final ArrayList<Integer> photoViews=new ArrayList<Integer>();
		for(ThumbAttachment t:thumbs){
			// Albums are photo attachments too but are left out, so the viewer's list holds only
			// single photos.
			if(t instanceof PhotoAttachment && !(t instanceof AlbumAttachment))
				photos.add(new Photo((PhotoAttachment)t));
		}
		int pidx=0;
		for(int i=0;i<thumbs.size();i++){
			Attachment a=(Attachment)thumbs.get(i);
			View v=a.getViewForList(context, null);
			// A pooled view may still belong to another row and must be detached before it can be
			// added here.
			if(v.getParent()!=null)
				((ViewGroup)v.getParent()).removeView(v);
			// photoViews maps a photo's index in photos to its child index; for thumbs photo,
			// video, photo it becomes [0, 2], so tapping the third thumb opens position 1.
			if(a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)){
				final int _idx=pidx;
				photoViews.add(i);
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						openPhotoList(_idx, fl, photos, photoViews);
					}
				});
				pidx++;
			}
			fl.addView(v, a.getViewLayoutParams());
		}
		return fl;
	}

	/**
	 * As NewsItemView.openPhotoList: bounds of the shown thumbs for the open animation, and the
	 * entry itself for photo batches of more than 5, so the viewer can fetch all of them.
	 */
	private void openPhotoList(int idx, FlowLayout fl, ArrayList<Photo> photos, ArrayList<Integer> photoViews){
		for(int i=0;i<photos.size();i++){
			// Bounds are gathered for every photo, not just the tapped one, so the viewer can
			// animate back to whichever photo is showing when it closes.
			View view=fl.getChildAt(photoViews.get(i));
			int[] xy={0, 0};
			view.getLocationOnScreen(xy);
			photos.get(i).viewBounds=new Rect(xy[0], xy[1], xy[0]+view.getWidth(), xy[1]+view.getHeight());
			// A negative offset means the thumb is scrolled above its list's top; an offset of -30
			// gives viewClipTop 30, the part hidden above the list.
			int listOffsetY=fl.getParent()!=null ? ViewUtils.getViewOffset(view, (View)fl.getParent()).y : 0;
			photos.get(i).viewClipTop=listOffsetY<0 ? -listOffsetY : 0;
		}
		// The tapped thumb's current bitmap is shared so the viewer can show it right away while
		// the full image loads.
		Drawable d=((ImageView)fl.getChildAt(photoViews.get(idx))).getDrawable();
		if(d instanceof BitmapDrawable)
			PhotoViewerFragment.sharedThumb=((BitmapDrawable)d).getBitmap();
		Bundle args=new Bundle();
		args.putInt("orientation", fl.getResources().getConfiguration().orientation);
		args.putParcelableArrayList("list", photos);
		args.putInt("position", idx);
		// Only entry types 6, 7 and 9 with postID above 5 pass the entry itself.
		if((e.type==6 || e.type==7 || e.type==9) && e.postID>5)
			args.putParcelable("feed_entry", e);
		if(photosMode)
			args.putInt("bg_color", 0xff1a1a1a);
		Navigate.to("PhotoViewerFragment", args, (Activity)fl.getContext(), true, -1, -1);
	}

	@Override
	public int getImageCount(){
		return thumbs.size();
	}

	@Override
	public String getImageURL(int index){
		return thumbs.get(index).getThumbURL();
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache){
		// Children were added in thumbs order, so index picks the matching view; a row with fewer
		// children returns null and the call is skipped.
		View child=((ViewGroup)view).getChildAt(index);
		if(child==null)
			return;
		ImageAttachment ia=(ImageAttachment)thumbs.get(index);
		// A null bitmap on an ImageView child shows a flat colour, dark in photos mode and light
		// otherwise; other child types clear themselves.
		if(bmp!=null)
			ia.setImage(child, bmp, fromCache);
		else if(child instanceof ImageView)
			((ImageView)child).setImageDrawable(new ColorDrawable(photosMode ? 0xff121212 : 0xfff2f2f2));
		else
			ia.clearImage(child);
	}
}
