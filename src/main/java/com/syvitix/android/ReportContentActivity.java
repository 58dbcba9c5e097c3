/*
 * Shows a dialog of report reasons and sends the chosen reason for the content identified by the
 * ownerID, itemID and type intent extras. A reply of either kind shows a toast and finishes the
 * activity, and cancelling the dialog finishes it too.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.syvitix.android.api.ContentReport;

public class ReportContentActivity extends Activity{
	// Maps the dialog item index to the report reason code sent to the API
	private final static int[] typeMap={0, 6, 5, 4, 1, 2, 3};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new VKAlertDialog.Builder(this).setTitle(R.string.report_content).setItems(R.array.report_types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For example, picking the second entry (which = 1) sends reason code 6.
				sendReport(typeMap[which]);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
	
	private void sendReport(int type){
		// Missing id extras default to 0.
		new ContentReport(getIntent().getIntExtra("ownerID", 0), getIntent().getIntExtra("itemID", 0), getIntent().getStringExtra("type"), type)
			.setCallback(new ContentReport.Callback() {
				@Override
				public void success() {
					Toast.makeText(ReportContentActivity.this, R.string.report_sent, Toast.LENGTH_SHORT).show();
					finish();
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(ReportContentActivity.this, ecode == -1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
					finish();
				}
			})
			.wrapProgress(this)
			.exec(this);
	}
}
