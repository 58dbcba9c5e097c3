/*
 * Shows the intent's "title" and HTML "message" extras in a dialog, using a default title when
 * none is given. With a "link" extra, View opens the link through ACTION_VIEW and Close dismisses;
 * without one, a single Close button is offered. Every button and a cancel finish the activity,
 * each calling opened or canceled first.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.app.SherlockActivity;

public class NotificationActivity extends SherlockActivity {

	private void opened(){
	}
	
	private void canceled(){
	}
	
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		Intent intent=getIntent();
		AlertDialog.Builder bld=new VKAlertDialog.Builder(this).setTitle(intent.hasExtra("title") ? intent.getStringExtra("title") : getResources().getString(R.string.notification)).setMessage(Html.fromHtml(intent.getStringExtra("message"))).setIcon(android.R.drawable.ic_dialog_info).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				canceled();
				finish();
			}
		});
		// Close counts as canceled only when there is a link; without a link, Close counts as
		// opened.
		if(intent.hasExtra("link")){
			bld.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("link")));
					startActivity(intent);
					opened();
					finish();
				}
			}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					canceled();
					finish();
				}
			});
		}else{
			bld.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					opened();
					finish();
				}
			});
		}
		bld.show();
	}
}
