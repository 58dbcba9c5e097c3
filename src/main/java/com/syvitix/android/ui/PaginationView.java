/*
 * A compact page selector drawn right-aligned in a translucent rounded box, with up to five cells:
 * a « mark, the previous page, the current page, the next page and a » mark. onDraw measures each
 * cell, storing its hit width in widths and its target page in pageMap, and saves the box's left
 * edge in offset and its width in pWidth. onTouchEvent reads those same fields to turn a tap into
 * a page for the Listener, so taps map correctly only after a draw with the current state. show
 * and hide fade the view with alpha animations, and hide waits a second on a Timer first.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;

import com.syvitix.android.Global;

import java.util.Timer;
import java.util.TimerTask;

public class PaginationView extends View{
	private int numPages=20;
	private int currentPage=3;
	private Paint bgPaint;
	private Paint textPaint;
	private float touchslop;
	private float sx, sy;
	private boolean click;
	private boolean isVisible, isClickable=true;
	private Timer fadeTimer;
	
	/**
	 * Cells are stored left to right: widths holds each cell's hit width and pageMap the page it
	 * reports, with 0 for the current page. Slots left unfilled keep width 0.
	 */
	private int[] widths=new int[6];
	private int[] pageMap=new int[6];
	private int offset, pWidth;
	
	private Listener listener;
	
	public PaginationView(Context context) {
		super(context);
		bgPaint=new Paint();
		bgPaint.setColor(0xA0000000);
		bgPaint.setAntiAlias(true);
		textPaint=new Paint();
		textPaint.setTypeface(Global.boldFont);
		textPaint.setTextSize(Global.scale(22));
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setAntiAlias(true);
		touchslop=ViewConfiguration.getTouchSlop();
	}
	
	/**
	 * y is the top of the text, and ascent is negative, so subtracting it moves y down to the
	 * baseline.
	 */
	private void drawText(Canvas canvas, String text, int x, int y, Paint paint){
		canvas.drawText(text, x, y-paint.ascent(), paint);
	}
	
	public int getPageCount(){
		return numPages;
	}
	
	/**
	 * Any pending fade is cancelled, so only the latest call takes effect. After 1000 ms the 200
	 * ms fade is posted to the UI thread. Clicks are turned off 200 ms later unless show has run
	 * in between.
	 */
	public void hide(){
		if(!isVisible)
			return;
		if(fadeTimer!=null)
			fadeTimer.cancel();
		fadeTimer=new Timer();
		fadeTimer.schedule(new TimerTask(){
			public void run(){
				post(new Runnable(){
					public void run(){
						AlphaAnimation anim=new AlphaAnimation(1, 0);
						anim.setFillAfter(true);
						anim.setDuration(200L);
						startAnimation(anim);
						isVisible=false;
					}
				});
				
				postDelayed(new Runnable(){
					public void run(){
						if(!isVisible)
							isClickable=false;
					}
				}, 200);
			}
		}, 1000);
	}
	
	/**
	 * The fade has zero duration, and isClickable is left unchanged.
	 */
	public void hideNow(){
		AlphaAnimation anim=new AlphaAnimation(1, 0);
		anim.setFillAfter(true);
		anim.setDuration(0L);
		startAnimation(anim);
		isVisible=false;		
	}
	
	public void onDraw(Canvas canvas){
		canvas.translate(0, Global.scale(3));
		for(int i=0;i<widths.length;i++)
			widths[i]=0;
		int sz=Global.scale(10);
		int sz2=Global.scale(20);
		int totalWidth;
		int wIndex=0;
		
		// Example with page 3 of 20: the cells are « (page 1), 2, 3 (reports 0), 4 and » (page
		// 20). On page 1 only 1, 2 and » appear, and 15 scaled px of left padding take the place
		// of the « cell.
		if(currentPage>2){
			widths[wIndex]=(int) textPaint.measureText("\u00AB")+sz2;
			pageMap[wIndex]=1;
			totalWidth=sz+widths[wIndex];
			// The 5 px are added after totalWidth is taken, so the tap zone reaches into the left
			// padding without widening the box.
			widths[wIndex]+=Global.scale(5);
			wIndex++;
		}else{
			totalWidth=sz+Global.scale(15);
		}
		if(currentPage>1){
			widths[wIndex]=(int) (textPaint.measureText(String.valueOf(currentPage-1))+sz2);
			totalWidth+=widths[wIndex];
			if(wIndex==0)
				widths[wIndex]+=Global.scale(15);
			pageMap[wIndex]=currentPage-1;
			wIndex++;
		}
		
		widths[wIndex]=(int) textPaint.measureText(String.valueOf(currentPage))+sz2;
		totalWidth+=widths[wIndex];
		// The current cell's tap zone also takes in the 15 px padding when it is the first or last
		// cell.
		if(wIndex==0 || currentPage==numPages)
			widths[wIndex]+=Global.scale(15);
		pageMap[wIndex]=0;
		wIndex++;
		
		if(currentPage<numPages){
			widths[wIndex]=(int) textPaint.measureText(String.valueOf(currentPage+1))+sz2;
			totalWidth+=widths[wIndex];
			if(currentPage==numPages-1)
				widths[wIndex]+=Global.scale(15);
			pageMap[wIndex]=currentPage+1;
			wIndex++;
		}
		if(currentPage<numPages-1){
			widths[wIndex]=(int) textPaint.measureText("\u00BB")+sz2;
			totalWidth+=widths[wIndex];
			pageMap[wIndex]=numPages;
			wIndex++;
		}else{
			// With no » cell, only sz of right padding is added to the box width.
			totalWidth+=sz;
		}

		canvas.drawRoundRect(new RectF(getWidth()-totalWidth-Global.scale(3), 0, getWidth()-Global.scale(3), Math.round(-textPaint.ascent()+textPaint.descent())+Global.scale(20)), Global.scale(5), Global.scale(5), bgPaint);
		pWidth=totalWidth;
		int textX;
		int xx=textX=getWidth()-totalWidth-Global.scale(3)+Global.scale(15);
		// offset and pWidth are kept for onTouchEvent's hit test.
		offset=getWidth()-totalWidth-Global.scale(3);
		// Neighbouring pages are drawn at half alpha with a 1 px underline. The current page is
		// drawn at full alpha with a 3 scaled px underline.
		textPaint.setAlpha(128);
		if(currentPage>2){
			drawText(canvas, "\u00AB", textX, Global.scale(10), textPaint);
			textX+=sz2+textPaint.measureText("\u00AB");
		}else{
			textX+=Global.scale(10);
		}
		if(currentPage>1){
			drawText(canvas, String.valueOf(currentPage-1), textX, Global.scale(10), textPaint);
			xx=textX;
			textX+=textPaint.measureText(String.valueOf(currentPage-1))+sz2;
			canvas.drawRect(xx-sz2/2, Global.scale(10)-textPaint.ascent()+textPaint.descent(), textX-sz2/2, Global.scale(10)-textPaint.ascent()+textPaint.descent()+1, textPaint);
		}
		textPaint.setAlpha(255);
		drawText(canvas, String.valueOf(currentPage), textX, Global.scale(10), textPaint);
		xx=textX;
		textX+=textPaint.measureText(String.valueOf(currentPage))+sz2;
		canvas.drawRect(xx-sz2/2, Global.scale(10)-textPaint.ascent()+textPaint.descent(), textX-sz2/2, Global.scale(10)-textPaint.ascent()+textPaint.descent()+Global.scale(3), textPaint);
		textPaint.setAlpha(128);
		if(currentPage<numPages){
			drawText(canvas, String.valueOf(currentPage+1), textX, Global.scale(10), textPaint);
			xx=textX;
			textX+=textPaint.measureText(String.valueOf(currentPage+1))+sz2;
			canvas.drawRect(xx-sz2/2, Global.scale(10)-textPaint.ascent()+textPaint.descent(), textX-sz2/2, Global.scale(10)-textPaint.ascent()+textPaint.descent()+1, textPaint);
		}
		if(currentPage<numPages-1){
			drawText(canvas, "\u00BB", textX, Global.scale(10), textPaint);
			textX+=sz2+textPaint.measureText("\u00BB");
		}else{
			textX+=sz;
		}
		canvas.translate(0, Global.scale(-3));
	}
	public void onMeasure(int wSpec, int hSpec){
		// The height is one text line plus 23 scaled px: 20 for the box padding and 3 for the
		// downward translate in onDraw.
		setMeasuredDimension(MeasureSpec.getSize(wSpec), Math.round(-textPaint.ascent()+textPaint.descent())+Global.scale(23));
	}
	
	/**
	 * Any touch shows the view and cancels a pending hide. Touches outside the box return false.
	 * Only ACTION_DOWN selects a page, and other events in the gesture are consumed by returning
	 * true.
	 */
	public boolean onTouchEvent(MotionEvent ev){
		if(!isClickable || !isEnabled())
			return false;
		show();
		int x=(int) (ev.getX()-offset);
		if(x<0 || x>pWidth)
			return false;
		int action=ev.getAction();
		switch(action & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			int totalWidth=0;
			// The loop adds up the widths left to right. The first cell that matches wins, so a
			// tap exactly on a shared edge goes to the left cell.
			for(int i=0;i<widths.length;i++){
				if(x>=totalWidth && x<=totalWidth+widths[i]){
					if(listener!=null)
						listener.onPageSelected(pageMap[i]);
					invalidate();
					return true;
				}
				totalWidth+=widths[i];
			}
			// A tap inside the box but past every cell reports the last page.
			if(x<pWidth && listener!=null)
				listener.onPageSelected(numPages);
			return true;
		}
		return true;
	}
	
	/**
	 * The page is stored without clamping it to 1..numPages.
	 */
	public void setCurrentPage(int page){
		currentPage=page;
		invalidate();
	}
	
	public void setListener(Listener l){
		listener=l;
	}
	
	public void setPageCount(int count){
		numPages=count;
		invalidate();
	}
	
	public void show(){
		if(fadeTimer!=null){
			fadeTimer.cancel();
			fadeTimer=null;
		}
		if(isVisible)
			return;
		isClickable=true;
		AlphaAnimation anim=new AlphaAnimation(0, 1);
		anim.setFillAfter(true);
		anim.setDuration(200L);
		startAnimation(anim);
		isVisible=true;
	}
	
	public static interface Listener{
		public void onPageSelected(int page);
	}
}
