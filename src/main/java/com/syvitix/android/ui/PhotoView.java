/*
 * Keeps a window of three pages around position: updateLoads, run from setPosition, keeps
 * thumbnails and bitmaps only for position-1 to position+1, starts loads on the shared executor
 * and cancels futures that leave the window. Finished loads are posted back to the UI thread and
 * dropped if their future was replaced. Touches go to a scale detector, then a gesture detector;
 * the first scroll of a gesture fixes dragMode, and on lift onTouchEvent turns the offsets into a
 * page change, a close or a settle. Every animation goes through runAnimation, so starting one
 * cancels the one before and skips its end action.
 */
package com.syvitix.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen photo pager: swipe sideways between photos, pinch or double-tap to zoom, swipe up or
 * down to close. The photos come from an adapter as futures that are run off the UI thread; until
 * one is done its thumbnail is shown. The overlay view (added above this one by the host) carries
 * the photo while it flies in from or back to the thumbnail it was opened from.
 */
public class PhotoView extends View {

	public interface DismissListener{
		void onPrepareDismiss();
		void onDismiss();
	}

	public interface NavigationListener{
		void onPositionChanged(int pos);
	}

	/**
	 * zoom is relative to the photo fitted into the view; max is the largest zoom, min the fitted
	 * one.
	 */
	public interface ZoomListener{
		void onZoomChanged(float zoom, float max, float min);
	}

	public interface PhotoViewerAdapter{
		int getCount();
		RunnableFuture<Bitmap> getPhoto(int pos);
		Bitmap getThumb(int pos);
		float getPhotoLoadProgress(int pos);
		boolean isCached(int pos);
		boolean allowZoom(int pos);
		boolean isPhotoLoaded(int pos);
		void requestPhotoDownload(int pos);
		boolean shouldPreload();
	}

	public interface RunnableFuture<V> extends java.util.concurrent.RunnableFuture<V>{
		void setProgressCallback(ImageCache.ProgressCallback cb);
	}

	/**
	 * Static, so loads from every PhotoView queue on the same two threads.
	 */
	private static final ExecutorService loader=Executors.newFixedThreadPool(2);
	private static final float MAX_ZOOM=3f;

