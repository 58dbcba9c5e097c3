/*
 * Extends a ListView with pull-to-refresh at the top or the bottom edge, chosen by fromTop.
 * onTouchEvent turns a vertical drag past the active edge into drawOffset, which is half the
 * finger travel, and moves state from pull to release to refreshing. dispatchDraw shifts all
 * children by drawOffset and paints the uncovered band with an arrow and the listener's
 * last-updated text. While refreshing, a header or footer container shows the inflated refresh
 * view until the caller invokes refreshDone, which hides it and bounces the offset back to zero.
 * The view registers itself as its own scroll and long-click listener and forwards events to the
 * listeners that callers set.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvitix.android.Global;
import com.syvitix.android.MethodAnimation;
import com.syvitix.android.R;

import java.lang.reflect.Method;

public class RefreshableListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener{

	/**
	 * True while a pull past the active edge is being tracked; it is used for both top and bottom
	 * modes.
	 */
	private boolean draggingTop=false;
	/**
	 * Set once a pull exceeds 1.5 times the touch slop; after that, move events that continue the
	 * pull return before reaching ListView, so the list does not scroll under the finger.
	 */
	private boolean needReturnTop=false;
	/**
	 * Set when a pull is dragged back past its start; it blocks a new pull for one move event, and
	 * that event clears it.
	 */
	private boolean stoppedDraggingTop=false;
	/**
	 * True for 400 ms after an animated refreshDone; while set, no new pull can start during the
	 * bounce.
	 */
	private boolean animatingAfterRefresh=false;
	private boolean refreshEnabled=true;
	private boolean click=false;
	private boolean draggingEnabled=true;
	private int scrollState=0;
	private int prevScrollState=0;
	private boolean highlightAfterClick=true;
	private boolean drawShadow=false;
	/**
	 * Set by a cancel during a pull and cleared on the next down; while it is set, long clicks are
	 * not forwarded.
	 */
	private boolean eventCanceled=false;
	/**
	 * Selects the top edge, with a header and a positive drawOffset, or the bottom edge, with a
	 * footer and a negative drawOffset.
	 */
	private boolean fromTop=true;
	/**
	 * A vertical shift that dispatchDraw applies only to the bottom band; setOffset sets it.
	 */
	private float offset=0;
	/**
	 * When set, enableOverscroll always applies OVER_SCROLL_NEVER.
	 */
	private boolean completelyDisableOverscroll=false;
	
	private float animStartOffset;
	/**
	 * dragStartY is the finger y at the start of a pull. The value -9000 marks a pull ended by
	 * refreshDone, so that pull cannot restart until ACTION_UP resets it to 0.
	 */
	private float touchslop, dragStartY;
	/**
	 * drawOffset is the current pull in pixels; dispatchDraw keeps it non-negative in top mode and
	 * non-positive in bottom mode.
	 */
	private float drawOffset=0, clickStartY=0;
	/**
	 * Given in dp here; init multiplies it by density, so on a density-2 screen it becomes 110 px,
	 * the pull needed to arm a refresh.
	 */
	private float refreshViewHeight=55;
	/**
	 * arrowRotation is in degrees from 0 to 180; the rotate animations drive it and dispatchDraw
	 * reads it.
	 */
	private float density, arrowRotation=0;
	/**
	 * A pull reaches STATE_RELEASE once drawOffset passes refreshViewHeight, and STATE_REFRESHING
	 * lasts until refreshDone.
	 */
	private static final int STATE_PULL=1, STATE_RELEASE=2, STATE_REFRESHING=3;
	private int state=STATE_PULL;
	private Interpolator itrp;
	private View refreshView;
	private FrameLayout refreshContainer;
	private Paint textPaint, subtextPaint;
	private Bitmap arrowBitmap, arrowFlipBitmap;
	private String text="Pull to refresh", subtext="";
	private MethodAnimation fwdAnim, bwdAnim;
	private OnRefreshListener listener=null;
	private Method msetOverScrollMode;
	private OnItemLongClickListener longClickListener;
	private OnScrollListener scrollListener;
	private Drawable shadowDrawable;
	/**
	 * The fixed scrollbar thumb length that computeVerticalScrollExtent returns when the content
	 * overflows.
	 */
	private static final int SCROLLBAR_SIZE=200;

	/**
	 * The fill colour for the uncovered pull band and the refresh view background; setTopColor
	 * changes it.
	 */
	private int pullBG=0xffeaeaea;
	
	public RefreshableListView(Context context) {
		super(context);
		init();
		
	}
    public RefreshableListView(Context context, boolean fromTop) {
        super(context);
        this.fromTop=fromTop;
        init();

    }

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener=l;
	}

	/**
	 * Remaps the scrollbar position. In top mode the first 100 units of the real offset count as
	 * zero. For example, range 1000, extent 400 and offset 350 give maxScroll 500, pos 0.5 and a
	 * result of (1000-100)*0.5 = 450. onTouchEvent tests for this zero before it allows a top
	 * pull.
	 */
	@Override
	public int computeVerticalScrollOffset() {
	    if(fromTop) {
	        int maxScroll=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()-100;
	        float pos=Math.max(super.computeVerticalScrollOffset()-100, 0)/(float)maxScroll;
	        return (int)((super.computeVerticalScrollRange()-200+100)*pos);
	    }
	    
        // In bottom mode the offset is not shifted. Any ratio outside -1..1 is replaced by 1
        // before it is scaled by the range minus the 200 thumb length.
        int maxScroll=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()-100;
        float pos=Math.max(super.computeVerticalScrollOffset(), 0)/(float)maxScroll;
        if(pos>1 || pos<-1)
            pos=1f;
        return (int)((super.computeVerticalScrollRange()-200)*pos);
	}
	
	/**
	 * Whenever the content is longer than the view, this reports the fixed 200 thumb length, so
	 * the thumb size does not depend on list length; otherwise it reports the real extent.
	 */
	@Override
	public int computeVerticalScrollExtent() {
	    return super.computeVerticalScrollExtent() < super.computeVerticalScrollRange() ? SCROLLBAR_SIZE : super.computeVerticalScrollExtent();
	}
	
	/**
	 * Every constructor calls this after super. fromTop must already be set, because it decides
	 * header or footer and the initial text here; a later setFromTop does not move the container.
	 */
	private void init(){
		itrp=new DecelerateInterpolator();
		density=getResources().getDisplayMetrics().density;
		refreshViewHeight*=density;
		touchslop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
		refreshView=inflate(getContext(), R.layout.pull_to_refresh, null);
		refreshContainer=new FrameLayout(getContext());
		// The refresh view sits inside a FrameLayout sized to refreshViewHeight. It stays GONE
		// until a refresh starts, so the list shows no extra row while idle.
		refreshContainer.addView(refreshView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)refreshViewHeight));
		
		refreshView.setVisibility(View.GONE);
		refreshView.findViewById(R.id.p2r_progressbar).setVisibility(View.VISIBLE);
		refreshView.setBackgroundColor(0xffeaeaea);
		if(fromTop)
		    addHeaderView(refreshContainer);
		else
		    addFooterView(refreshContainer);
		// Both arrow slots start with the same bitmap; setArrowResource can supply a different one
		// for rotations past 90 degrees.
		arrowBitmap=arrowFlipBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.ic_pull_arrow)).getBitmap();

		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0x80555555);
		textPaint.setTypeface(Typeface.create(Global.boldFont, Typeface.BOLD));
		textPaint.setTextSize(14*density);
		subtextPaint=new Paint();
		subtextPaint.setAntiAlias(true);
		subtextPaint.setColor(0x80555555);
		subtextPaint.setTypeface(Global.regFont);
		subtextPaint.setTextSize((int)Math.ceil(13*density));
		text=getResources().getString(fromTop ? R.string.pull_to_refresh : R.string.pull_to_refresh_bottom);
		
		// These string names match the public onAnimRotateBackward and onAnimRotateForward
		// callbacks below, and each rotation lasts 150 ms.
		bwdAnim=new MethodAnimation(this, "onAnimRotateBackward", null);
		bwdAnim.setDuration(150);
		bwdAnim.setInterpolator(new LinearInterpolator());
		fwdAnim=new MethodAnimation(this, "onAnimRotateForward", null);
		fwdAnim.setDuration(150);
		fwdAnim.setInterpolator(new LinearInterpolator());
		
		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
		setScrollingCacheEnabled(false);
		setSelector(new ColorDrawable(0x00000000));
		
		// setOverScrollMode is looked up by reflection. If the lookup fails, the field stays null
		// and enableOverscroll does nothing.
		try{
			msetOverScrollMode=getClass().getMethod("setOverScrollMode", new Class[]{int.class});
		}catch(Exception x){}
		
		shadowDrawable=getResources().getDrawable(R.drawable.list_shadow);
		
		// On devices whose model string contains this substring, overscroll is switched off
		// permanently through completelyDisableOverscroll.
		if(android.os.Build.MODEL.toLowerCase().contains("zte")){
		    completelyDisableOverscroll=true;
			enableOverscroll(false);
		}
		
		// The view registers itself with the superclass because the overrides of
		// setOnScrollListener and setOnItemLongClickListener only store the caller's listener.
		// This view records scrollState and filters long clicks before it forwards them.
		super.setOnScrollListener(this);
		super.setOnItemLongClickListener(this);
	}

	/**
	 * Animates drawOffset from its current value to zero through onAnim. The duration is the
	 * larger of 350 ms and the offset in pixels, so a 600 px pull takes 600 ms and any negative
	 * bottom offset takes 350 ms. clearAnimation first stops any running view animation, such as
	 * an arrow rotation.
	 */
	public void animateTopBounce(){
		clearAnimation();
		animStartOffset=drawOffset;
		MethodAnimation anim=new MethodAnimation(this, "onAnim", null);
		anim.setDuration(Math.max(350, (int)drawOffset));
		anim.setInterpolator(new DecelerateInterpolator(2f));
		startAnimation(anim);
	}
	
	private void animateRotateBackward(){
		startAnimation(bwdAnim);
	}
	private void animateRotateForward(){
		startAnimation(fwdAnim);
	}

	/**
	 * This is left empty and overScrollBy returns false, so ListView's own over-scroll never moves
	 * the content; the visible pull comes only from drawOffset in dispatchDraw.
	 */
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
	}
	
	/**
	 * val runs from 0 to 1. The offset is scaled by the decelerate curve of 1-val, so it starts at
	 * animStartOffset and reaches 0 at the end, and the listener sees each step.
	 */
	public void onAnim(float val){
		drawOffset=animStartOffset*itrp.getInterpolation(1-val);
		if(listener!=null)
			listener.onScrolled(drawOffset);
		invalidate();
	}
	
	/**
	 * Turns the arrow from 180 back to 0 degrees; the forward callback below goes from 0 to 180.
	 */
	public void onAnimRotateBackward(float val){
		arrowRotation=180*(1-itrp.getInterpolation(val));
		invalidate();
	}
	
	
	public void onAnimRotateForward(float val){
		arrowRotation=180*itrp.getInterpolation(val);
		invalidate();
	}
	
	private void checkParentView(View parent){
		if(parent!=null){
			try{
				checkParentView((View)parent.getParent());
			}catch(Exception x){
			}
		}
	}
	
	/**
	 * Passing true requests OVER_SCROLL_ALWAYS and false requests OVER_SCROLL_NEVER; failures
	 * while invoking are ignored.
	 */
	@SuppressWarnings("deprecation")
	private void enableOverscroll(boolean e){
		if(msetOverScrollMode!=null){
			try{
				msetOverScrollMode.invoke(this, new Object[]{completelyDisableOverscroll ? View.OVER_SCROLL_NEVER : (e ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER)});
			}catch(Exception x){}
		}
	}
	
	/**
	 * Tracks pulls only when draggingEnabled is set. Otherwise the event goes straight to
	 * ListView, and the method returns false if ListView throws.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean rval=true;
		if(draggingEnabled){			

		    // Each gesture starts by clearing eventCanceled, so a long click may fire again.
		    if(e.getAction()==MotionEvent.ACTION_DOWN){
				clickStartY=e.getY();
				click=true;
				prevScrollState=scrollState;
				eventCanceled=false;
			}
			if(e.getAction()==MotionEvent.ACTION_MOVE){
				if(Math.abs(clickStartY-e.getY())>touchslop)
					click=false;
				
				if(fromTop) {
    				// A top pull needs all of the following: the remapped offset is 0, the first
    				// child is not above the edge, no stoppedDraggingTop cooldown, no pull ended
    				// by refreshDone, and no post-refresh bounce. When fast scroll is enabled, the
    				// touch must also be more than 30 scaled units from the right edge.
    				if(!draggingTop && computeVerticalScrollOffset()==0 && (getChildCount()==0 || getChildAt(0).getTop()>=0) && !stoppedDraggingTop && dragStartY!=-9000 && !animatingAfterRefresh && (!isFastScrollEnabled() || !(e.getX()>getWidth()-Global.scale(30)))){
    					enableOverscroll(false);
    					draggingTop=true;
    					dragStartY=e.getY();
    
    					if(listener!=null){
    						subtext=listener.getLastUpdatedTime();
    					}
    				}else if(draggingTop){
    				    // The offset is half the finger travel. Moving 240 px down gives 120,
    				    // which passes a 110 px refreshViewHeight, arms release and turns the
    				    // arrow forward.
    				    drawOffset=(e.getY()-dragStartY)/2f;
    						if(listener!=null)
    							listener.onScrolled(drawOffset);
    					if(drawOffset>refreshViewHeight && state==STATE_PULL){
    						state=STATE_RELEASE;
    						text=getResources().getString(R.string.release_to_refresh);
    						animateRotateForward();
    					}
    					if(drawOffset<refreshViewHeight && state==STATE_RELEASE){
    						state=STATE_PULL;
    						text=getResources().getString(R.string.pull_to_refresh);
    						animateRotateBackward();
    					}
    					// Dragging back above the start ends the pull and resets the offset.
    					// Overscroll is restored only when the content overflows the view.
    					if(drawOffset<0){
    						drawOffset=0;
    						if(listener!=null)
    							listener.onScrolled(drawOffset);
    						draggingTop=false;
    						stoppedDraggingTop=true;
    						if(super.computeVerticalScrollExtent() < super.computeVerticalScrollRange())
    							enableOverscroll(true);
    					}else{
    						invalidate();
    						// Once needReturnTop is set, the move is consumed here and ListView
    						// never sees it.
    						if(needReturnTop)
    							return rval;
    					}
    					if(drawOffset>(touchslop*1.5)) needReturnTop=true;
    				}else if(stoppedDraggingTop){
    					stoppedDraggingTop=false;
    				}
				} else {
				    // A bottom pull starts when the real offset has reached range minus extent.
				    // Offsets are negative here, so the checks below compare -drawOffset, and the
				    // listener receives the positive value while moving.
				    if(!draggingTop && super.computeVerticalScrollOffset() >= super.computeVerticalScrollRange()-super.computeVerticalScrollExtent() && !stoppedDraggingTop && dragStartY!=-9000 && !animatingAfterRefresh){
                        enableOverscroll(false);
                        draggingTop=true;
                        dragStartY=e.getY();
                        if(listener!=null){
                            subtext=listener.getLastUpdatedTime();
                        }
                    }else if(draggingTop){
                        drawOffset=(e.getY()-dragStartY)/2f;
                            if(listener!=null)
                                listener.onScrolled(-drawOffset);
                        if(-drawOffset>refreshViewHeight && state==STATE_PULL){
                            state=STATE_RELEASE;
                            text=getResources().getString(R.string.release_to_refresh);
                            animateRotateForward();
                        }
                        if(-drawOffset<refreshViewHeight && state==STATE_RELEASE){
                            state=STATE_PULL;
                            text=getResources().getString(R.string.pull_to_refresh_bottom);
                            animateRotateBackward();
                        }
                        if(drawOffset>0) {
                            drawOffset=0;
                            if(listener!=null)
                                listener.onScrolled(drawOffset);
                            draggingTop=false;
                            stoppedDraggingTop=true;
                            if(super.computeVerticalScrollExtent() < super.computeVerticalScrollRange())
                                enableOverscroll(true);
                        }else{
                            invalidate();
                            if(needReturnTop)
                                return rval;
                        }
                        if(-drawOffset>(touchslop*1.5)) needReturnTop=true;
                    }else if(stoppedDraggingTop){
                        stoppedDraggingTop=false;
                    }
				}
			}
			// A cancel in mid-pull resets all pull state and sets eventCanceled, so
			// onItemLongClick will not forward a long click from this gesture.
			if(e.getAction()==MotionEvent.ACTION_CANCEL && draggingTop){
				drawOffset=0;
				dragStartY=0;
				draggingTop=false;
				state=STATE_PULL;
				invalidate();
				enableOverscroll(true);
				eventCanceled=true;
				super.onTouchEvent(e);
			}else{
				// Releasing ends the pull, and the idle scroll state is reported first.
				if(e.getAction()==MotionEvent.ACTION_UP && draggingTop){
				    onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
					drawOffset=(e.getY()-dragStartY)/2f;
					if(fromTop) {    					
    					if(listener!=null)
    						listener.onScrolled(drawOffset);
    					// A release farther than the touch slop is consumed. If the pull passed
    					// refreshViewHeight and refresh is enabled, a refresh starts and
    					// refreshViewHeight is subtracted, because the now-visible refresh view
    					// takes that space. For example, 180 px minus 110 leaves 70, which
    					// animateTopBounce returns to 0.
    					if(drawOffset>touchslop){
    						if(refreshEnabled && drawOffset>refreshViewHeight && state!=STATE_REFRESHING){
    							state=STATE_REFRESHING;
    							drawOffset-=refreshViewHeight;
    							if(listener!=null)
    								listener.onScrolled(drawOffset);
    							refreshView.setVisibility(View.VISIBLE);
    							if(listener!=null)
    								listener.onRefresh();
    						}
    						draggingTop=false;
    						animateTopBounce();
    						needReturnTop=false;
    						return rval;
    					}else{
    						draggingTop=false;
    						drawOffset=0;
    						if(listener!=null)
    							listener.onScrolled(drawOffset);
    						needReturnTop=false;
    					}
				    } else {
				        if(listener!=null)
                            listener.onScrolled(drawOffset);
                        if(-drawOffset>touchslop) {
                            if(refreshEnabled && -drawOffset>refreshViewHeight && state!=STATE_REFRESHING) {
                                state=STATE_REFRESHING;
                                drawOffset+=refreshViewHeight;
                                if(listener!=null)
                                    listener.onScrolled(drawOffset);
                                refreshView.setVisibility(View.VISIBLE);
                                // When every row fits on screen, the footer container is padded by
                                // the gap under the last child. This pushes the refresh view
                                // toward the bottom edge, and refreshDone clears the padding.
                                if(getFirstVisiblePosition()==0 && getLastVisiblePosition()==getCount()-1){
                                    try{
                                        int bottomSpace=getHeight()-getChildAt(getChildCount()-1).getBottom();
                                        refreshContainer.setPadding(0, bottomSpace, 0, 0);
                                    }catch(Exception x){}
                                }
                                if(listener!=null)
                                    listener.onRefresh();
                            }
                            // Selecting the last item keeps the footer in view during the bounce.
                            setSelection(getCount()-1);
                            draggingTop=false;
                            animateTopBounce();
                            needReturnTop=false;
                            return rval;
                        }else{
                            draggingTop=false;
                            drawOffset=0;
                            if(listener!=null)
                                listener.onScrolled(drawOffset);
                            needReturnTop=false;   
                        }
				    }
					// Only short releases reach this line, because the other release paths return
					// earlier.
					enableOverscroll(true);
				}
				// Clears the -9000 sentinel so the next gesture may pull again.
				if(e.getAction()==MotionEvent.ACTION_UP){
					dragStartY=0;
				}
				// Exceptions from ListView's handling are swallowed, and rval keeps its earlier
				// value of true.
				try{
				    if(Build.VERSION.SDK_INT>=17)
				        rval=super.onTouchEvent(e);
				    else 
				        rval=super.onTouchEvent(e);
				}catch(Exception x){
				}
			}
		}else{
			rval=false;
			try{
				rval=super.onTouchEvent(e);
			}catch(Exception x){}
		}
		return rval;
	}

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;
    }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		checkParentView(this);
	}
	
	/**
	 * Starts a refresh from code on a later pass of the message loop. It shows the refresh view,
	 * calls onRefresh and jumps to the first item, with no pull offset, in either mode.
	 */
	public void refresh(){
		post(new Runnable(){
			public void run(){
				if(listener!=null)
					subtext=listener.getLastUpdatedTime();
				
				state=STATE_REFRESHING;
				refreshView.setVisibility(View.VISIBLE);
				if(listener!=null)
					listener.onRefresh();
				drawOffset=0;
				setSelection(0);
			}
		});
	}
	
	public void refreshDone(){
		refreshDone(true);
	}
	
	/**
	 * Does nothing unless a refresh is running. Hiding the refresh view would make the content
	 * jump by its height. So when animate is set and the edge row is visible, drawOffset is set to
	 * that height and bounced to zero.
	 */
	public void refreshDone(boolean animate){
		if(state==STATE_REFRESHING){
			state=STATE_PULL;
			text=getResources().getString(R.string.pull_to_refresh);
			arrowRotation=0;
			refreshView.setVisibility(View.GONE);
			animatingAfterRefresh=true;
			// A pull still in progress is ended and marked with -9000, so the same gesture cannot
			// start a new pull.
			if(draggingTop){
				dragStartY=-9000;
				draggingTop=false;
			}
			if(fromTop) {
    			if(getFirstVisiblePosition()==0 && animate){
    				// getHeight still returns the old height here, because the GONE visibility
    				// takes effect only at the next layout.
    				drawOffset=refreshView.getHeight();
    				if(listener!=null)
    					listener.onScrolled(drawOffset);
    				animateTopBounce();
    				// With a 110 px refresh view the bounce lasts 350 ms, so this runs after it
    				// ends, lifts the post-refresh block and restores overscroll. Without
    				// animation, or with the edge scrolled away, the block is lifted at once.
    				postDelayed(new Runnable(){
    					public void run(){
    						animatingAfterRefresh=false;
    						enableOverscroll(true);
    					}
    				}, 400);
    			}else animatingAfterRefresh=false;
			} else {
			    // Bottom mode first removes the padding that was added when the refresh began.
			    refreshContainer.setPadding(0, 0, 0, 0);
			    if(getLastVisiblePosition()==getCount()-1 && animate){
			        drawOffset=-refreshView.getHeight();
			        if(listener!=null)
                        listener.onScrolled(drawOffset);
			        animateTopBounce();
			        postDelayed(new Runnable(){
			            public void run(){
			                animatingAfterRefresh=false;
			                enableOverscroll(true);
			            }
			        }, 400);
			    }else animatingAfterRefresh=false;
			}
		}
	}

	/**
	 * Children are drawn shifted by drawOffset. The band they uncover is filled with pullBG, and
	 * unless a refresh is running or refresh is disabled, it also shows the arrow and the subtext.
	 */
	@Override
	public void dispatchDraw(final Canvas canvas) {
		// This clamping keeps the offset on the side of the active edge even if an animation step
		// lands past zero.
		if(drawOffset<0 && fromTop)
			drawOffset=0;
		if(drawOffset>0 && !fromTop)
		    drawOffset=0;
		canvas.save();
		canvas.translate(0, Math.round(drawOffset));
		try{
			super.dispatchDraw(canvas);
		}catch(Exception y){}
		Paint bg=new Paint();
		bg.setColor(pullBG);
		if(drawOffset>0) {
			// After translating, y from -drawOffset to 0 is the band above the content. The arrow
			// turns about its own centre and is centred in a refreshViewHeight band just above the
			// content; past 90 degrees the flip bitmap is drawn.
			canvas.drawRect(0, -drawOffset, canvas.getWidth(), 0, bg);
			if(refreshEnabled && state!=STATE_REFRESHING) {
				Matrix mx=new Matrix();
				mx.postRotate(-arrowRotation, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				mx.postTranslate(getWidth()/2-arrowBitmap.getWidth()/2, -(refreshViewHeight/2f+arrowBitmap.getHeight()/2));
				canvas.drawBitmap(arrowRotation>90 ? arrowFlipBitmap : arrowBitmap, mx, null);
				// The subtext is centred horizontally, with its baseline 15 scaled units above the
				// arrow's top edge.
				if(subtext!=null)
					canvas.drawText(subtext, getWidth()/2-subtextPaint.measureText(subtext)/2f, -(refreshViewHeight/2f+arrowBitmap.getHeight()/2)-Global.scale(15), subtextPaint);
			}
		}
		
		// The bottom band is drawn shifted up by offset. An extra 180-degree turn makes the arrow
		// point the other way and swaps which bitmap is used.
		if(!fromTop && drawOffset<0) {
		    canvas.translate(0, -offset);
            canvas.drawRect(0, getHeight(), getWidth(), getHeight()-drawOffset, bg);
            if(refreshEnabled && state!=STATE_REFRESHING) {
                Matrix mx=new Matrix();
                mx.postRotate(-arrowRotation, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
                mx.postRotate(180, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
                mx.postTranslate(getWidth()/2-arrowBitmap.getWidth()/2, getHeight()+refreshViewHeight/2f-arrowBitmap.getHeight()/2);
                canvas.drawBitmap(arrowRotation>90 ? arrowBitmap : arrowFlipBitmap, mx, null);
                // The baseline is moved down by the font ascent, so the top of the text sits 15
                // scaled units below the arrow.
                if(subtext!=null)
                    canvas.drawText(subtext, getWidth()/2-subtextPaint.measureText(subtext)/2f, getHeight()+refreshViewHeight/2f+arrowBitmap.getHeight()/2+Global.scale(15)+(-subtextPaint.ascent()), subtextPaint);
            }
            // The offset shift is undone before the refreshing fill, which uses the unshifted
            // canvas.
            canvas.translate(0, offset);
		}
		// While a refresh runs, the areas to the left and right of the refresh container are
		// filled over its height, so the band spans the full width.
		if(state==STATE_REFRESHING) {
			canvas.drawRect(new Rect(0, refreshContainer.getTop(), refreshContainer.getLeft(), refreshContainer.getBottom()), bg);
			canvas.drawRect(new Rect(refreshContainer.getRight(), refreshContainer.getTop(), canvas.getWidth(), refreshContainer.getBottom()), bg);
		}
		canvas.restore();
		
		if(drawShadow && (drawOffset>0 || state==STATE_REFRESHING)) {
    		int shadowSize=Global.scale(6);
    		shadowDrawable.setBounds(0, 0, getWidth(), shadowSize);
    		float alpha=Math.min(drawOffset/refreshViewHeight, 1)*255f;
    		if(state==STATE_REFRESHING)
    		    alpha=computeVerticalScrollOffset()==0 ? 255 : 0;
    		shadowDrawable.setAlpha((int)alpha);
    		shadowDrawable.draw(canvas);
		}
	}

	/**
	 * The current pull offset: positive at the top, negative at the bottom.
	 */
	public float getRefreshOffset(){
		return drawOffset;
	}
    /**
     * Long clicks from a gesture that was cancelled during a pull are dropped.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(longClickListener!=null && !eventCanceled)
            return longClickListener.onItemLongClick(parent, view, position, id);
        return false;
    }
    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener=listener;
    }
    public boolean isDraggingEnabled() {
        return draggingEnabled;
    }
    public void setDraggingEnabled(boolean draggingEnabled) {
        this.draggingEnabled = draggingEnabled;
    }
    
    /**
     * Records the state and forwards it to the caller's listener.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState=scrollState;
        if(scrollListener!=null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(scrollListener!=null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
    public boolean isHighlightAfterClick() {
        return highlightAfterClick;
    }
    public void setHighlightAfterClick(boolean highlightAfterClick) {
        this.highlightAfterClick = highlightAfterClick;
    }
    
    /**
     * Feeds a synthetic upward drag straight to ListView, which skips this class's pull handling.
     * It sends a down at the bottom edge, ten moves each 50 px higher, and an up 550 px above the
     * bottom. The delay is 10 divided by the item count, truncated: 4 items give 2 ms between
     * moves and the up at 22 ms, while more than 10 items give 0, so all events are posted at once
     * in order.
     */
    public void scrollDown(){
    	final int pixels=500;
    	int steps=10;
    	int delay=(int)(1f/(float)getCount()*10f);
    	super.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, getHeight(), 0));
    	for(int i=0;i<steps;i++){
    		final int _i=i;
    		postDelayed(new Runnable(){
    			public void run(){
    				MotionEvent e=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, getHeight()-_i*50, 0);
    				RefreshableListView.super.onTouchEvent(e);
    			}
    		}, delay*i);
    	}
    	postDelayed(new Runnable(){
			public void run(){
				MotionEvent e=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, getHeight()-pixels-50, 0);
				RefreshableListView.super.onTouchEvent(e);
			}
		}, delay*(steps+1));
    }
    
    /**
     * If pos is already the first visible row, the list jumps there. On API 16 and above the
     * scroll is animated here over 300 ms with a decelerate curve, treating every row as the
     * average height of the children now laid out.
     */
    @Override
    public void smoothScrollToPosition(final int pos){
    	 if(this.getFirstVisiblePosition() == pos) {
    		 this.setSelection(pos);
    	 }else if(Build.VERSION.SDK_INT>=16){
    		 final Interpolator itrp=new DecelerateInterpolator();
    		 final long startTime=System.currentTimeMillis();
    		 final int startPos=getFirstVisiblePosition();
    		 int totalHeight=0;
    		 for(int i=0;i<getChildCount();i++)
    			 totalHeight+=getChildAt(i).getHeight();
    		 final int itemHeight=totalHeight/getChildCount();
    		 post(new Runnable(){
				public void run(){
					int delta=pos-startPos;
					final float duration=300;
					// Each frame takes the eased fraction of the row distance. The whole part
					// picks the row and the remainder becomes a negative top offset. For example,
					// going from row 10 to row 20 at 0.55 gives 5.5, so row 15 is placed half an
					// item above the top.
					float fraction=Math.min((System.currentTimeMillis()-startTime)/duration, 1f);
					float interpolated=itrp.getInterpolation(fraction);
					int basePos=(int)Math.floor(delta*interpolated);
					setSelectionFromTop(startPos+basePos, -Math.round(itemHeight*(delta*interpolated-basePos)));
					// Repeats on each animation frame until the fraction reaches 1, then reports
					// idle to the caller's listener.
					if(fraction!=1f)
						postOnAnimation(this);
					else if(scrollListener!=null)
						scrollListener.onScrollStateChanged(RefreshableListView.this, OnScrollListener.SCROLL_STATE_IDLE);
				}
			});
		}else{
			// Older API levels use the platform smooth scroll; after 350 ms they set the exact
			// position and report idle.
			if(scrollListener!=null)
    			scrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_FLING);
    		smoothScrollToPositionFromTop(pos, 0, 300);
    		postDelayed(new Runnable(){
				public void run(){
					setSelection(pos);
					if(scrollListener!=null)
						scrollListener.onScrollStateChanged(RefreshableListView.this, OnScrollListener.SCROLL_STATE_IDLE);
				}
			}, 350);
    	}
    }
    public void setArrowResource(int resid){
    	setArrowResource(resid, resid);
    }
    /**
     * In top mode, resid1 is drawn while the arrow is turned up to 90 degrees and resid2 beyond
     * that; bottom mode swaps them.
     */
    public void setArrowResource(int resid1, int resid2){
    	arrowBitmap=BitmapFactory.decodeResource(getResources(), resid1);
    	arrowFlipBitmap=BitmapFactory.decodeResource(getResources(), resid2);
    }
	
    public void setProgressResource(int resid){
    	((ProgressBar)refreshView.findViewById(R.id.p2r_progressbar)).setIndeterminateDrawable(getResources().getDrawable(resid));
    }
    
    /**
     * Changes both the pull band fill and the refresh view background.
     */
    public void setTopColor(int color){
    	pullBG=color;
    	refreshView.setBackgroundColor(pullBG);
    }
    
    /**
     * Only the subtext paint changes, and its shadow layer is cleared.
     */
    public void setTextColor(int color){
    	subtextPaint.setColor(color);
    	subtextPaint.setShadowLayer(0, 0, 0, 0);
    }
    
    public boolean isRefreshEnabled(){
    	return refreshEnabled;
    }
    public void setRefreshEnabled(boolean re){
    	refreshEnabled=re;
    }
    
    public boolean isRefreshing(){
    	return state==STATE_REFRESHING;
    }
    
    public void setOnRefreshListener(OnRefreshListener l){
    	listener=l;
    }
    
    /**
     * onRefresh starts work that must end with refreshDone. onScrolled receives each change of the
     * pull offset. getLastUpdatedTime supplies the subtext, which is read when each pull starts.
     */
    public interface OnRefreshListener{
    	public void onRefresh();
    	public void onScrolled(float offset);
    	public String getLastUpdatedTime();
    }
	/**
	 * Changes the pull direction for touch handling and drawing only; the container added in init
	 * stays where it is.
	 */
	public void setFromTop(boolean fromTop) {
	    this.fromTop=fromTop;
	}
    /**
     * Shifts only the bottom band drawing in dispatchDraw.
     */
    public void setOffset(float offset) {
        this.offset=offset;
    }
}
