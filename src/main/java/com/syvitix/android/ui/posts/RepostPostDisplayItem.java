/*
 * Binds the row naming who wrote a reposted post and when, with their photo as the row's single
 * image. The time field doubles as a label selector: -1 and -2 show a fixed word, a positive value
 * a relative date, and anything else an empty line.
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
 * The author of a reposted post and when it was made. time -1 labels a photo, -2 a video.
 */
public class RepostPostDisplayItem extends PostDisplayItem {
	private String name, photo;
	/**
	 * origPostID and type are stored here, but the code in this class never reads them.
	 */
	private int uid, time, origPostID, type;

	public RepostPostDisplayItem(int postID, int ownerID, String name, String photo, int uid, int time, int origPostID, int type){
		super(postID, ownerID);
		this.name=name;
		this.photo=photo;
		this.uid=uid;
		this.time=time;
		this.origPostID=origPostID;
		this.type=type;
	}

	@Override
	public int getType(){
		return 2;
	}

	@Override
	public View getView(Context context, View view){
		if(view==null)
			view=View.inflate(context, R.layout.news_item_repost, null);
		((TextView)view.findViewById(R.id.post_retweet_name)).setText(name);
		// A time of 0, or a negative value other than -1 and -2, leaves the time line empty
		// instead of keeping a recycled row's old text.
		String t="";
		if(time==-1)
			t=context.getResources().getString(R.string.photo);
		else if(time==-2)
			t=context.getResources().getString(R.string.video);
		else if(time>0)
			t=Global.langDateRelative(time, context.getResources());
		((TextView)view.findViewById(R.id.post_retweet_time)).setText(t);
		return view;
	}

	@Override
	public int getImageCount(){
		return 1;
	}

	@Override
	public String getImageURL(int index){
		return photo;
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache){
		ImageView img=(ImageView)view.findViewById(R.id.post_retweet_photo);
		// A negative uid selects the group placeholder, any other value the user placeholder.
		if(bmp!=null)
			img.setImageBitmap(bmp);
		else
			img.setImageResource(uid<0 ? R.drawable.group_placeholder : R.drawable.user_placeholder);
	}
}
