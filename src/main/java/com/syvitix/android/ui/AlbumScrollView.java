package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The cover with the lyrics under it. Disabled (no lyrics) it takes no touches, so it does not
 * scroll and horizontal swipes reach the pager around it.
 */
public class AlbumScrollView extends ScrollView {

	public AlbumScrollView(Context context){
		super(context);
	}

	public AlbumScrollView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		if(!isEnabled())
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if(!isEnabled())
			return false;
		return super.onTouchEvent(ev);
	}
}