	private PhotoViewerAdapter adapter;
	private NavigationListener navigationListener;
	private DismissListener dismissListener;
	private ZoomListener zoomListener;
	private int position;
	/**
	 * loading holds futures in flight, photos finished bitmaps, failed the positions whose load
	 * threw or gave null; load skips failed positions from then on.
	 */
	private HashMap<Integer, RunnableFuture<Bitmap>> loading=new HashMap<Integer, RunnableFuture<Bitmap>>();
	private HashMap<Integer, Bitmap> photos=new HashMap<Integer, Bitmap>();
	private HashMap<Integer, Bitmap> thumbs=new HashMap<Integer, Bitmap>();
	private HashSet<Integer> failed=new HashSet<Integer>();
	/**
	 * Fallback for the current position only, set through setThumb and cleared on a page change.
	 */
	private Bitmap thumb;
	private boolean showLoading;
	private Rect thumbBounds;
	private int bgColor=0xFFFFFFFF;
	/**
	 * pageOffset is the sideways swipe shift, dismissOffset the vertical one, panX and panY move
	 * the zoomed photo from the centre, and flingX and flingY keep the last fling velocity of the
	 * gesture.
	 */
	private float bgAlpha=1, pageOffset, dismissOffset, zoom=1, panX, panY, flingX, flingY;
	/**
	 * 0 undecided, 1 paging sideways, 2 swiping to close, 3 panning a zoomed photo; reset on each
	 * down and up.
	 */
	private int dragMode;
	/**
	 * flying means the overlay, not this view, draws the current photo; dismissed and dismissing
	 * block further touches.
	 */
	private boolean dismissed, flying, dismissing;
	/**
	 * The open animation waits here until the view has a size.
	 */
	private Rect pendingIn;
	private int pendingInClip;
	private ValueAnimator anim;
	private Overlay overlay;
	private Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG), progressPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector gestures;
	private ScaleGestureDetector scaleGestures;

	public PhotoView(Context context) {
		super(context);
		overlay=new Overlay(context);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(Global.scale(3));
		progressPaint.setColor(0xFF888888);
		gestures=new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e){
				// Claiming the down is needed for the detector to go on reporting scrolls, flings
				// and taps.
				return true;
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e){
				performClick();
				return true;
			}
			@Override
			public boolean onDoubleTap(MotionEvent e){
				if(!adapter.allowZoom(position))
					return false;
				// The 1.01 threshold treats float rounding near 1 as not zoomed.
				if(zoom>1.01f){
					animateZoom(1, 0, 0);
				}else{
					float z=2.5f;
					// The pan keeps the tapped point in place: a tap 100 px right of centre at
					// zoom 2.5 lands at 250 px, so panX -150 brings it back to 100.
					animateZoom(z, -(e.getX()-getWidth()/2f)*(z-1), -(e.getY()-getHeight()/2f)*(z-1));
				}
				return true;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy){
				// e1 can be null when the detector missed the down event.
				if(scaleGestures.isInProgress() || e1==null)
					return false;
				// Decided once per gesture: zoomed means pan, mostly horizontal means paging,
				// otherwise closing; while disabled a sideways drag leaves 0 so the next scroll
				// decides again.
				if(dragMode==0){
					if(zoom>1.01f)
						dragMode=3;
					else if(Math.abs(e2.getX()-e1.getX())>Math.abs(e2.getY()-e1.getY()))
						dragMode=isEnabled() ? 1 : 0;
					else
						dragMode=2;
				}
				if(dragMode==1){
					// dx is the previous position minus the current one, so subtracting moves the
					// page with the finger; at an end the cap is an eighth of the width, 135 px on
					// a 1080 px view.
					pageOffset-=dx;
					// At either end the page only gives a little.
					if((position==0 && pageOffset>0) || (position>=adapter.getCount()-1 && pageOffset<0))
						pageOffset=Math.signum(pageOffset)*Math.min(Math.abs(pageOffset), getWidth()/8f);
				}else if(dragMode==2){
					dismissOffset-=dy;
					// The background fades linearly and is clear once the photo has moved half the
					// height, 480 px on a 960 px view.
					bgAlpha=1-Math.min(1, Math.abs(dismissOffset)/(getHeight()/2f));
				}else if(dragMode==3){
					panX-=dx;
					panY-=dy;
					clampPan();
				}
				invalidate();
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy){
				flingX=vx;
				flingY=vy;
				return true;
			}
		});
		scaleGestures=new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
			@Override
			public boolean onScale(ScaleGestureDetector d){
				if(!adapter.allowZoom(position) || dragMode==1 || dragMode==2)
					return false;
				// Zoom is clamped to 1 to MAX_ZOOM, and f is the step really applied, so at a
				// limit the pan does not drift.
				float z=Math.max(1, Math.min(MAX_ZOOM, zoom*d.getScaleFactor()));
				float f=z/zoom;
				float fx=d.getFocusX()-getWidth()/2f, fy=d.getFocusY()-getHeight()/2f;
				// Keeps the point under the fingers fixed: it sits fx-panX from the photo centre,
				// and that distance scales by f.
				panX=fx-(fx-panX)*f;
				panY=fy-(fy-panY)*f;
				setZoom(z);
				clampPan();
				invalidate();
				return true;
			}
		});
	}

	public View getOverlayView(){
		return overlay;
	}

	public void setAdapter(PhotoViewerAdapter a){
		adapter=a;
	}

	public void setNavigationListener(NavigationListener l){
		navigationListener=l;
	}

	public void setDismissListener(DismissListener l){
		dismissListener=l;
	}

	public void setZoomListener(ZoomListener l){
		zoomListener=l;
	}

	/**
	 * The picture to show while the first photo loads; notCached shows a loading state over it.
	 */
	public void setThumb(Bitmap thumb, boolean notCached){
		this.thumb=thumb;
		showLoading=notCached;
		invalidate();
	}

	/**
	 * Where on screen the photo goes back to when closed by a swipe; null: it slides away.
	 */
	public void setThumbBounds(Rect r){
		thumbBounds=r;
	}

	public void setBgColor(int color){
		bgColor=color;
		invalidate();
	}

	public void setPosition(int pos){
		position=pos;
		pageOffset=0;
		panX=panY=0;
		setZoom(1);
		if(adapter!=null)
			showLoading=!adapter.isCached(pos);
		updateLoads();
		invalidate();
	}

	/**
	 * Flies the thumbnail from its place on screen into the view, clipped by clipTop at first.
	 */
	public void animateIn(Rect from, int clipTop){
		pendingIn=from;
		pendingInClip=clipTop;
		bgAlpha=0;
		flying=true;
		// Without a size the target rect cannot be computed, so onSizeChanged starts the animation
		// later.
		if(getWidth()>0)
			startAnimateIn();
	}

	/**
	 * Flies the photo back to its thumbnail and then runs after. If a swipe has closed the view
	 * already, after runs at once.
	 */
	public void animateOut(Rect to, final int clipTop, final Runnable after){
		// A zero width means nothing is shown, so the callback runs at once.
		if(dismissed || getWidth()==0){
			after.run();
			return;
		}
		dismissed=true;
		if(anim!=null)
			anim.cancel();
		// Starts from where the photo is drawn now, zoom, pan and swipe offsets included.
		final RectF start=photoRect(currentBitmap(), true);
		final RectF end=toLocal(to);
		overlay.bitmap=currentBitmap();
		flying=true;
		final float startAlpha=bgAlpha;
		runAnimation(new ValueAnimator.AnimatorUpdateListener(){
			public void onAnimationUpdate(ValueAnimator a){
				float t=(Float)a.getAnimatedValue();
				// The clip grows from 0 to clipTop as the photo lands, the reverse of the open
				// animation.
				overlay.set(start, end, t, (int)(clipTop*t));
				bgAlpha=startAlpha*(1-t);
				invalidate();
			}
		}, new Runnable(){
			// flying is left set, so this view never draws the current photo again after closing.
			public void run(){
				after.run();
			}
		});
	}

	private void startAnimateIn(){
		final RectF start=toLocal(pendingIn);
		final int clip=pendingInClip;
		pendingIn=null;
		// The overlay carries whatever is shown now: the photo if loaded, else the thumbnail.
		overlay.bitmap=currentBitmap();
		final RectF end=photoRect(overlay.bitmap, false);
		runAnimation(new ValueAnimator.AnimatorUpdateListener(){
			public void onAnimationUpdate(ValueAnimator a){
				float t=(Float)a.getAnimatedValue();
				overlay.set(start, end, t, (int)(clip*(1-t)));
				bgAlpha=t;
				invalidate();
			}
		}, new Runnable(){
			public void run(){
				// Clearing flying and the overlay bitmap hands drawing back to this view's onDraw.
				flying=false;
				overlay.bitmap=null;
				overlay.invalidate();
				invalidate();
			}
		});
	}

	private void runAnimation(ValueAnimator.AnimatorUpdateListener l, final Runnable end){
		// Cancelling fires the old animation's cancel and end callbacks, so its end action is
		// skipped before the new one replaces it.
		if(anim!=null)
			anim.cancel();
		anim=ValueAnimator.ofFloat(0, 1);
		anim.setDuration(300);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addUpdateListener(l);
		anim.addListener(new AnimatorListenerAdapter(){
			// Per animation, so only a run that finished uncancelled triggers its end action.
			boolean canceled;
			@Override
			public void onAnimationCancel(Animator a){
				canceled=true;
			}
			@Override
			public void onAnimationEnd(Animator a){
				// A null anim means no animation is running.
				anim=null;
				if(!canceled)
					end.run();
			}
		});
		anim.start();
	}

	private RectF toLocal(Rect screen){
		int[] loc={0, 0};
		getLocationOnScreen(loc);
		RectF r=new RectF(screen);
		r.offset(-loc[0], -loc[1]);
		return r;
	}

	private Bitmap currentBitmap(){
		Bitmap b=photos.get(position);
		return b!=null ? b : thumbFor(position);
	}

	private Bitmap thumbFor(int pos){
		Bitmap b=thumbs.get(pos);
		if(b==null && pos==position)
			b=thumb;
		return b;
	}

	/**
	 * Where a bitmap is drawn when fitted into the view, with or without the current zoom, pan
	 * and swipe offsets.
	 */
	private RectF photoRect(Bitmap b, boolean transformed){
		float w=getWidth(), h=getHeight();
		// Without a bitmap the rect fills the view.
		float bw=b!=null ? b.getWidth() : w, bh=b!=null ? b.getHeight() : h;
		// The smaller ratio fits the whole bitmap: 2000x1000 in a 1000x1500 view gives s 0.5,
		// drawn 1000x500 with its top at 500.
		float s=Math.min(w/bw, h/bh);
		float dw=bw*s, dh=bh*s;
		if(transformed){
			dw*=zoom;
			dh*=zoom;
			float cx=w/2+panX+pageOffset, cy=h/2+panY+dismissOffset;
			return new RectF(cx-dw/2, cy-dh/2, cx+dw/2, cy+dh/2);
		}
		return new RectF((w-dw)/2, (h-dh)/2, (w+dw)/2, (h+dh)/2);
	}

	/**
	 * Every zoom change, animated or pinched, is reported with the fixed range 1 to MAX_ZOOM.
	 */
	private void setZoom(float z){
		zoom=z;
		if(zoomListener!=null)
			zoomListener.onZoomChanged(zoom, MAX_ZOOM, 1);
	}

	private void clampPan(){
		Bitmap b=currentBitmap();
		RectF r=photoRect(b, false);
		// Pan is limited to half of how far the zoomed photo exceeds the view, 0 when it fits:
		// 1000 px wide at zoom 2 in a 1000 px view allows 500 either way.
		float mx=Math.max(0, (r.width()*zoom-getWidth())/2), my=Math.max(0, (r.height()*zoom-getHeight())/2);
		panX=Math.max(-mx, Math.min(mx, panX));
		panY=Math.max(-my, Math.min(my, panY));
	}

	private void animateZoom(final float to, final float toX, final float toY){
		// Start values are captured so each frame interpolates from where the zoom began.
		final float z=zoom, x=panX, y=panY;
		runAnimation(new ValueAnimator.AnimatorUpdateListener(){
			public void onAnimationUpdate(ValueAnimator a){
				float t=(Float)a.getAnimatedValue();
				setZoom(z+(to-z)*t);
				panX=x+(toX-x)*t;
				panY=y+(toY-y)*t;
				// The target pan may exceed the limit at an intermediate zoom, so each frame is
				// clamped.
				clampPan();
				invalidate();
			}
		}, new Runnable(){
			public void run(){}
		});
	}

	/**
	 * Starts the loads for the current photo (and its neighbours when the adapter wants them
	 * preloaded) and drops those that left the range.
	 */
	private void updateLoads(){
		if(adapter==null)
			return;
		int count=adapter.getCount();
		// Keys are copied so entries can be removed while iterating.
		for(Integer i:new ArrayList<Integer>(loading.keySet())){
			if(Math.abs(i-position)>1){
				// Once removed from loading, this future's posted result no longer matches and is
				// ignored.
				loading.remove(i).cancel(true);
			}
		}
		for(Integer i:new ArrayList<Integer>(photos.keySet())){
			if(Math.abs(i-position)>1)
				photos.remove(i);
		}
		// Thumbnails are refilled for the new window each time.
		thumbs.clear();
		for(int i=position-1;i<=position+1;i++){
			if(i<0 || i>=count)
				continue;
			Bitmap t=adapter.getThumb(i);
			if(t!=null)
				thumbs.put(i, t);
			// Neighbours load only when the adapter asks for preloading.
			if(i==position || adapter.shouldPreload())
				load(i);
		}
	}

	private void load(final int pos){
		// Each position loads at most once: skipped if already loaded, in flight or failed.
		if(photos.containsKey(pos) || loading.containsKey(pos) || failed.contains(pos))
			return;
		final RunnableFuture<Bitmap> f=adapter.getPhoto(pos);
		loading.put(pos, f);
		loader.execute(new Runnable(){
			public void run(){
				Bitmap b=null;
				try{
					// Runs the future on the worker thread, then get returns its result; any
					// exception counts as a failure.
					f.run();
					b=f.get();
				}catch(Exception x){
					Log.w("vk", x);
				}
				final Bitmap bmp=b;
				// The maps are only touched on the UI thread, so the result is posted there.
				post(new Runnable(){
					public void run(){
						// A future cancelled or replaced since then no longer matches, so its
						// result is dropped.
						if(loading.get(pos)!=f)
							return;
						loading.remove(pos);
						if(bmp!=null)
							photos.put(pos, bmp);
						else
							failed.add(pos);
						invalidate();
					}
				});
			}
		});
	}

	private void changePosition(final int dir){
		// Slides a full page plus the scaled 10 gap that onDraw puts between pages; dir 1 slides
		// left to the next photo.
		final float from=pageOffset, to=-dir*(getWidth()+Global.scale(10));
		runAnimation(new ValueAnimator.AnimatorUpdateListener(){
			public void onAnimationUpdate(ValueAnimator a){
				pageOffset=from+(to-from)*(Float)a.getAnimatedValue();
				invalidate();
			}
		}, new Runnable(){
			public void run(){
				// The setThumb picture belongs to the opening photo only.
				thumb=null;
				setPosition(position+dir);
				if(navigationListener!=null)
					navigationListener.onPositionChanged(position);
			}
		});
	}

	private void settle(){
		// Eases both offsets back to 0 and the background back to opaque from wherever they
		// stopped.
		final float po=pageOffset, dof=dismissOffset, ba=bgAlpha;
		runAnimation(new ValueAnimator.AnimatorUpdateListener(){
			public void onAnimationUpdate(ValueAnimator a){
				float t=(Float)a.getAnimatedValue();
				pageOffset=po*(1-t);
				dismissOffset=dof*(1-t);
				bgAlpha=ba+(1-ba)*t;
				invalidate();
			}
		}, new Runnable(){
			public void run(){}
		});
	}

	private void dismiss(){
		dismissing=true;
		if(dismissListener!=null)
			dismissListener.onPrepareDismiss();
		final Runnable done=new Runnable(){
			public void run(){
				dismissed=true;
				if(dismissListener!=null)
					dismissListener.onDismiss();
			}
		};
		final float ba=bgAlpha;
		// With a target the photo flies back to its thumbnail; otherwise it slides off screen.
		if(thumbBounds!=null){
			final RectF start=photoRect(currentBitmap(), true);
			final RectF end=toLocal(thumbBounds);
			overlay.bitmap=currentBitmap();
			flying=true;
			runAnimation(new ValueAnimator.AnimatorUpdateListener(){
				public void onAnimationUpdate(ValueAnimator a){
					float t=(Float)a.getAnimatedValue();
					overlay.set(start, end, t, 0);
					bgAlpha=ba*(1-t);
					invalidate();
				}
			}, done);
		}else{
			// Continues in the swipe's direction, downward when the offset is 0, until a full
			// height away.
			final float from=dismissOffset, to=Math.signum(dismissOffset!=0 ? dismissOffset : 1)*getHeight();
			runAnimation(new ValueAnimator.AnimatorUpdateListener(){
				public void onAnimationUpdate(ValueAnimator a){
					float t=(Float)a.getAnimatedValue();
					dismissOffset=from+(to-from)*t;
					bgAlpha=ba*(1-t);
					invalidate();
				}
			}, done);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// Touches are swallowed without an adapter, during the fly animations and once closing has
		// begun.
		if(adapter==null || dismissed || flying || dismissing)
			return true;
		if(ev.getActionMasked()==MotionEvent.ACTION_DOWN){
			dragMode=0;
			flingX=flingY=0;
			// A new touch stops a running animation and skips its end action, so a finger can
			// catch a sliding page.
			if(anim!=null)
				anim.cancel();
		}
		// The scale detector runs first so isInProgress is current when onScroll checks it.
		scaleGestures.onTouchEvent(ev);
		gestures.onTouchEvent(ev);
		if(ev.getActionMasked()==MotionEvent.ACTION_UP || ev.getActionMasked()==MotionEvent.ACTION_CANCEL){
			if(dragMode==1){
				int dir=0;
				// Pages past a quarter of the width or on a fling over 1000 px/s: dragging 300 px
				// left on a 1080 px view moves forward.
				if(pageOffset<-getWidth()/4f || flingX<-1000)
					dir=1;
				else if(pageOffset>getWidth()/4f || flingX>1000)
					dir=-1;
				// No page before the first or past the last; such a swipe settles back.
				if(position+dir<0 || position+dir>=adapter.getCount())
					dir=0;
				if(dir!=0)
					changePosition(dir);
				else
					settle();
			}else if(dragMode==2){
				// Closes past a fifth of the height or on a vertical fling over 1500 px/s.
				if(Math.abs(dismissOffset)>getHeight()/5f || Math.abs(flingY)>1500)
					dismiss();
				else
					settle();
			}
			dragMode=0;
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh){
		super.onSizeChanged(w, h, ow, oh);
		// Starts the open animation deferred by animateIn.
		if(pendingIn!=null && w>0)
			startAnimateIn();
	}

	@Override
	protected void onDraw(Canvas c){
		// bgAlpha becomes the top byte, kept with the RGB of bgColor.
		c.drawColor(((int)(bgAlpha*255) << 24) | (bgColor & 0xFFFFFF));
		if(adapter==null)
			return;
		int count=adapter.getCount();
		for(int i=position-1;i<=position+1;i++){
			// While flying, the overlay draws the current page.
			if(i<0 || i>=Math.max(count, 1) || (i==position && flying))
				continue;
			Bitmap b=photos.get(i);
			if(b==null)
				b=thumbFor(i);
			RectF r;
			if(i==position){
				r=photoRect(b, true);
			}else{
				r=photoRect(b, false);
				// Neighbours are drawn fitted, one page width plus the gap away, moved with the
				// swipe.
				r.offset(pageOffset+(i-position)*(getWidth()+Global.scale(10)), 0);
			}
			if(b!=null)
				c.drawBitmap(b, null, r, paint);
			// The arc shows for neighbours while loading, and for the current page only if loading
			// was flagged or there is nothing else to draw.
			if(loading.containsKey(i) && (i!=position || showLoading || b==null)){
				// A turning arc while the photo loads.
				float rad=Global.scale(20);
				float cx=r.centerX(), cy=r.centerY();
				// The start angle turns one degree every 3 ms, and redrawing every 50 ms keeps it
				// moving while loading.
				c.drawArc(new RectF(cx-rad, cy-rad, cx+rad, cy+rad), (SystemClock.uptimeMillis()/3)%360, 270, false, progressPaint);
				postInvalidateDelayed(50);
			}
		}
	}

	/**
	 * Draws the flying picture during the open and close animations, in this view's coordinates.
	 */
	private class Overlay extends View{
		Bitmap bitmap;
		RectF rect=new RectF();
		int clipTop;

		Overlay(Context context){
			super(context);
		}

		void set(RectF from, RectF to, float t, int clip){
			// Each edge moves linearly with t, which the animator has already eased.
			rect.set(from.left+(to.left-from.left)*t, from.top+(to.top-from.top)*t, from.right+(to.right-from.right)*t, from.bottom+(to.bottom-from.bottom)*t);
			clipTop=clip;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas c){
			// Draws nothing once flying is cleared, even if a bitmap is still set.
			if(bitmap==null || !flying)
				return;
			c.save();
			// clipTop cuts that many pixels from the top of the picture.
			c.clipRect(rect.left, rect.top+clipTop, rect.right, rect.bottom);
			c.drawBitmap(bitmap, null, rect, paint);
			c.restore();
		}
	}
}
