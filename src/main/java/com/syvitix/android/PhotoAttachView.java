/*
 * Holds one ImageView tagged with the src string. load() passes that first child to a new
 * ImageLoader and starts it. The AttributeSet constructor adds no child.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PhotoAttachView extends LinearLayout
{
	
	public PhotoAttachView(Context context, String src, String base64data)
	{
		super(context);
		
		ImageView loadingView = new ImageView(context);
		loadingView.setTag(src);
		addView(loadingView);
	}
	
	public PhotoAttachView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void load()
	{
		Log.d("vk", "PhotoAttachView load");
		new ImageLoader().add((ImageView) getChildAt(0), false, 0L).start();
	}
}
