/*
 * Lays out a post's non-mosaic attachments as one FlowLayout row. getView reuses a recycled
 * FlowLayout by handing its old children back to the attachment pool, then adds a view for each
 * attachment in list order. The image loader then calls getImageCount, getImageURL and setImage
 * with an index that is both the attachment's position in atts and its child position in the
 * layout.
 */
package com.syvitix.android.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.ImageAttachment;
import com.syvitix.android.ui.FlowLayout;

import java.util.ArrayList;

/**
 * Document thumbnails and map points of a post, side by side.
 */
public class AttachContainerPostDisplayItem extends PostDisplayItem {
	private ArrayList<Attachment> atts;

	public AttachContainerPostDisplayItem(int postID, int ownerID, ArrayList<Attachment> atts){
		super(postID, ownerID);
		this.atts=atts;
	}

	@Override
	public int getType(){
		return 5;
	}

	@Override
	public View getView(Context context, View view){
		FlowLayout fl;
		// A recycled row still holds pooled views from its previous post; each tagged child goes
		// back to the pool before the layout is emptied, and resetParams clears layout state left
		// over from that post.
		if(view instanceof FlowLayout){
			fl=(FlowLayout)view;
			for(int i=0;i<fl.getChildCount();i++){
				View v=fl.getChildAt(i);
				if(v.getTag() instanceof String)
					Attachment.reuseView(v, (String)v.getTag());
			}
			fl.removeAllViews();
			fl.resetParams();
		}else{
			fl=new FlowLayout(context);
			fl.setPadding(Global.scale(12), Global.scale(4), Global.scale(12), Global.scale(4));
		}
		for(Attachment a:atts){
			View v=a.getViewForList(context, null);
			// A pooled view can still sit in another row, and addView throws if a view already has
			// a parent, so it is detached first.
			if(v.getParent()!=null)
				((ViewGroup)v.getParent()).removeView(v);
			fl.addView(v, a.getViewLayoutParams());
		}
		return fl;
	}

	@Override
	public int getImageCount(){
		return atts.size();
	}

	@Override
	public String getImageURL(int index){
		return ((ImageAttachment)atts.get(index)).getImageURL();
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache){
		View child=((ViewGroup)view).getChildAt(index);
		// Children were added in atts order, so index selects the matching view; a recycled row
		// with fewer children yields null and the call is ignored.
		if(child==null)
			return;
		if(bmp!=null)
			((ImageAttachment)atts.get(index)).setImage(child, bmp, fromCache);
		else
			((ImageAttachment)atts.get(index)).clearImage(child);
	}
}
