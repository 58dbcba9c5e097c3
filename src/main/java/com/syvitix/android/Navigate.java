/*
 * Starts the activity that hosts a fragment named by a string, putting the name, its argument
 * bundle and display options into the intent extras. The photo viewer and audio player names get
 * their own activities, and any other name goes to the generic fragment wrapper.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Navigate {
	private static long lastPhotoTime = 0L;
	
	public static void to(String f, Bundle args, Activity from){
		Intent intent = new Intent(from, FragmentWrapperActivity.class);
		intent.putExtra("class", f);
		intent.putExtra("args", args);
		from.startActivity(intent);
	}

	public static void to(String f, Bundle args, Activity from, boolean overlaybar, int inAnim, int outAnim){
		Intent intent; 
		if("PhotoViewerFragment".equals(f)){
			// A photo viewer request within 300 ms of the last one is dropped, so a quick double
			// tap opens only one viewer.
			if(System.currentTimeMillis() - lastPhotoTime < 300L) return;
			lastPhotoTime = System.currentTimeMillis();
			intent = new Intent(from, PhotoViewerActivity.class);
			// args must be non-null here because putInt is called on it; anim_clip_top holds the
			// source activity's action bar height, or 0 when it has none.
			if(from instanceof SherlockActivity)
				args.putInt("anim_clip_top", ((SherlockActivity)from).getSupportActionBar() != null ? ((SherlockActivity)from).getSupportActionBar().getHeight() : 0);
			if(from instanceof MainActivity)
				args.putInt("anim_clip_top", ((SherlockFragmentActivity)from).getSupportActionBar() != null ? ((SherlockFragmentActivity)from).getSupportActionBar().getHeight() : 0);
			else if(from instanceof SherlockFragmentActivity)
				args.putInt("anim_clip_top", ((SherlockFragmentActivity)from).getSupportActionBar() != null ? ((SherlockFragmentActivity)from).getSupportActionBar().getHeight() : 0);
		} else if("AudioPlayerFragment".equals(f))
			intent = new Intent(from, AudioPlayerActivity.class);
		else
			intent = new Intent(from, FragmentWrapperActivity.class);
		intent.putExtra("class", f);
		intent.putExtra("args", args);
		intent.putExtra("overlaybar", overlaybar);
		// Animation extras are sent only when both resources are given; -1 in either one means no
		// animation.
		if(!(inAnim==-1 || outAnim==-1)){
			intent.putExtra("in_anim", inAnim);
			intent.putExtra("out_anim", outAnim);
		}
		from.startActivity(intent);
	}
}
