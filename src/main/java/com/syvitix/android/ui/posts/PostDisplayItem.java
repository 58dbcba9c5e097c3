package com.syvitix.android.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * One list row of a post in NewsView. A post is shown as several rows that share postID and
 * postOwnerID. bgType: 0 middle, 1 top, 2 bottom. getType() is in 0..19.
 */
public abstract class PostDisplayItem {
	public int postID, postOwnerID;
	public int bgType=0;
	public boolean clickable=true;

	public PostDisplayItem(int postID, int postOwnerID){
		this.postID=postID;
		this.postOwnerID=postOwnerID;
	}

	public abstract int getType();

	public abstract View getView(Context context, View convertView);

	public int getImageCount(){
		return 0;
	}

	public String getImageURL(int index){
		return null;
	}

	/**
	 * A null bitmap shows the placeholder.
	 */
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache){
	}
}
