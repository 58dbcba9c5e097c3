/*
 * Lets the caller pick either one of its own "custom" options or a photo from the gallery, and
 * returns that choice. onCreate either shows a dialog of the options followed by a choose-photo
 * entry, or goes straight to pick() when there are no options. pick() starts GalleryPickerActivity
 * with the caller's limit, and onActivityResult turns the picker's "images" list into the "file"
 * extra. The picking flag survives recreation through onSaveInstanceState, so a rebuilt activity
 * waits for the picker instead of starting it again.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvitix.android.mediapicker.GalleryPickerActivity;

import java.util.ArrayList;

/**
 * Picks one image for the caller, offering its "custom" options (e.g. open, delete) first if it
 * gives any. A picked image comes back as RESULT_OK with "file"; a custom option as
 * RESULT_FIRST_USER with its index in "option".
 */
public class ImagePickerActivity extends Activity {

	/**
	 * Request code that lets onActivityResult recognise the gallery picker's reply.
	 */
	private static final int PICK_RESULT=102;
	/**
	 * Set as soon as the picker is launched; restored in onCreate so recreation neither shows the
	 * dialog again nor starts a second picker.
	 */
	private boolean picking;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No transition and an empty view: the activity only hosts the dialog or the picker.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(new View(this));
		// The picker is still open and its result will still reach onActivityResult, so only the
		// flag is restored.
		if(savedInstanceState!=null && savedInstanceState.getBoolean("picking")){
			picking=true;
			return;
		}
		final ArrayList<String> custom=getIntent().getStringArrayListExtra("custom");
		if(custom==null || custom.size()==0){
			pick();
			return;
		}
		// A copy, so adding the choose-photo entry leaves custom unchanged; that entry lands at
		// index custom.size(). With custom ["Open","Delete"], which 0 or 1 returns that option and
		// which 2 calls pick().
		final ArrayList<String> items=new ArrayList<String>(custom);
		items.add(getString(R.string.choose_photo));
		new VKAlertDialog.Builder(this).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which<custom.size()){
					Intent result=new Intent();
					result.putExtra("option", which);
					setResult(RESULT_FIRST_USER, result);
					finish();
				}else{
					pick();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Cancelling finishes without setResult, so the caller gets RESULT_CANCELED.
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("picking", picking);
	}

	private void pick(){
		picking=true;
		Intent intent=new Intent(this, GalleryPickerActivity.class);
		// The limit defaults to 1, and single mode is used only for exactly 1; a limit of 5 gives
		// selection_limit 5 and single_mode false.
		int limit=getIntent().getIntExtra("limit", 1);
		intent.putExtra("selection_limit", limit);
		intent.putExtra("single_mode", limit==1);
		intent.putExtra("no_thumbs", getIntent().getBooleanExtra("no_thumbs", false));
		startActivityForResult(intent, PICK_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick finishes without a result. Only the first path in "images" is returned,
		// even when the limit allowed more.
		if(requestCode==PICK_RESULT && resultCode==RESULT_OK){
			Intent result=new Intent();
			result.putExtra("file", data.getStringArrayListExtra("images").get(0));
			setResult(RESULT_OK, result);
		}
		finish();
	}
}
