package com.syvitix.android.ui.posts;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The pressed highlight of a feed row, stretched extendTop above and extendBottom below its
 * bounds so it covers every visible row of the post.
 */
public class PostHighlightDrawable extends Drawable {
	public int extendTop, extendBottom;
	private Paint paint=new Paint();
	private int alpha=255;

	public PostHighlightDrawable(){
		paint.setColor(0x2A3F9FE0);
	}

	@Override
	public void draw(Canvas canvas){
		Rect b=getBounds();
		paint.setAlpha(0x2A*alpha/255);
		canvas.drawRect(b.left, b.top-extendTop, b.right, b.bottom+extendBottom, paint);
	}

	@Override
	public void setAlpha(int a){
		alpha=a;
		invalidateSelf();
	}

	@Override
	public int getAlpha(){
		return alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf){
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity(){
		return PixelFormat.TRANSLUCENT;
	}
}
