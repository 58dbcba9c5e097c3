/*
 * Login screen that collects a login and password and authorizes them through Auth in the
 * background. doAuth locks the button and shows a progress dialog that the user cannot close, and
 * authDone later reports the outcome. authDone can be called from a worker thread, so it routes
 * every UI change through runOnUiThread. Results from ValidationActivity and RestoreActivity come
 * back through onActivityResult and end in authDone as well.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class LoginActivity extends VKActivity implements Auth.AuthResultReceiver{
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int VALIDATION_RESULT=202, RESTORE_RESULT=203;
	private ProgressDialog progress;

	private void doAuth(){
		final String login=((EditText)findViewById(R.id.auth_login)).getText().toString();
		final String pass=((EditText)findViewById(R.id.auth_pass)).getText().toString();
		// Empty fields return before any UI change, so the button stays enabled and no dialog
		// appears.
		if(login.length()==0 || pass.length()==0)
			return;
		// Disabling the button blocks a second request while one is running; only authDone's
		// failure branch enables it again.
		findViewById(R.id.auth_btn).setEnabled(false); 
		progress.show();
		progress.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		Auth.authorizeAsync(login, pass, this);
	}

	private void openBrowser(String url){
		Intent i=new Intent(this, ValidationActivity.class);
		i.putExtra("url", url);
	    i.putExtra("return_result", true);
		// 202 equals VALIDATION_RESULT, so the token this screen returns is handled in
		// onActivityResult.
		startActivityForResult(i, 202);
	}
	
	/**
	 * params is never read here. onActivityResult also calls this from a worker thread with
	 * REAUTH_SUCCESS.
	 */
	public void authDone(final int result, HashMap<String, String> params){
		if(result==Auth.REAUTH_SUCCESS){
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					progress.dismiss();
					setResult(RESULT_OK);
					finish();
				}
			});
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					findViewById(R.id.auth_btn).setEnabled(true); 
					progress.dismiss();
					if(result==Auth.REAUTH_CANCELED)
						return;
					else if(result==Auth.REAUTH_OPEN_BROWSER){
						// For this result, Auth.lastError holds the URL to open, not an error
						// message.
						openBrowser(Auth.lastError);
					}else{
						// An incorrect password gets auth_error with Auth.lastError appended. Any
						// other failure gets the network error text with nothing appended.
						String message=getResources().getString(result==Auth.REAUTH_ERROR_INCORRECT_PASSWORD ? R.string.auth_error : R.string.auth_error_network);
						if(result==Auth.REAUTH_ERROR_INCORRECT_PASSWORD)
							message+=" ("+getResources().getString(R.string.error)+": "+Auth.lastError+")";
						new VKAlertDialog.Builder(LoginActivity.this)
						.setMessage(message)
						.setTitle(R.string.auth_error_title)
						.setIcon(Build.VERSION.SDK_INT>=11 ? 0 : android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				}
			});
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		if(requestCode==VALIDATION_RESULT && resultCode==RESULT_OK){
			progress.show();
			// Auth.setData runs off the UI thread. The progress dialog shown just above is
			// dismissed by authDone's success branch.
			new Thread(new Runnable(){
				@Override
				public void run(){
					// If user_id is missing from the result, it defaults to 0.
					Auth.setData(intent.getStringExtra("access_token"), intent.getStringExtra("secret"), intent.getIntExtra("user_id", 0), true);
					authDone(Auth.REAUTH_SUCCESS, null);
				}
			}).start();
		}
		if(requestCode==RESTORE_RESULT && resultCode==RESULT_OK)
			authDone(Auth.REAUTH_SUCCESS, null);
		// RESULT_FIRST_USER from the restore screen sends the user to the restore page in
		// ValidationActivity instead.
		if(requestCode==RESTORE_RESULT && resultCode==RESULT_FIRST_USER)
			openBrowser("https://oauth.vk.com/restore?scope=nohttps,all&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// One dialog is created per activity and reused for every login attempt.
		progress=new ProgressDialog(this);
	    progress.setMessage(getResources().getString(R.string.loading));
	    // The user cannot dismiss it; only authDone does.
	    progress.setCancelable(false);
		
		((EditText)findViewById(R.id.auth_pass)).setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				doAuth();
				// Any editor action on the password field starts login, and returning true
				// consumes it.
				return true;
			}
		});
		
		findViewById(R.id.auth_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				doAuth();
			}
		});
		findViewById(R.id.auth_forgot).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, RestoreActivity.class);
				startActivityForResult(intent, RESTORE_RESULT);
			}
		});
		((EditText)findViewById(R.id.auth_pass)).setTypeface(Typeface.SANS_SERIF);
		((TextView)findViewById(R.id.auth_forgot)).setTypeface(Global.getRobotoLight());
	}
}
