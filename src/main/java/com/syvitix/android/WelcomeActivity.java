/*
 * Closes at once for any action other than "syncsettings"; otherwise it shows a single-choice
 * dialog with the current option preselected. Picking an item stores its index under sync_option
 * with a synchronous commit, returns the index, and closes. Cancelling closes without setting a
 * result.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Only the "syncsettings" action: the contact sync choice (0 all, 1 existing contacts, 2 off)
 * is stored for Auth.getCurrentSyncOption and returned as the int extra "option".
 */
public class WelcomeActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(!"syncsettings".equals(getIntent().getAction())){
			finish();
			return;
		}
		String[] options={getString(R.string.sync_all), getString(R.string.sync_existing), getString(R.string.sync_off)};
		new VKAlertDialog.Builder(this).setTitle(R.string.sync_title).setSingleChoiceItems(options, Auth.getCurrentSyncOption(this), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The item index is stored as it is, so the order of options must match the stored
				// codes.
				getSharedPreferences((String) null, 0).edit().putInt("sync_option", which).commit();
				Intent result=new Intent();
				result.putExtra("option", which);
				setResult(RESULT_OK, result);
				dialog.dismiss();
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				finish();
			}
		}).show();
	}
}
