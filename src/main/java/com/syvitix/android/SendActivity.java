/*
 * Routes content shared into the app to the matching upload or posting screen. On creation it
 * first requires a login when Global.uid is 0, and reads the incoming intent only after that login
 * succeeds. A stream is classified by MIME type for content URIs, or by file extension for file or
 * scheme-less URIs. Images then go through the gallery picker, audio and other files go straight
 * to UploaderService, and videos go through a name and description dialog; plain text opens a new
 * post. The needFinish field lets processIntent skip its own finish while a picker or dialog is
 * still pending.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvitix.android.mediapicker.GalleryPickerActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SendActivity extends Activity{

	private static final int FILTER_RESULT = 101;
	private static final String[] imageExtensions = {"jpg", "jpeg", "png", "gif"};
	private static final String[] audioExtensions = {"mp3"};
	private static final String[] videoExtensions = {"avi", "mp4", "3gp", "mpeg", "mov", "flv", "wmv"};
	private static final String[] docExtensions = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "pdf", "png", "jpg", "gif", "psd", "mp3", "djvu", "fb2", "ps"};
	/**
	 * Cleared by branches that start the picker or the video dialog; those paths close the
	 * activity later, from onActivityResult or from the dialog callbacks.
	 */
	boolean needFinish=true;
	
	/**
	 * Reads the title column of the first row the provider returns for the URI. It throws if the
	 * column is missing or the cursor is empty, which showVideoDialog catches.
	 */
	private String getTitleFromURI(Uri uri){
		String[] proj={MediaStore.Audio.Media.TITLE};
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	/**
	 * Compares canonical paths so that "..", symlinks or a sibling directory sharing the prefix
	 * cannot pass. A path that cannot be resolved counts as inside, so the share is refused.
	 */
	private boolean isInAppDataDir(Uri uri){
		String path=uri.getPath();
		if(path==null)
			return false;
		try{
			String target=new File(path).getCanonicalPath();
			String dataDir=new File(getApplicationInfo().dataDir).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir+File.separator);
		}catch(IOException x){
			return true;
		}
	}
	
	/**
	 * Exact, case-sensitive match, so callers lowercase the extension first.
	 */
	private boolean isInArray(String t, String[] arr){
		for(String i:arr){
			if(i.equals(t)){
				return true;
			}
		}
		return false;
	}
	
	private void notSupported(){
		Toast.makeText(this, R.string.share_unsupported, Toast.LENGTH_SHORT).show();
	}
	
	private void processIntent(){
		Intent intent=getIntent();
		// A stream takes precedence over text; text is then used only as a caption after a photo
		// is picked.
		if(intent.hasExtra(Intent.EXTRA_STREAM)){
			Uri _uri=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(_uri==null){
				Log.e("vk", "Stream URI is null, nothing to share, closing.");
				finish();
				return;
			}
			// For content URIs the resolver's MIME type drives the choice; a null or unmatched
			// type falls through and the activity finishes.
			if("content".equals(_uri.getScheme())){
				String stype=getContentResolver().getType(_uri);
				Log.i("vk", "Send Type="+stype);
				if(stype!=null){
					if(stype.startsWith("image/")){
						Log.i("vk", "Sending as a photo");
						Intent i=new Intent(this, GalleryPickerActivity.class);
						i.setAction(Intent.ACTION_SEND);
						i.putExtra(Intent.EXTRA_STREAM, _uri);
						startActivityForResult(i, FILTER_RESULT);
						needFinish=false;
					}else if(stype.equals("audio/mpeg")){
						Log.i("vk", "Sending as an audio file");
						Intent i=new Intent(this, UploaderService.class);
						i.putExtra("file", _uri.toString());
						i.putExtra("req_params", new HashMap<String, String>());
						i.putExtra("type", 3);
						startService(i);
					}else if(stype.startsWith("video/")){
						Log.i("vk", "Sending as a video");
						needFinish=false;
						showVideoDialog();
					}
				}
			}else if("file".equals(_uri.getScheme()) || _uri.getScheme()==null){
				// Runs before any extension handling, so files under the app's own data directory
				// are never uploaded.
				if(isInAppDataDir(_uri)){
					Log.e("vk", "URI points into the application data directory");
					notSupported();
					finish();
					return;
				}
				String spath=_uri.getLastPathSegment();
				if(spath==null){
					finish();
					return;
				}
				// The last dot-separated segment is the extension: "trip.final.JPG" splits into
				// trip, final and JPG, and becomes "jpg", an image. A name with no dot, such as
				// "notes", yields "notes" itself and falls to the generic upload.
				String[] ext=spath.split("\\.");
				String _ext=ext[ext.length-1].toLowerCase();
				if(isInArray(_ext, imageExtensions)){
					Intent i=new Intent(this, GalleryPickerActivity.class);
					i.setAction(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_STREAM, _uri);
					startActivityForResult(i, FILTER_RESULT);	
					needFinish=false;
				}else if(isInArray(_ext, audioExtensions)){
					Intent i=new Intent(this, UploaderService.class);
					i.putExtra("file", _uri.toString());
					i.putExtra("req_params", new HashMap<String, String>());
					i.putExtra("type", 3);
					startService(i);
				}else if(isInArray(_ext,videoExtensions)){
					needFinish=false;
					showVideoDialog();
				}else{
					// Any unrecognized extension is uploaded as a plain file with type 4.
					Intent i=new Intent(this, UploaderService.class);
					i.putExtra("file", _uri.toString());
					i.putExtra("req_params", new HashMap<String, String>());
			    	i.putExtra("type", 4);
			    	startService(i);
				}
				
			}else{
				Log.e("vk", "URI has an unsupported scheme");
				notSupported();
			}
		}else if(intent.hasExtra(Intent.EXTRA_TEXT)){
			Intent i=new Intent(this, NewPostActivity.class);
			i.setAction(Intent.ACTION_SEND);
			i.putExtra("text", intent.getStringExtra(Intent.EXTRA_TEXT));
			if(intent.hasExtra(Intent.EXTRA_SUBJECT)){
				i.putExtra("link_title", intent.getStringExtra(Intent.EXTRA_SUBJECT));
			}
			startActivity(i);
		}else{
			notSupported();
		}
		if(needFinish)
			finish();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==FILTER_RESULT && resultCode==RESULT_OK){
			// The picker returns image URIs as strings; only the first is attached, together with
			// any shared text.
			Intent i=new Intent(this, NewPostActivity.class);
			i.putExtra("photoURI", Uri.parse(data.getStringArrayListExtra("images").get(0)));
			if(getIntent().hasExtra(Intent.EXTRA_TEXT))
				i.putExtra("text", getIntent().getStringExtra(Intent.EXTRA_TEXT));
			startActivity(i);
		}
		// 100 is the login request from onCreate. A successful login resumes processing, while
		// every other outcome, including a finished photo pick, closes the activity.
		if(requestCode==100 && resultCode==RESULT_OK)
			processIntent();
		else
			finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		// Disables the enter animation so this routing screen does not visibly appear.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		if(Global.uid==0){
			startActivityForResult(new Intent(this, LoginActivity.class), 100);
		}
		else
			processIntent();
	}
	
	public void showVideoDialog(){
		LinearLayout ll = new LinearLayout(this);
		// Converts 7 density-independent units to pixels using the stored display density.
		int p=(int) (7*Global.displayDensity);
		ll.setPadding(p,p,p,p);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText vName=new EditText(this);
		vName.setHint(R.string.share_video_name);
		ll.addView(vName);
		// Prefills the video name from the provider title; any failure leaves the field empty.
		try{
			vName.setText(getTitleFromURI((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM)));
		}catch(Exception x){}
		final EditText vDesc=new EditText(this);
		vDesc.setHint(R.string.share_video_description);
		ll.addView(vDesc);
		new VKAlertDialog.Builder(this).setTitle(R.string.share_video_title).setView(ll)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int p2) {
					Intent i=new Intent(SendActivity.this, UploaderService.class);
					// The name and description travel as request parameters with upload type 2.
					// Each button and the cancel path finish the activity, since processIntent
					// left it open.
					i.putExtra("file", ((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM)).toString());
					HashMap<String, String> params=new HashMap<String, String>();
					params.put("name", vName.getText().toString());
					params.put("description", vDesc.getText().toString());
					i.putExtra("req_params", params);
					i.putExtra("type", 2);
					startService(i);
					finish();
				}})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int p2) {
					finish();
				}})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			})
			.show();
	}

}
