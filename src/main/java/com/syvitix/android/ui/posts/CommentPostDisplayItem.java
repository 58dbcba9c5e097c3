/*
 * Binds the comments-feed row that shows a post's latest comment, its author and time, and a line
 * about how many comments the post has. The author's photo is the row's single image, filled in
 * later through setImage.
 */
package com.syvitix.android.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.Global;
import com.syvitix.android.R;

/**
 * The last comment of a post in the comments feed, with the number of comments.
 */
public class CommentPostDisplayItem extends PostDisplayItem {
	private String text, userName, userPhoto;
	private int numComments, time;

	public CommentPostDisplayItem(int postID, int ownerID, String text, String userName, String userPhoto, int numComments, int time){
		super(postID, ownerID);
		this.text=text;
		this.userName=userName;
		this.userPhoto=userPhoto;
		this.numComments=numComments;
		this.time=time;
	}

	@Override
	public int getType(){
		return 9;
	}

	@Override
	public View getView(Context context, View view){
		// Markup such as [id5|Ann], hi is reduced to Ann, hi by the regex; HTML is replaced before
		// that and emoji after.
		if(view==null)
			view=View.inflate(context, R.layout.ncomment, null);
		((TextView)view.findViewById(R.id.ncomm_comment)).setText(Global.replaceEmoji(Global.replaceHTML(text).replaceAll("\\[id(\\d+)\\|([^\\]]+)\\]", "$2")));
		((TextView)view.findViewById(R.id.ncomm_user)).setText(userName);
		((TextView)view.findViewById(R.id.ncomm_time)).setText(Global.langDate(context.getResources(), time));
		// Exactly one comment uses a fixed string; any count above one goes through the plural
		// array, and zero or negative counts also fall to the fixed string.
		if(numComments>1)
			((TextView)view.findViewById(R.id.ncomm_ntext)).setText(Global.langPlural(R.array.ncomments_last, numComments, context.getResources()));
		else
			((TextView)view.findViewById(R.id.ncomm_ntext)).setText(R.string.comments_one_comment);
		return view;
	}

	@Override
	public int getImageCount(){
		return 1;
	}

	@Override
	public String getImageURL(int index){
		return userPhoto;
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache){
		// A null bitmap means no photo yet or a failed load, so the user placeholder is shown
		// instead.
		ImageView img=(ImageView)view.findViewById(R.id.ncomm_photo);
		if(bmp!=null)
			img.setImageBitmap(bmp);
		else
			img.setImageResource(R.drawable.user_placeholder);
	}
}
