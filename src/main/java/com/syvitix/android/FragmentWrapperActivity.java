/*
 * Hosts one fragment, named by the launching intent's "class" extra, inside a FrameLayout, and can
 * wrap the window content in a side-menu overlay. onCreate applies window options and transitions,
 * builds the container, and calls initFragment to create the fragment by reflection. It then
 * installs the menu unless the fragment is the photo viewer or the audio player. Menu picks map
 * item ids to fragment names and either go through Navigate.to or restart MainActivity with those
 * extras. Title and configuration changes reapply the action bar marquee and refresh the tablet
 * menu mode.
 */
package com.syvitix.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.fragments.SettingsFragment;
import com.syvitix.android.ui.MenuOverlayView;

public class FragmentWrapperActivity extends SherlockFragmentActivity {
	/**
	 * Stays null when the intro flags are set or for excluded fragments, so updateMenuMode checks
	 * it before use.
	 */
	private MenuOverlayView menu;
	FrameLayout contentView;
	
	private void openFromMenu(String cls, Bundle args, boolean fromList){
		// From the list, the menu closes before navigating; otherwise MainActivity is started with
		// the name and args, and CLEAR_TOP clears any activities above an existing MainActivity in
		// the task.
		if(fromList){
			menu.closeMenu();
			Navigate.to(cls, args, this);
		}else{
			Intent intent=new Intent(this, MainActivity.class);
			intent.putExtra("class", cls);
			intent.putExtra("args", args);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	private void setTextViewMarquee(TextView v){
		v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A marquee only scrolls while its view is selected; the repeat limit stops it after two
		// passes.
		v.setSelected(true);
		v.setHorizontalFadingEdgeEnabled(true);
		v.setFadingEdgeLength(Global.scale(10));
		v.setMarqueeRepeatLimit(2);
	}
	
	@SuppressLint("InlinedApi")
	private void setTitleMarquee(){
		if(contentView==null)
			return;
		// The 100 ms delay lets the action bar views exist before lookup; any exception, such as a
		// missing view or failed cast, is swallowed and only leaves the title unscrolled.
		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					// getIdentifier returns 0 when the platform has no such id, so the
					// ActionBarSherlock id is used instead.
					int titleID=Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
					if(titleID==0) titleID=R.id.abs__action_bar_title;
					if(titleID!=0)
						setTextViewMarquee((TextView)findViewById(titleID));
					titleID=Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android");
					if(titleID==0) titleID=R.id.abs__action_bar_subtitle;
					if(titleID!=0)
						setTextViewMarquee((TextView)findViewById(titleID));
					if(Build.VERSION.SDK_INT<17){
						int abID=Resources.getSystem().getIdentifier("action_bar", "id", "android");
						if(abID==0) abID=R.id.abs__action_bar;
						if(abID!=0){
							ViewGroup v=(ViewGroup) findViewById(abID);
							for(int i=0;i<v.getChildCount();i++){
								if(v.getChildAt(i) instanceof LinearLayout){
									v.getChildAt(i).setBackgroundDrawable(null);
									break;
								}
							}
						}
					}
				}catch(Exception ignore){}
			}
		}, 100);
	}
	
	private void setupMenu(){
		// no side menu while the intro flags are set
		if((getSharedPreferences((String) null, 0).getInt("intro", 0) & 3) > 0)
			return;
		menu=new MenuOverlayView(this);
		// The decor view's first child is moved into the overlay, which takes its place. It must
		// be removed first because a view can have only one parent.
		FrameLayout content=(FrameLayout)getWindow().getDecorView();
		View mainView=content.getChildAt(0);
		content.removeViewAt(0);
		menu.addView(mainView);
		content.addView(menu);
		menu.getListView().setListener(new MenuListView.Listener(){
			@Override
			public void onMenuItemSelected(int id, boolean fromList) {
				String cls="";
				Bundle args=new Bundle();
			    switch(id) {
			    // Class name and args come from MenuListView.reminderInfo; if that fails, cls
			    // stays "" and nothing opens.
			    case -2000000000:
			    	try{
			    		cls=MenuListView.reminderInfo.getCharSequence("_class").toString();
			    		args=(Bundle) MenuListView.reminderInfo.clone();
			    	}catch(Exception x){
			    		Log.w("vk", x);
			    	}
			    	break;
			    case 0:
			    	cls="ProfileFragment";
			    	args.putInt("id", Global.uid);
			    	break;
				case 1:
					cls="NewsFragment";
					break;
				case 2:
					cls="FeedbackFragment";
					break;
				case 3:
					cls="DialogsFragment";
					break;
				case 4:
					cls="FriendsFragment";
					break;
				case 5:
					cls="GroupsFragment";
					break;
				case 6:
					cls="PhotoAlbumsListFragment";
					args.putBoolean("news", true);
					break;
				case 7:
					cls="VideoListFragment";
					break;
				case 8:
					cls="AudioListFragment";
					break;
				case 9:
					cls="FaveFragment";
					break;
			    case 10:
			    	// Below API 11, settings open as a separate activity and openFromMenu is
			    	// skipped.
			    	if(Build.VERSION.SDK_INT<11){
			    		startActivity(new Intent(FragmentWrapperActivity.this, SettingsActivity.class));
						menu.closeMenu();
				    	return;
			    	}
			    	cls="_settings";
			    	break;
			    }
			    // Ids with no case leave cls empty, so no navigation happens.
			    if(cls != null && cls.length() > 0)
			    	openFromMenu(cls, args, fromList);
			}
			@Override
			public void onCommunitySelected(int id, boolean fromList) {
				Bundle args=new Bundle();
				// Community ids are negated, so community 42 opens ProfileFragment with id -42,
				// while users keep positive ids.
				args.putInt("id", -id);
		    	openFromMenu("ProfileFragment", args, fromList);
			}

			@Override
			public void onUserSelected(int id, boolean fromList) {
				Bundle args=new Bundle();
				args.putInt("id", id);
		    	openFromMenu("ProfileFragment", args, fromList);
			}
		});
		updateMenuMode();
	}
	
	@SuppressWarnings("deprecation")
	private void updateMenuMode(){
		// Tablets only: mode 2 in landscape (width > height), mode 0 in portrait; phones keep the
		// overlay's own mode.
		if(Global.isTablet && menu!=null){
			if(getResources().getDisplayMetrics().widthPixels>getResources().getDisplayMetrics().heightPixels){
				menu.setMode(2);
			}else{
				menu.setMode(0);
			}
		}
	}
	
	protected void initFragment(){
		String cls=null;
		try{
			cls=getIntent().getStringExtra("class");
			if("_settings".equals(cls)){
				// Below API 14, SettingsActivity replaces this screen. Otherwise an empty support
				// fragment fills the container and a platform SettingsFragment is placed in the
				// same container through the framework fragment manager.
				if(Build.VERSION.SDK_INT<14){
					startActivity(new Intent(this, SettingsActivity.class));
					finish();
				}else{
					SherlockFragment f1=new SherlockFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, f1, "content").commit();
					SettingsFragment f=new SettingsFragment();
					getFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, f, "content").commit();
				}
			}else{
				@SuppressWarnings("rawtypes")
				Class<? extends SherlockFragment> clazz=(Class<? extends SherlockFragment>) Class.forName("com.syvitix.android.fragments."+cls);
				SherlockFragment frag= (SherlockFragment) clazz.newInstance();
				frag.setArguments(getIntent().getBundleExtra("args"));
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, frag, "news").commit();
			}
		}catch(Exception x){
			Log.w("vk", x);
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setTitleMarquee();
		updateMenuMode();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate sets up the content.
		if(getIntent().getBooleanExtra("overlaybar", false))
			requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		String cls=getIntent().getStringExtra("class");
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
			getWindow().setFormat(PixelFormat.RGBA_8888);
		// When only one animation extra is present, the other defaults to 0.
		if(getIntent().hasExtra("in_anim") || getIntent().hasExtra("out_anim"))
			overridePendingTransition(getIntent().getIntExtra("in_anim", 0), getIntent().getIntExtra("out_anim", 0));
		contentView=new FrameLayout(this);
		// The id lets initFragment's replace calls target this container, so initFragment must run
		// after setContentView.
		contentView.setId(R.id.fragment_wrapper);
		setContentView(contentView);
		initFragment();
		// The up arrow shows only when other activities lie below this one in the task.
		if(!isTaskRoot())
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if(!"PhotoViewerFragment".equals(cls) && !"AudioPlayerFragment".equals(cls))
			setupMenu();
		setTitleMarquee();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem it) {
		if(it.getItemId()==android.R.id.home){
			// The up arrow acts exactly like the back button.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(it);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppStateTracker.onActivityPaused();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppStateTracker.onActivityResumed(this);
	}
	
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		// Changing the title can rebuild the action bar title view, so the marquee is applied
		// again.
		setTitleMarquee();
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		setTitleMarquee();
	}
}
