package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.View;

import java.util.ArrayList;

/**
 * Lets the user choose up to "limit" files on the device through the system's file chooser and
 * hands them back as "documents", pending attachments that still have to be uploaded.
 */
public class DocumentChooserActivity extends Activity {

	private static final int CHOOSE_RESULT=103;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		setContentView(new View(this));
		Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if(Build.VERSION.SDK_INT>=18)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra("limit", 1)>1);
		startActivityForResult(intent, CHOOSE_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==CHOOSE_RESULT && resultCode==RESULT_OK){
			ArrayList<Uri> uris=new ArrayList<Uri>();
			if(Build.VERSION.SDK_INT>=16 && data.getClipData()!=null){
				for(int i=0;i<data.getClipData().getItemCount();i++)
					uris.add(data.getClipData().getItemAt(i).getUri());
			}else if(data.getData()!=null){
				uris.add(data.getData());
			}
			ArrayList<Parcelable> docs=new ArrayList<Parcelable>();
			for(int i=0;i<Math.min(uris.size(), getIntent().getIntExtra("limit", 1));i++){
				Uri uri=uris.get(i);
				// Pending documents get negative ids until the upload gives them real ones.
				String name=getDisplayName(this, uri);
				docs.add(new PendingDocumentAttachment(name, null, 0, uri.toString(), Global.uid, -(i+1), name.lastIndexOf('.')>=0 ? name.substring(name.lastIndexOf('.')+1) : ""));
			}
			Intent result=new Intent();
			result.putParcelableArrayListExtra("documents", docs);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/**
	 * A file's name: for a content Uri the display name its provider gives, otherwise the last
	 * path segment.
	 */
	static String getDisplayName(Context context, Uri uri){
		Cursor c="content".equals(uri.getScheme()) ? context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null) : null;
		String name=c!=null && c.moveToFirst() ? c.getString(0) : null;
		if(c!=null)
			c.close();
		return name!=null ? name : uri.getLastPathSegment();
	}
}
