/*
 * Hosts a slide-out side menu under a content view and shifts that content sideways on drags,
 * flings, the back key, openMenu, closeMenu or setMode. A GestureDetector's scroll callback
 * updates the shared offset padding, which updateDragPosition or drawChild turn into movement of
 * the content, a shadow strip and the fading menu list. On release, onTouchEvent chooses open,
 * close or snap-back and animates with property animators, or with view animations and a delayed
 * runnable on the fallback path. The animating flag drops touches until the animation ends, and
 * menuOpen with zero padding makes onLayout place the content at the menu edge.
 */
package com.syvitix.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.syvitix.android.Global;
import com.syvitix.android.MenuListView;
import com.syvitix.android.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuOverlayView extends FrameLayout{
	/**
	 * True on API 15 for a fixed list of device models; those devices take the same fallback path
	 * as devices below API 11, with canvas translation and view animations.
	 */
	private static final boolean isShittyDevice;
	/**
	 * CONTENT_VIEW is the index of the content child: init adds the menu list at 0 and the shadow
	 * at 1, so the first child added afterwards becomes 2. HALF_OPEN_WIDTH goes through
	 * Global.scale to give the strip of menu left uncovered in MODE_HALF_VISIBLE.
	 */
	private static final int
			CONTENT_VIEW=2,
			DIR_NONE=0,
			DIR_LEFT=-1,
			DIR_RIGHT=1,
			HALF_OPEN_WIDTH=37+10;

	static
	{
		List<String> shittyDevices=Arrays.asList("ZTE V970M", "LG-P880", "SP-A20i");
		isShittyDevice=Build.VERSION.SDK_INT==15 && shittyDevices.contains(Build.MODEL);
	}

	/**
	 * In MODE_HALF_VISIBLE and MODE_FULL_VISIBLE, setMode gives the content a left margin so part
	 * or all of the menu stays uncovered; MODE_FULL_VISIBLE also turns off dragging, openMenu and
	 * closeMenu.
	 */
	public static final int
			MODE_HIDDEN=0,
			MODE_HALF_VISIBLE=1,
			MODE_FULL_VISIBLE=2;
	private GestureDetector gestureDetector;
	/**
	 * scrolling is set once a drag has been accepted as horizontal; disableScrollNow blocks
	 * further drag handling until the next ACTION_DOWN after a drag was refused or pushed past the
	 * closed position.
	 */
	private boolean scrolling=false, disableScrollNow=false;
	private float touchslop;
	/**
	 * Horizontal offset of the content in pixels during a drag, or the starting point of a close
	 * animation; zero at rest.
	 */
	private int padding=0;
	private boolean menuOpen=false;
	private MenuListView lv;
	private View shadowView;
	private boolean dropAllEvents=false;
	/**
	 * Recomputed in onLayout; the initial 270 is unscaled and only applies before the first
	 * layout.
	 */
	private int menuWidth=270;
	/**
	 * Set only by onFling and reset to zero by every onScroll step, so it holds a velocity only
	 * when the gesture ended in a fling.
	 */
	private float lastFlingSpeed=0;
	/**
	 * Only updated by scroll steps longer than the touch slop.
	 */
	private int lastScrollDirection;
	/**
	 * Set when the back key closed the menu, so the matching key-up is swallowed too.
	 */
	private boolean backConsumed=false;
	/**
	 * True while a drag that began on the content of an open menu is in progress; onTouchEvent
	 * uses it to choose closing on release.
	 */
	private boolean closing=false;
	private int scrollOffset=0, sOffset=0;
	private int mode=MODE_HIDDEN;
	private boolean animating=false;
	/**
	 * Looked up by reflection only to record that View.setTranslationX exists; the calls
	 * themselves are made directly.
	 */
	private Method mSetTranslationX;

	/**
	 * The inner list of the menu, taken from lv in init.
	 */
	ListView listView;

	public MenuOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MenuOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuOverlayView(Context context) {
		super(context);
		init();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(animating)
			return false;
		return super.dispatchTouchEvent(ev);
	}

	// The menu may only be dragged out when the touch is not on a horizontally scrollable child
	// or on a ViewPager that is past its first page.
	private boolean canScroll(MotionEvent e){
		if(!findHorizontalScrollView(getChildAt(CONTENT_VIEW), (int)e.getRawX(), (int)e.getRawY())){
			ViewPager pager=findViewPager(getChildAt(CONTENT_VIEW));
			if(pager==null)
				return true;
			int[] loc=new int[2];
			pager.getLocationOnScreen(loc);
			// The pager only blocks the drag when it is past page 0 and the touch lies inside its
			// rectangle; raw coordinates and getLocationOnScreen are both screen-relative, so they
			// compare directly.
			if(pager.getCurrentItem()==0 || e.getRawY()<loc[1] || e.getRawY()>loc[1]+pager.getHeight() || e.getRawX()<loc[0] || e.getRawX()>loc[0]+pager.getWidth())
				return true;
		}
		return false;
	}

	/**
	 * Depth-first search for a visible HorizontalScrollView, PhotoFeedView or SeekBar whose screen
	 * rectangle contains (x, y); a view of one of these types ends the search of its branch, and
	 * any view that is not VISIBLE is skipped with its subtree.
	 */
	private boolean findHorizontalScrollView(View v, int x, int y){
		if(v.getVisibility()!=View.VISIBLE){
			return false;
		}
		if(v instanceof HorizontalScrollView || v instanceof PhotoFeedView || v instanceof SeekBar){
			int[] loc=new int[2];
			v.getLocationOnScreen(loc);
			if(x>=loc[0] && x<=loc[0]+v.getWidth() && y>=loc[1] && y<=loc[1]+v.getHeight()){
				return true;
			}
			return false;
		}
		if(v instanceof ViewGroup){
			ViewGroup vg=(ViewGroup)v;
			for(int i=0;i<vg.getChildCount();i++){
				if(findHorizontalScrollView(vg.getChildAt(i), x, y))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first ViewPager in depth-first order, skipping GONE subtrees; unlike
	 * findHorizontalScrollView, INVISIBLE views are still searched.
	 */
	private ViewPager findViewPager(View v){
		if(v.getVisibility()==View.GONE){
			return null;
		}
		if(v instanceof ViewPager){
			return (ViewPager)v;
		}
		if(v instanceof ViewGroup){
			ViewGroup vg=(ViewGroup)v;
			for(int i=0;i<vg.getChildCount();i++)
				if(findViewPager(vg.getChildAt(i))!=null)
					return findViewPager(vg.getChildAt(i));
		}
		return null;
	}

	/**
	 * Child order matters: the menu list is added first and the shadow second, so both draw
	 * beneath the content child at index 2 that is added later.
	 */
	private void init(){
		gestureDetector=new GestureDetector(getContext(), gestureListener);
		touchslop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		lv=new MenuListView(getContext());
		listView=lv.list;
		addView(lv);
		shadowView=new View(getContext());
		LayoutParams lp=new LayoutParams(Global.scale(16), LayoutParams.MATCH_PARENT);
		shadowView.setLayoutParams(lp);
		shadowView.setBackgroundResource(R.drawable.left_shadow);
		addView(shadowView);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// On API 11 and above the lookup succeeds and enables the translation path; otherwise
		// mSetTranslationX stays null and positions come from drawChild.
		if(Build.VERSION.SDK_INT>=11){
			try{
				mSetTranslationX=View.class.getMethod("setTranslationX", float.class);
			}catch(Exception x){
			}
		}
		// Starts hidden: in MODE_HIDDEN this makes the menu list invisible and the background
		// transparent.
		setMenuVisible(false);
	}

	/**
	 * Acts only in MODE_HIDDEN; in the other modes the menu list and background are left as they
	 * are.
	 */
	private void setMenuVisible(boolean b){
		if(mode==MODE_HIDDEN){
			lv.setVisibility(b ? VISIBLE:INVISIBLE);
			setBackgroundColor(b ? 0xFF232833:0);
		}
	}

	public MenuListView getListView(){
		return lv;
	}

	/**
	 * Only onScroll and onFling do any work; the other callbacks return false or do nothing.
	 */
	private GestureDetector.OnGestureListener gestureListener=new GestureDetector.OnGestureListener(){
		@Override
		public boolean onDown(MotionEvent e){
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e){

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e){
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
			lastFlingSpeed=0f;
			if(disableScrollNow)
				return false;

			// Refuses a step that would push the content left of its closed position.
			if(padding-distanceX<0)
				return false;

			distanceX+=scrollOffset;

			// A drag is taken over only once horizontal movement exceeds vertical; that first step
			// also checks canScroll on the initial touch, and a refusal disables dragging for the
			// rest of the gesture.
			if(!scrolling && Math.abs(distanceX)>Math.abs(distanceY)){
				scrolling=true;
				if(!canScroll(e1)){
					disableScrollNow=true;
					padding=0;
					scrolling=false;
					return false;
				}
				startDragging();
				updateDragPosition(true);
			}
			if(scrolling){
				// Steps within the touch slop leave the recorded direction as it was, so a small
				// jitter at the end does not flip it.
				if(Math.abs(distanceX)>touchslop){
					if(distanceX>0)
						lastScrollDirection=DIR_LEFT;
					if(distanceX<0)
						lastScrollDirection=DIR_RIGHT;
				}
				// Example: padding 100 and a step with distanceX -20 (finger moved 20 px right)
				// gives padding 120.
				padding-=distanceX;
				if(padding<0){
					disableScrollNow=true;
					padding=0;
					scrolling=false;
					updateDragPosition(true);
					return false;
				}
				updateDragPosition(true);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e){

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			// Only the horizontal velocity is kept; onTouchEvent reads it on ACTION_UP to time the
			// open or close animation.
			lastFlingSpeed=velocityX;
			return true;
		}
	};

	/**
	 * Called when a drag begins: removes any animation left on the content and shadow, makes the
	 * menu visible, hides the soft keyboard and drops focus, then sends a broadcast restricted to
	 * holders of the given permission.
	 */
	private void startDragging(){
		if(mSetTranslationX!=null && !isShittyDevice){
			updateDragPosition(true);
			getChildAt(2).clearAnimation();
			shadowView.clearAnimation();
		}
		setMenuVisible(true);
		View fc=((Activity)getContext()).getCurrentFocus();
		if(fc!=null){
			InputMethodManager imm=(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fc.getWindowToken(), 0);
			fc.clearFocus();
		}
		getContext().sendBroadcast(new Intent("com.syvitix.andoroid.HIDE_EMOJI_POPUP"), "com.syvitix.android.permission.ACCESS_DATA");
	}

	/**
	 * l controls whether the menu list is also faded and slid; callers that have just started an
	 * animation pass false. Example with menuWidth 270 and padding 135 in MODE_HIDDEN: alpha
	 * 0.3+0.5*0.7=0.65 and translationX -135+67=-68, so the list moves in at half the content's
	 * speed.
	 */
	private void updateDragPosition(boolean l){
		if(mSetTranslationX!=null && !isShittyDevice){
			try{
				getChildAt(2).setTranslationX((float)padding);
				if(l){
					if(padding<menuWidth && mode==MODE_HIDDEN){
						lv.setAlpha(0.3f+(((float)padding)/menuWidth)*0.7f);
						lv.setTranslationX(-menuWidth/2+padding/2);
					}else{
						lv.setAlpha(1f);
						lv.setTranslationX(0f);
					}
				}
				// The shadow sits 16 scaled units left of the content edge, shifted further in
				// half mode; at padding 0 it is parked at zero translation.
				if(padding==0)
					shadowView.setTranslationX(0);
				else
					shadowView.setTranslationX(padding-Global.scale(16)+(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0));
			}catch(Exception x){}
		}
		// Invalidating makes drawChild run again, which applies padding on the fallback path.
		invalidate();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b){
		if(changed){
			// The menu is at most 270 scaled units wide and leaves at least 70 scaled units of
			// content showing; with scaled values 270 and 70 and a view 300 wide, menuWidth is
			// min(270, 230) = 230.
			menuWidth=Math.min(Global.scale(270), r-l-Global.scale(70));
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(menuWidth, LayoutParams.MATCH_PARENT);
			Rect wrect=new Rect();
			getWindowVisibleDisplayFrame(wrect);
			// A top margin equal to the top of the visible display frame, with bottom gravity,
			// keeps the list clear of the area above that frame.
			lp.topMargin=wrect.top;
			lp.gravity=Gravity.BOTTOM;
			lv.setLayoutParams(lp);
		}
		super.onLayout(changed, l, t, r, b);
		// After the default layout, the content and shadow are moved right by the mode's fixed
		// offset.
		if(mode==MODE_FULL_VISIBLE){
			getChildAt(2).layout(menuWidth, 0, r-l, b-t);
			shadowView.layout(menuWidth-shadowView.getMeasuredWidth(), 0, menuWidth, b-t);
		}else if(mode==MODE_HALF_VISIBLE){
			getChildAt(2).layout(Global.scale(HALF_OPEN_WIDTH), 0, r-l, b-t);
			shadowView.layout(Global.scale(HALF_OPEN_WIDTH)-shadowView.getMeasuredWidth(), 0, Global.scale(HALF_OPEN_WIDTH), b-t);
		}
		// Once an open animation has finished, menuOpen with padding zero lays the content out at
		// menuWidth, replacing the translation that the animation end handler reset to zero.
		if(menuOpen && padding==0){
			getChildAt(2).clearAnimation();
			getChildAt(2).layout(menuWidth, 0, menuWidth+r, b-t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e){
		if(mode==MODE_FULL_VISIBLE && !menuOpen)
			return super.onInterceptTouchEvent(e);
		if(!menuOpen)
			gestureDetector.onTouchEvent(e);
		if((e.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN)
			disableScrollNow=false;
		if(scrolling || (menuOpen && e.getX()>=menuWidth)){
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e){
		if(mode==MODE_FULL_VISIBLE)
			return super.onTouchEvent(e);

		if(!menuOpen && (e.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN)
			disableScrollNow=false;
		if(!menuOpen)
			gestureDetector.onTouchEvent(e);

		// A touch-down on the visible content of an open menu becomes a closing drag: padding
		// starts at the open offset (menuWidth, less the half-open strip in half mode), menuOpen
		// is cleared and the relayout moves the content back so padding alone positions it.
		if(menuOpen && (e.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN && e.getX()>menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)){
			scrolling=true;
			closing=true;
			padding=menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0);
			menuOpen=false;
			disableScrollNow=false;
			startDragging();
			gestureDetector.onTouchEvent(e);
			requestLayout();
			return true;
		}
		// Other touches on an open menu are handed to the menu list.
		if(menuOpen){
			lv.dispatchTouchEvent(e);
			return true;
		}
		if((e.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP){
			disableScrollNow=false;
			if(scrolling){
				// On release, a closing drag closes unless its last direction was rightward. A
				// leftward fling sets the time to padding divided by speed: padding 200 at -1000
				// px/s gives 200 ms, and closeMenu caps any time at 500.
				if(closing && lastScrollDirection!=DIR_RIGHT){
					if(padding==0){
						closeMenu(0);
						closing=false;
						return true;
					}
					if(lastFlingSpeed<0f){
						closeMenu((int)Math.abs(((float)padding)/lastFlingSpeed*1000f));
					}else
						closeMenu();
					closing=false;
					return true;
				}else if(padding>Global.scale(70)){
					float per=((float)padding)/(float)(menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0));
					long time=(long)(((float)(menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0))/lastFlingSpeed)*1000f*per);
					animating=true;
					if(Build.VERSION.SDK_INT>=11 && !isShittyDevice){
						AnimatorSet as=new AnimatorSet();
						DecelerateInterpolator interp=new DecelerateInterpolator();
						if(lastFlingSpeed>0 && padding<menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)){
							if(time>500)
								time=500;
						}else{
							time=300;
						}
						if(time<200)
							time=200;
						ArrayList<Animator> anims=new ArrayList<Animator>();
						anims.add(ObjectAnimator.ofFloat(getChildAt(2), "translationX", menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)).setDuration(time));
						anims.add(ObjectAnimator.ofFloat(shadowView, "translationX", menuWidth-Global.scale(16)-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)).setDuration(time));
						if(mode==MODE_HIDDEN){
							anims.add(ObjectAnimator.ofFloat(lv, "alpha", 1f).setDuration(time));
							anims.add(ObjectAnimator.ofFloat(lv, "translationX", 0f).setDuration(time));
						}
						as.playTogether(anims);
						as.setInterpolator(interp);
						as.addListener(new Animator.AnimatorListener(){
							@Override
							public void onAnimationStart(Animator animation){
							}

							@Override
							public void onAnimationEnd(Animator animation){
								menuOpen=true;
								getChildAt(2).setTranslationX(0);
								requestLayout();
								animating=false;
							}

							@Override
							public void onAnimationCancel(Animator animation){
							}

							@Override
							public void onAnimationRepeat(Animator animation){
							}
						});
						as.start();
					}else{
						// Fallback path: fill-after view animations hold the content and shadow at
						// the target, and the delayed runnable marks the menu open and relays out
						// after the animation's duration; this path has no 200 ms floor.
						TranslateAnimation ta=new TranslateAnimation(padding, menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0), 0, 0);
						TranslateAnimation ta2=new TranslateAnimation(padding-Global.scale(16), menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)-Global.scale(16), 0, 0);
						ta.setFillAfter(true);
						ta2.setFillAfter(true);
						if(lastFlingSpeed>0 && padding<menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)){
							if(time>500)
								time=500;
							ta.setInterpolator(new DecelerateInterpolator());
							ta.setDuration(time);
							ta2.setInterpolator(new DecelerateInterpolator());
							ta2.setDuration(time);
						}else{
							ta.setDuration(300);
							ta2.setDuration(300);
						}
						getChildAt(2).startAnimation(ta);
						shadowView.startAnimation(ta2);
						postDelayed(new Runnable(){
							@Override
							public void run(){
								menuOpen=true;
								requestLayout();
								animating=false;
								getChildAt(2).invalidate();
							}
						}, ta.getDuration());
					}
					// padding is cleared at once; the running animation, not padding, holds the
					// visual position until it ends.
					padding=0;
					updateDragPosition(false);
				}else{
					// A drag of 70 scaled units or less snaps back closed over 300 ms and hides
					// the menu at the end.
					animating=true;
					if(Build.VERSION.SDK_INT>=11 && !isShittyDevice){
						AnimatorSet as=new AnimatorSet();
						ArrayList<Animator> anims=new ArrayList<Animator>();
						anims.add(ObjectAnimator.ofFloat(getChildAt(2), "translationX", 0f).setDuration(300));
						anims.add(ObjectAnimator.ofFloat(shadowView, "translationX", -Global.scale(16)).setDuration(300));
						if(mode==MODE_HIDDEN){
							anims.add(ObjectAnimator.ofFloat(lv, "alpha", 0.3f).setDuration(300));
							anims.add(ObjectAnimator.ofFloat(lv, "translationX", -menuWidth/2).setDuration(300));
						}
						as.playTogether(anims);
						as.setInterpolator(new DecelerateInterpolator());
						as.addListener(new Animator.AnimatorListener(){
							@Override
							public void onAnimationStart(Animator animation){
							}

							@Override
							public void onAnimationEnd(Animator animation){
								getChildAt(2).setTranslationX(0);
								setMenuVisible(false);
								requestLayout();
								animating=false;
							}

							@Override
							public void onAnimationCancel(Animator animation){
							}

							@Override
							public void onAnimationRepeat(Animator animation){
							}
						});
						as.start();
					}else{
						TranslateAnimation ta=new TranslateAnimation(padding, 0, 0, 0);
						ta.setFillAfter(true);
						ta.setDuration(300);
						getChildAt(2).startAnimation(ta);
						TranslateAnimation ta2=new TranslateAnimation(padding-Global.scale(16), -Global.scale(16), 0, 0);
						ta2.setFillAfter(true);
						ta2.setDuration(300);
						shadowView.startAnimation(ta2);
						postDelayed(new Runnable(){
							@Override
							public void run(){
								setMenuVisible(false);
								requestLayout();
								animating=false;
							}
						}, 300);
					}
					padding=0;
					updateDragPosition(false);
				}
				scrolling=false;
				scrollOffset=0;
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime){
		if(Build.VERSION.SDK_INT>=11 && !isShittyDevice)
			return super.drawChild(canvas, child, drawingTime);
		canvas.save();
		if(child==getChildAt(2))
			canvas.translate(padding, 0);
		if(child == shadowView){
			if(padding!=0)
				canvas.translate(padding-Global.scale(16), 0);
		}
		boolean res=super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK && menuOpen){
			closeMenu();
			backConsumed=true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(backConsumed && keyCode==KeyEvent.KEYCODE_BACK){
			backConsumed=false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Opens without a drag. The content and shadow animators start from each view's current
	 * translation, the menu list from its mode-dependent resting alpha and position, and menuOpen
	 * is set only when the animation ends; the keyboard is hidden but, unlike startDragging, focus
	 * is kept.
	 */
	public void openMenu(){
		if(mode==MODE_FULL_VISIBLE)
			return;
		animating=true;
		if(Build.VERSION.SDK_INT>=11 && !isShittyDevice){
			if(mode!=MODE_FULL_VISIBLE){
				AnimatorSet as=new AnimatorSet();
				as.playTogether(
						ObjectAnimator.ofFloat(lv, "alpha", mode==MODE_HIDDEN ? 0.3f : 1f, 1f).setDuration(300),
						ObjectAnimator.ofFloat(lv, "translationX", mode==MODE_HIDDEN ? -menuWidth/2 : 0, 0).setDuration(300),
						ObjectAnimator.ofFloat(getChildAt(2), "translationX", menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)).setDuration(300),
						ObjectAnimator.ofFloat(shadowView, "translationX", menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)-Global.scale(16)).setDuration(300));
				as.setInterpolator(new DecelerateInterpolator());
				as.addListener(new Animator.AnimatorListener(){

					@Override
					public void onAnimationStart(Animator animation){

					}

					@Override
					public void onAnimationEnd(Animator animation){
						menuOpen=true;
						getChildAt(2).setTranslationX(0);
						animating=false;
						requestLayout();
					}

					@Override
					public void onAnimationCancel(Animator animation){
						
					}

					@Override
					public void onAnimationRepeat(Animator animation){

					}
				});
				as.start();
			}
		}else{
			TranslateAnimation ta=new TranslateAnimation(padding, menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0), 0, 0);
			TranslateAnimation ta2=new TranslateAnimation(padding-Global.scale(16), menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)-Global.scale(16), 0, 0);
			ta.setFillAfter(true);
			ta2.setFillAfter(true);
			ta.setDuration(300);
			ta2.setDuration(300);
			getChildAt(2).startAnimation(ta);
			shadowView.startAnimation(ta2);
			padding=0;
			updateDragPosition(false);
			postDelayed(new Runnable(){
				@Override
				public void run(){
					menuOpen=true;
					animating=false;
					requestLayout();
				}
			}, ta.getDuration());
		}

		View fc=((Activity)getContext()).getCurrentFocus();
		if(fc!=null){
			InputMethodManager imm=(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fc.getWindowToken(), 0);
		}
		setMenuVisible(true);
	}

	public void closeMenu(){
		closeMenu(300);
	}

	/**
	 * Durations above 500 ms are capped and zero skips the animation. The start offset is the
	 * current padding when a drag is under way, else the open offset. menuOpen and padding are
	 * cleared before the animation ends, while animating keeps touches out until then.
	 */
	public void closeMenu(int time){
		if(time>500)
			time=500;
		if(mode==MODE_FULL_VISIBLE)
			return;
		requestLayout();
		if(time>0){
			animating=true;
			if(Build.VERSION.SDK_INT>=11 && !isShittyDevice){
				ArrayList<Animator> anims=new ArrayList<Animator>();
				anims.add(ObjectAnimator.ofFloat(getChildAt(2), "translationX", padding==0 ? (menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)):padding, 0).setDuration(time));
				anims.add(ObjectAnimator.ofFloat(shadowView, "translationX", (padding==0 ? menuWidth:padding) - Global.scale(16), Global.scale(-16)).setDuration(time));
				if(mode==MODE_HIDDEN){
					anims.add(ObjectAnimator.ofFloat(lv, "alpha", 0.3f).setDuration(time));
					anims.add(ObjectAnimator.ofFloat(lv, "translationX", -menuWidth/2).setDuration(time));
				}
				AnimatorSet as=new AnimatorSet();
				as.playTogether(anims);
				as.setInterpolator(new DecelerateInterpolator());
				as.addListener(new Animator.AnimatorListener(){
					@Override
					public void onAnimationStart(Animator animation){
					}

					@Override
					public void onAnimationEnd(Animator animation){
						animating=false;
						setMenuVisible(false);
					}

					@Override
					public void onAnimationCancel(Animator animation){
					}

					@Override
					public void onAnimationRepeat(Animator animation){
					}
				});
				as.start();
			}else{
				TranslateAnimation ta=new TranslateAnimation(padding==0 ? (menuWidth-(mode==MODE_HALF_VISIBLE ? Global.scale(HALF_OPEN_WIDTH) : 0)):padding, 0, 0, 0);
				ta.setFillAfter(true);
				ta.setDuration(time);
				getChildAt(2).startAnimation(ta);
				TranslateAnimation ta2=new TranslateAnimation((padding==0 ? menuWidth:padding) - Global.scale(16), Global.scale(-16), 0, 0);
				ta2.setFillAfter(true);
				ta2.setDuration(time);
				shadowView.startAnimation(ta2);
				// The runnable fires 10 ms after the animation's duration, then clears the
				// fill-after animations and hides the menu.
				postDelayed(new Runnable(){
					@Override
					public void run(){
						animating=false;
						shadowView.clearAnimation();
						getChildAt(2).clearAnimation();
						setMenuVisible(false);
					}
				}, time+10);
			}
		}else{
			setMenuVisible(false);
		}
		menuOpen=false;
		scrolling=false;
		padding=0;
		updateDragPosition(false);
	}

	public void updateInfo(){
		lv.updateUserInfo();
	}

	/**
	 * Posted to the view's message queue, so it runs after the current pass. The content child
	 * gets a left margin of 0, the half strip or menuWidth; setMenuVisible runs before mode is
	 * assigned, so it acts only when the previous mode was MODE_HIDDEN.
	 */
	public void setMode(final int m){
		post(new Runnable(){
			@Override
			public void run(){
				LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				if(m==MODE_HIDDEN){
					lp.leftMargin=0;
				}else if(m==MODE_HALF_VISIBLE){
					lp.leftMargin=Global.scale(HALF_OPEN_WIDTH);
					setMenuVisible(true);
				}else if(m==MODE_FULL_VISIBLE){
					lp.leftMargin=menuWidth;
					setMenuVisible(true);
					lv.setTranslationX(0f);
					lv.setAlpha(1f);
					shadowView.setTranslationX(0f);
				}
				mode=m;
				getChildAt(2).setLayoutParams(lp);
				requestLayout();
			}
		});
	}
}
