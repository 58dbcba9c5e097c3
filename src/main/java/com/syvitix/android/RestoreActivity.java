/*
 * Builds its form in code: a phone field, a send button and a web button in a padded vertical
 * layout. Send does nothing while the field is empty. Otherwise it runs AuthRestore with the typed
 * number behind a progress indicator and, on success, shows a dialog whose OK closes the screen.
 * Failure only shows a toast and leaves the form for another try. The web button closes at once
 * with RESULT_FIRST_USER.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvitix.android.api.AuthRestore;

/**
 * Password restore: auth.restore sends the account's phone a text message with instructions.
 * "Restore on the web" returns RESULT_FIRST_USER, which LoginActivity answers with the web page.
 */
public class RestoreActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(Global.scale(16), Global.scale(16), Global.scale(16), Global.scale(16));
		final EditText phone=new EditText(this);
		phone.setHint(R.string.restore_phone_hint);
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		ll.addView(phone);
		Button send=new Button(this);
		send.setText(R.string.restore_send);
		ll.addView(send);
		Button web=new Button(this);
		web.setText(R.string.restore_web);
		ll.addView(web);
		setContentView(ll);
		send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(phone.getText().length()==0)
					return;
				// Only the phone number is given; the other arguments are null and false, and the
				// sid handed to success is not used here.
				new AuthRestore(phone.getText().toString(), null, false).setCallback(new AuthRestore.Callback(){
					@Override
					public void success(String sid){
						new VKAlertDialog.Builder(RestoreActivity.this).setMessage(R.string.restore_sent).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								finish();
							}
						}).show();
					}

					@Override
					public void fail(int ecode, String emsg){
						Toast.makeText(RestoreActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(RestoreActivity.this).exec(RestoreActivity.this);
			}
		});
		web.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// No data is attached, so the caller tells this outcome apart only by the result
				// code.
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
	}
}
