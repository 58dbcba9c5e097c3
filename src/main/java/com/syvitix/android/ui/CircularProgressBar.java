/*
 * Draws a round progress indicator. setProgress stores the fraction and redraws; onDraw paints a
 * faint full circle, then an opaque arc over it, both inset by a scaled 4 so the stroke stays
 * inside the view.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.syvitix.android.Global;

/**
 * A round progress indicator: a faint ring with an arc for the done part (0..1).
 */
public class CircularProgressBar extends View {
	private double progress;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect=new RectF();

	public CircularProgressBar(Context context){
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Global.scale(4));
	}

	public void setProgress(double progress){
		this.progress=progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c){
		float pad=Global.scale(4);
		rect.set(pad, pad, getWidth()-pad, getHeight()-pad);
		paint.setColor(0x44ffffff);
		c.drawOval(rect, paint);
		paint.setColor(0xffffffff);
		// The arc starts at -90 degrees, the top, and sweeps clockwise, so progress 0.25 gives a
		// 90 degree arc ending at the right side.
		c.drawArc(rect, -90, (float)(progress*360), false, paint);
	}
}
