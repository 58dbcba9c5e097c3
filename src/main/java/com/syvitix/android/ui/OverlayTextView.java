/*
 * Keeps one overlay drawable in step with the view. setOverlay unhooks the old drawable, makes the
 * view its callback and copies the current state; drawableStateChanged passes later state changes
 * on; verifyDrawable lets the overlay's own invalidations redraw the view; onDraw paints it after
 * the text.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a state drawable (pressed highlight) over its content.
 */
public class OverlayTextView extends TextView {
	private Drawable overlay;
	private boolean padOverlay;

	public OverlayTextView(Context context){
		super(context);
	}

	public OverlayTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setOverlay(int res){
		// Clearing the old callback stops a replaced drawable from still invalidating this view.
		if(overlay!=null)
			overlay.setCallback(null);
		overlay=getResources().getDrawable(res);
		overlay.setCallback(this);
		overlay.setState(getDrawableState());
		invalidate();
	}

	/**
	 * Whether the overlay is inset by the view's padding.
	 */
	public void setPadOverlay(boolean pad){
		padOverlay=pad;
		invalidate();
	}

	@Override
	protected void drawableStateChanged(){
		super.drawableStateChanged();
		if(overlay!=null){
			overlay.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who){
		return who==overlay || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(overlay!=null){
			if(padOverlay)
				overlay.setBounds(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
			else
				overlay.setBounds(0, 0, getWidth(), getHeight());
			overlay.draw(canvas);
		}
	}
}
