/*
 * Wraps another drawable and draws it at the left edge of its bounds, centred vertically.
 * getPadding reports a left inset of the icon width plus a small scaled gap, so content sits to
 * the right of the icon. Both setBounds overloads place the inner drawable; state changes pass
 * through, while alpha and colour filters are ignored.
 */
package com.syvitix.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class IconBgDrawable extends Drawable {

	private Drawable drawable;
	
	public IconBgDrawable(Drawable drawable) {
		this.drawable=drawable;
	}
	
	@Override
	public void draw(Canvas canvas) {
		drawable.draw(canvas);
	}

	@Override
	public int getChangingConfigurations() {
		return drawable.getChangingConfigurations();
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable.getIntrinsicWidth();
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public boolean getPadding(Rect padding) {
		// With a 24 px icon, and if Global.scale(5) gives 10, the left padding is 34.
		padding.left=drawable.getIntrinsicWidth()+Global.scale(5);
		padding.bottom=0;
		padding.right=0;
		padding.top=0;
		return true;
	}
	
	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		int baseX=bounds.left, baseY=bounds.top+bounds.height()/2-drawable.getIntrinsicHeight()/2;
		int width=drawable.getIntrinsicWidth(), height=drawable.getIntrinsicHeight();
		Rect rect=new Rect(baseX, baseY, baseX+width, bounds.top+bounds.height()/2+height/2);
		Log.d("vk", "bounds "+rect);
		drawable.setBounds(rect);
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		int width=drawable.getIntrinsicWidth(), height=drawable.getIntrinsicHeight();
		// Bounds grow to at least the icon height: top 0, bottom 10 and icon height 24 give bottom
		// 24 and an icon spanning 0 to 24.
		if(bottom-top<height)
			bottom=top+height;
		int fullHeight=bottom-top;
		super.setBounds(left, top, right, bottom);
		drawable.setBounds(left, top+fullHeight/2-height/2, left+width, top+fullHeight/2+height/2);
		drawable.invalidateSelf();
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public boolean setState(int[] stateSet) {
		return drawable.setState(stateSet);
	}

}
