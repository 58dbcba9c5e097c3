package com.syvitix.android.ui.posts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvitix.android.Attachment;
import com.syvitix.android.AudioAttachment;
import com.syvitix.android.Global;

/**
 * One audio track of a post, playing the post's tracks as a playlist.
 */
public class AudioPostDisplayItem extends PostDisplayItem {
	private AudioAttachment aa;

	public AudioPostDisplayItem(int postID, int ownerID, AudioAttachment aa){
		super(postID, ownerID);
		this.aa=aa;
	}

	@Override
	public int getType(){
		return 4;
	}

	@Override
	public View getView(Context context, View view){
		return wrap(context, view, aa);
	}

	/**
	 * The attachment's pooled view inside a plain row, so the list never sees its FlowLayout
	 * params. The old view goes back to the pool; the new one is attached afresh, so it binds.
	 */
	static FrameLayout wrap(Context context, View view, Attachment a){
		FrameLayout row;
		if(view instanceof FrameLayout){
			row=(FrameLayout)view;
			for(int i=0;i<row.getChildCount();i++){
				View v=row.getChildAt(i);
				if(v.getTag() instanceof String)
					Attachment.reuseView(v, (String)v.getTag());
			}
			row.removeAllViews();
		}else{
			row=new FrameLayout(context);
			row.setPadding(Global.scale(12), Global.scale(2), Global.scale(12), Global.scale(2));
		}
		View v=a.getViewForList(context, null);
		if(v.getParent()!=null)
			((ViewGroup)v.getParent()).removeView(v);
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		row.addView(v);
		return row;
	}
}
