/*
 * Hosts one fragment chosen by the "class" intent extra: it is built by reflection from the
 * fragments package, given the "args" bundle, and placed in a plain FrameLayout under an overlay
 * action bar. Closing normally goes through finish, which lets the fragment animate out and only
 * then really finishes, with no window transition. forceFinish skips that animation. Back and the
 * action-bar home button both reach finish through onBackPressed.
 */
package com.syvitix.android;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.syvitix.android.fragments.PhotoViewerFragment;

public class PhotoViewerActivity extends SherlockFragmentActivity {

	private FrameLayout contentView;
	private SherlockFragment fragment;

	/**
	 * The real finish runs inside the fragment's callback, so the activity stays until the exit
	 * animation ends.
	 */
	@Override
	public void finish(){
		((PhotoViewerFragment)fragment).animateOut(new Runnable(){
			public void run(){
				PhotoViewerActivity.super.finish();
				overridePendingTransition(0,0);
			}
		});
	}

	public void forceFinish(){
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){

		// Window features must be requested before super.onCreate and setContentView, or the
		// request fails.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		if(Build.VERSION.SDK_INT<9)
			getWindow().setFormat(PixelFormat.RGBA_8888);
		// The up arrow shows only when another activity lies beneath this one in the task.
		if(!isTaskRoot())
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		contentView=new FrameLayout(this);
		contentView.setId(R.id.fragment_wrapper);
		setContentView(contentView);

		String klass=getIntent().getStringExtra("class");
		try{			
			// For example, "PhotoViewerFragment" resolves to
			// com.syvitix.android.fragments.PhotoViewerFragment.
			Class<?> cls = Class.forName("com.syvitix.android.fragments."+klass);
			fragment = (SherlockFragment) cls.newInstance();
			fragment.setArguments(getIntent().getBundleExtra("args"));
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, fragment, "news").commit();
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			// finish cannot be used here, because it casts and calls a fragment that was never
			// made.
			forceFinish();
		}
	}
	
	@Override
	public void onBackPressed(){
		// super.onBackPressed leads to finish and the animated close.
		super.onBackPressed();
		((PhotoViewerFragment)fragment).onPrepareDismiss();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
