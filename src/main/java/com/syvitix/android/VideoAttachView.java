/*
 * A clickable frame that shows a video thumbnail and, on tap, opens NewVideoPlayerActivity for its
 * file. On API 11 and up the tap first lays a copy of the preview over a black layer in the
 * window's decor view. It then animates the copy toward the screen centre, scales it to the
 * display's short side and rotates it when the device is held off its natural orientation. The
 * animation start time and duration go into the intent. The preview bitmap is JPEG-encoded into
 * the intent as "thumb", and the launch is retried without it if starting fails.
 */
package com.syvitix.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvitix.android.api.VideoFile;

import java.io.ByteArrayOutputStream;

public class VideoAttachView extends FrameLayout implements View.OnClickListener {

	/**
	 * The video handed to the player as the "file" extra; it must be set before the view is
	 * clicked, as VideoAttachment.getView does.
	 */
	public VideoFile file;

	public VideoAttachView(Context context) {
		super(context);
		init();
	}

	public VideoAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this, so the view is always its own click listener and never takes
	 * focus.
	 */
	private void init(){
		setOnClickListener(this);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	@Override
	public void onClick(View v) {
		android.content.Intent intent = new android.content.Intent(getContext(), NewVideoPlayerActivity.class);
		intent.putExtra("file", file);
		// The overlay animation uses view alpha, translation and ObjectAnimator, which need API
		// 11; older devices only launch the activity.
		if(Build.VERSION.SDK_INT>=11){
			// Make a copy of ImageView
			ImageView orig=(ImageView)findViewById(R.id.video_preview);
			final ImageView copy=new ImageView(getContext());
			copy.setImageDrawable(orig.getDrawable());
			// The copy gets the original's pixel size, so the scale factors below are relative to
			// that size.
			copy.setLayoutParams(new FrameLayout.LayoutParams(orig.getWidth(), orig.getHeight()));
			// Black background
			final View black=new View(getContext());
			black.setBackgroundColor(0xff000000);
			// -1, -1 is MATCH_PARENT, so the black layer covers the whole decor view; starting at
			// alpha 0 lets it fade in.
			black.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			black.setAlpha(0.0f);
			Activity activity=(Activity)getContext();
			
			// Insert them into window
			if(activity.getParent()==null){
				((ViewGroup) (activity.getWindow().getDecorView())).addView(black);
				((ViewGroup) (activity.getWindow().getDecorView())).addView(copy);
			}else{
				// When this activity is embedded in a parent, the overlays go into the parent's
				// window, and the later display and decor-size queries also use that activity.
				activity=activity.getParent();
				((ViewGroup) (activity.getWindow().getDecorView())).addView(black);
				((ViewGroup) (activity.getWindow().getDecorView())).addView(copy);
			}
			
			// Calculate final parameters
			int[] location=new int[2];
			// The copy sits at the decor view's top-left, so translating it by the original's
			// window location places it exactly over the original.
			orig.getLocationInWindow(location);
			copy.setTranslationX(location[0]);
			copy.setTranslationY(location[1]);
			// Pivot at the centre so rotation and scaling happen around the image's middle.
			copy.setPivotX(orig.getWidth()/2);
			copy.setPivotY(orig.getHeight()/2);
			// Shift the display rotation by one step when the natural orientation differs from the current one
			int r=activity.getWindowManager().getDefaultDisplay().getRotation();
			// Rotation 0 or 180 means the current orientation matches the natural one; if that
			// disagrees with the portrait flag, the natural orientation is landscape and rot is r
			// moved one step (0→1, 1→2, 2→3, 3→0), otherwise rot is r.
			boolean natVert=(r==Surface.ROTATION_0 || r==Surface.ROTATION_180);
			int rot=0;
			if(natVert!=(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)){
				switch(r){
				case Surface.ROTATION_0:
					rot=1;
					break;
				case Surface.ROTATION_90:
					rot=2;
					break;
				case Surface.ROTATION_180:
					rot=3;
					break;
				case Surface.ROTATION_270:
					rot=0;
					break;
				}
			}else{
				rot=r;
			}
			// Longer decor side as horizontal and shorter as vertical, so the target is computed
			// for a landscape screen whatever the current orientation.
			int dispHorz=Math.max(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
			int dispVert=Math.min(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
			
			// Centres the unscaled copy on that landscape frame; a 1280x720 decor and 400x300
			// preview give 440 and 210.
			float finalTranslX=dispHorz/2-orig.getWidth()/2;
			float finalTranslY=dispVert/2-orig.getHeight()/2;
			ObjectAnimator rotAnim=null;
			// rot 0 and 2 turn the copy 90 or -90 degrees, so the target is mapped into the
			// portrait frame; continuing the example, X=150+210-200=160 and Y=200+440-150=490,
			// which centres the copy on a 720x1280 screen.
			if(rot==0){
				rotAnim=ObjectAnimator.ofFloat(copy, "rotation", 90f);
				float old=finalTranslX;
				finalTranslX=orig.getHeight()/2+finalTranslY-orig.getWidth()/2;
				finalTranslY=orig.getWidth()/2+old-orig.getHeight()/2;
			}else if(rot==3){
				// rot 3 flips the copy about its horizontal axis; rot 1 gets no rotation animator.
				rotAnim=ObjectAnimator.ofFloat(copy, "rotationX", 180f);
			}else if(rot==2){
				rotAnim=ObjectAnimator.ofFloat(copy, "rotation", -90f);
				float old=finalTranslX;
				finalTranslX=orig.getHeight()/2+finalTranslY-orig.getWidth()/2;
				finalTranslY=orig.getWidth()/2+old-orig.getHeight()/2;
			}
			// Only rot 0, 2 and 3 create rotAnim, hence the null checks here and when building the
			// set.
			if(rotAnim!=null){
				rotAnim.setInterpolator(new DecelerateInterpolator());
				rotAnim.setDuration(300);
			}
			AnimatorSet.Builder adds;
			// Make animation for ImageView: move to center of screen
			ObjectAnimator translX=ObjectAnimator.ofFloat(copy, "translationX", finalTranslX);
			translX.setInterpolator(new DecelerateInterpolator());
			translX.setDuration(300);
			ObjectAnimator translY=ObjectAnimator.ofFloat(copy, "translationY", finalTranslY);
			translY.setInterpolator(new DecelerateInterpolator());
			translY.setDuration(300);
			// Scale to fit screen
			ObjectAnimator scaleX=ObjectAnimator.ofFloat(copy, "scaleX", dispVert/(float)orig.getHeight());
			scaleX.setInterpolator(new DecelerateInterpolator());
			scaleX.setDuration(300);
			ObjectAnimator scaleY=ObjectAnimator.ofFloat(copy, "scaleY", dispVert/(float)orig.getHeight());
			scaleY.setInterpolator(new DecelerateInterpolator());
			scaleY.setDuration(300);
			// Alpha for background
			ObjectAnimator alpha=ObjectAnimator.ofFloat(black, "alpha", 1f);
			alpha.setInterpolator(new DecelerateInterpolator());
			alpha.setDuration(300);
			// Build animator set
			AnimatorSet set=new AnimatorSet();
			// Each play().with() pair ties two animators to a common start, so translation, scale,
			// alpha and any rotation all run together for 300 ms.
			adds=set.play(translX);
			adds.with(translY);
			adds=set.play(translY);
			adds.with(scaleX);
			adds=set.play(scaleX);
			adds.with(scaleY);
			adds=set.play(scaleY);
			adds.with(alpha);
			if(rotAnim!=null){
				adds=set.play(alpha);
				adds.with(rotAnim);				
			}
			set.addListener(new Animator.AnimatorListener(){

				// Keeps the overlay removal from being scheduled twice if the end callback fires
				// again.
				boolean removed=false;
				@Override
				public void onAnimationCancel(Animator arg0) {
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					if(!removed){
						// The overlays stay 1.5 s after the animation ends, covering the screen
						// while the player starts, and are then detached from whatever parent
						// holds them.
						postDelayed(new Runnable(){
							@Override
							public void run(){
								((ViewGroup)copy.getParent()).removeView(copy);
								((ViewGroup)black.getParent()).removeView(black);
							}
						}, 1500);
						removed=true;
					}
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
				}

				@Override
				public void onAnimationStart(Animator arg0) {
				}});
			set.start();
			
			// The start time and the same 300 ms duration used by the animators are passed to the
			// player.
			intent.putExtra("anim_start_time", System.currentTimeMillis());
			intent.putExtra("anim_duration", 300);
		}
		// Only a present drawable is encoded, at JPEG quality 95; any exception, including a
		// drawable that is not a BitmapDrawable, silently leaves out the thumb.
		if(((ImageView)findViewById(R.id.video_preview)).getDrawable()!=null){
			try {
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        ((BitmapDrawable)((ImageView)findViewById(R.id.video_preview)).getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 95, baos);
		        intent.putExtra("thumb", baos.toByteArray());
			} catch (Exception x) {}
		}
		// The cast to Activity requires this view's context to be an Activity; a failed launch is
		// retried once without "thumb", and an exception from that retry propagates.
		try{
			getContext().startActivity(intent);
			if(android.os.Build.VERSION.SDK_INT>=5)
				((Activity)getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}catch(Exception x){
			intent.removeExtra("thumb");
			getContext().startActivity(intent);
			if(android.os.Build.VERSION.SDK_INT>=5)
				((Activity)getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	/**
	 * VideoAttachment.setImage and clearImage call this; null clears the preview.
	 */
	public void setImageBitmap(Bitmap bmp){
		((ImageView)findViewById(R.id.video_preview)).setImageBitmap(bmp);
	}
}
