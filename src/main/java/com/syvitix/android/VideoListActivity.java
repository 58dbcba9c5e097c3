/*
 * Fills the screen with a VideoListView set up from the "uid" extra (default Global.uid) and
 * "type" (default 0); a "select" extra of any value enables select mode, and tablets invalidate
 * the list on each resume.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class VideoListActivity extends SherlockActivity {
	VideoListView view;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		view=new VideoListView(this, getIntent().getIntExtra("uid", Global.uid), getIntent().getIntExtra("type", 0), null, null, null);
		setContentView(view);
		view.selectMode=getIntent().hasExtra("select");
	}
	
	@Override
	public void onActivityResult(int req, int res, Intent data){
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(Global.isTablet)
			view.invalidateList();
	}
}
