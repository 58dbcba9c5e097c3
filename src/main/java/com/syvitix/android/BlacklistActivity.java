/*
 * Lists the banned users in an EditableUserListView. Removing a row sends account.unbanUser behind
 * a progress dialog, and a toast reports any failure. The view loads its data once it is the
 * content view, and its onResume and onPause follow the activity's.
 */
package com.syvitix.android;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import org.json.JSONObject;

/**
 * The users the current user has banned (settings, "blacklist"). A row's button unbans the user.
 */
public class BlacklistActivity extends SherlockActivity{
	private EditableUserListView view;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(R.string.blacklist);
		view=new EditableUserListView(this, UserListView.TYPE_BLACKLIST, new Bundle());
		view.setOnUserRemovedListener(new EditableUserListView.OnUserRemovedListener(){
			@Override
			public void onUserRemoved(final UserProfile user){
				new APIRequest("account.unbanUser").param("user_id", user.uid).handler(new APIRequest.APIHandler(){
					@Override
					public void success(JSONObject r){
						// The row leaves the list only after the server confirms, so a failed
						// unban keeps the user shown.
						view.removeUser(user);
					}
					@Override
					public void fail(int ecode, String emsg){
						// Code -1 shows err_text; any other error code shows the generic error
						// string.
						Toast.makeText(BlacklistActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(BlacklistActivity.this).exec(BlacklistActivity.this);
			}
		});
		setContentView(view);
		view.loadData();
	}

	@Override
	public void onResume(){
		super.onResume();
		view.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
		view.onPause();
	}
}
