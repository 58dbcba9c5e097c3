/*
 * Displays a user or group profile through a ProfileView and keeps it current. onAttach reads the
 * id, which defaults to Global.uid, creates and loads the view, and makes a tap on the action bar
 * container scroll it to the top; onDetach removes that listener. A broadcast receiver registered
 * in onCreate and unregistered in onDestroy applies post additions, deletions, updates,
 * replacements and photo changes to the view. Menu building and item handling are delegated to the
 * view. A photo picker result either starts an upload, opens profile photos, or deletes the
 * current photo after confirmation and broadcasts the new URL.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.Global;
import com.syvitix.android.ImagePickerActivity;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.ProfileView;
import com.syvitix.android.R;
import com.syvitix.android.UploaderService;
import com.syvitix.android.VKAlertDialog;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.PhotosDeleteAvatar;

import java.util.ArrayList;

public class ProfileFragment extends SherlockFragment{
	/**
	 * A negative id is a group, which makes the title R.string.group instead of R.string.profile.
	 */
	private int uid;
	private ProfileView view;

	/**
	 * Request code that links showUpdatePhotoDlg to onActivityResult.
	 */
	private static final int AVA_RESULT=3901;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		SherlockFragmentActivity sbs=getSherlockActivity();
		sbs.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		sbs.getSupportActionBar().setDisplayShowTitleEnabled(true);
		uid=getArguments().getInt("id", Global.uid);
		view=new ProfileView(activity, uid, this);
		view.loadInitial();
		setHasOptionsMenu(true);
		sbs.setTitle(uid<0 ? R.string.group : R.string.profile);

		// Tries the platform's own container id first, and falls back to the library's when the
		// lookup returns 0, so both the native and the compat action bar are handled.
		int containerID=Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		if(containerID==0)
			containerID=R.id.abs__action_bar_container;
		View actionBarContainer=getActivity().findViewById(containerID);
		if(actionBarContainer!=null){
			actionBarContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					view.scrollToTop();
				}
			});
		}
	}

	public void onResume() {
		super.onResume();
		view.onResume();
	}

	public void onPause() {
		super.onPause();
		view.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}

	@Override
	public void onDetach() {
		// Repeats the onAttach lookup so the listener is cleared on that same view before the
		// fragment leaves the activity.
		int containerID=Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		if(containerID==0)
			containerID=R.id.abs__action_bar_container;
		View actionBarContainer=getActivity().findViewById(containerID);
		if(actionBarContainer!=null){
			actionBarContainer.setOnClickListener(null);
		}
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is swallowed, so destroy never fails here.
		try{ VKApplication.context.unregisterReceiver(receiver); }catch(Exception x){}
	}

	/**
	 * Each action is tested separately. New and replaced entries apply only when their ownerID
	 * equals uid, while deletions and updates hand owner and post ids to the view to match. Photo
	 * changes apply only on one's own profile (uid 0 or Global.uid).
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.syvitix.android.NEW_POST_ADDED".equals(intent.getAction())){
				NewsEntry e=intent.getParcelableExtra("entry");
				if(e.ownerID==uid)
					view.prepend(e);
			}
			if("com.syvitix.android.POST_DELETED".equals(intent.getAction()))
				view.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
			if("com.syvitix.android.POST_UPDATED".equals(intent.getAction()))
				view.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getIntExtra("retweets", 0), intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
			if("com.syvitix.android.POST_REPLACED".equals(intent.getAction())){
				NewsEntry e=intent.getParcelableExtra("entry");
				if(e.ownerID==uid)
					view.replace(e);
			}
			if("com.syvitix.android.USER_PHOTO_CHANGED".equals(intent.getAction()) && (uid==0 || uid==Global.uid)){
				view.setUserPhoto(intent.getStringExtra("photo"));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.NEW_POST_ADDED");
		filter.addAction("com.syvitix.android.POST_DELETED");
		filter.addAction("com.syvitix.android.POST_UPDATED");
		filter.addAction("com.syvitix.android.POST_REPLACED");
		filter.addAction("com.syvitix.android.USER_PHOTO_CHANGED");
		// Uses the application context and a permission, so only senders holding that permission
		// reach the receiver; deletePhoto broadcasts with the same permission.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.android.permission.ACCESS_DATA", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return view.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		view.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Limits the picker to one image with no album choice. When canModify is true, "open" and
	 * "delete" are added as custom options, whose indexes 0 and 1 come back with
	 * RESULT_FIRST_USER.
	 */
	public void showUpdatePhotoDlg(boolean canModify){
		Intent intent=new Intent(getActivity(), ImagePickerActivity.class);
		intent.putExtra("allow_album", false);
		intent.putExtra("limit", 1);
		ArrayList<String> custom=new ArrayList<String>();
		if(canModify){
			custom.add(getString(R.string.open));
			custom.add(getString(R.string.delete));
			intent.putExtra("custom", custom);
		}
		intent.putExtra("no_thumbs", true);
		startActivityForResult(intent, AVA_RESULT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK carries the chosen file path, which is handed to UploaderService.
		if(requestCode==AVA_RESULT && resultCode==Activity.RESULT_OK){
			Intent intent=new Intent(getActivity(), UploaderService.class);
			// upload type for a new profile photo
			intent.putExtra("type", 6);
			intent.putExtra("file", data.getStringExtra("file"));
			getActivity().startService(intent);
		}
		if(requestCode==AVA_RESULT && resultCode==Activity.RESULT_FIRST_USER){
			// The index follows the custom list order, 0 open and 1 delete; a missing extra reads
			// as 0.
			int action=data.getIntExtra("option", 0);
			if(action==0)
				view.openProfilePhotos();
			if(action==1){
				new VKAlertDialog.Builder(getActivity())
					.setTitle(R.string.confirm)
					.setMessage(R.string.delete_photo_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletePhoto();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
			}
		}
	}

	/**
	 * On success the new URL goes into the view and is also broadcast. On one's own profile this
	 * fragment's receiver gets it too and sets the same photo again.
	 */
	private void deletePhoto(){
		new PhotosDeleteAvatar().setCallback(new PhotosDeleteAvatar.Callback(){
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void success(String newUrl) {
				view.setUserPhoto(newUrl);
				Intent in=new Intent("com.syvitix.android.USER_PHOTO_CHANGED");
				in.putExtra("photo", newUrl);
				getActivity().sendBroadcast(in, "com.syvitix.android.permission.ACCESS_DATA");
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}
}
