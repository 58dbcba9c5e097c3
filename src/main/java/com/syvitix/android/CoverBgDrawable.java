package com.syvitix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The player's background: the blurred cover, centre-cropped and darkened for the white text,
 * faded in over the previous background.
 */
public class CoverBgDrawable extends Drawable {
	private static final long FADE_DURATION=500;
	private Bitmap bmp;
	private Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
	private Drawable previous;
	private long fadeStart;
	private int alpha=255;

	public CoverBgDrawable(Bitmap bmp){
		this.bmp=bmp;
	}

	/**
	 * Draws prev under the cover while the cover's alpha rises from 0 to full.
	 */
	public void fadeIn(Drawable prev){
		previous=prev;
		fadeStart=SystemClock.uptimeMillis();
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas){
		Rect bounds=getBounds();
		float t=1f;
		if(fadeStart>0){
			t=Math.min(1f, (SystemClock.uptimeMillis()-fadeStart)/(float)FADE_DURATION);
			if(t<1f && previous!=null){
				previous.setBounds(bounds);
				previous.draw(canvas);
			}
		}
		if(bmp!=null){
			// Centre crop: the bitmap's largest part with the bounds' aspect ratio.
			int bw=bmp.getWidth(), bh=bmp.getHeight();
			Rect src;
			if(bw*bounds.height()>bh*bounds.width()){
				int sw=bh*bounds.width()/Math.max(1, bounds.height());
				src=new Rect((bw-sw)/2, 0, (bw+sw)/2, bh);
			}else{
				int sh=bw*bounds.height()/Math.max(1, bounds.width());
				src=new Rect(0, (bh-sh)/2, bw, (bh+sh)/2);
			}
			int a=(int)(alpha*t);
			paint.setAlpha(a);
			canvas.drawBitmap(bmp, src, bounds, paint);
			canvas.drawColor((a*0x80/255)<<24);
		}
		if(t<1f)
			invalidateSelf();
		else
			previous=null;
	}

	@Override
	public boolean getPadding(Rect padding){
		return false;
	}

	@Override
	public void setAlpha(int alpha){
		this.alpha=alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf){
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity(){
		return PixelFormat.TRANSLUCENT;
	}
}
