/*
 * Receives a system share of one or several images, makes sure a user is logged in, lets the user
 * pick a target album and queues the upload. Without a uid it first runs LoginActivity (request
 * 100) and loads albums only on success. photos.getAlbums fills a chooser dialog; if there are no
 * albums, the single entry creates one via photos.createAlbum. doSend stores the album id and
 * title in fields, then sends the shared streams to GalleryPickerActivity. When that returns,
 * onActivityResult reads the fields and starts UploaderService with the chosen image paths.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import com.syvitix.android.mediapicker.GalleryPickerActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendToAlbumActivity extends Activity {
	
	private int aid;
	private String title;
	Intent intent;
	private static final int FILTER_RESULT = 101;

	public void onCreate(Bundle savedInstanceState) {
		// The activity has a blank content view and no transition, so only the dialogs appear on
		// screen.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		intent=getIntent();
		setContentView(new View(this));
		if(Global.uid==0){
			startActivityForResult(new Intent(this, LoginActivity.class), 100);
		}else{
			loadAlbums();
		}
	}
	
	private void loadAlbums(){
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.show();
		new APIRequest("photos.getAlbums").handler(new APIRequest.APIHandler() {
			
			@Override
			public void success(JSONObject resp) {
				try {
					JSONArray arr = resp.getJSONObject("response").getJSONArray("items");
					// The arrays hold at least one slot so the placeholder entry fits: 3 albums
					// give length 3, none give length 1.
					int length = 1; 
					if(arr!=null && arr.length()>0)
						length = arr.length();
					final String albumTitles[] = new String[length];
					final int albumIds[] = new int[length];
					if(arr!=null && arr.length()>0){
						for(int i=0;i<arr.length();i++){
							albumTitles[i] = arr.getJSONObject(i).getString("title");
							albumIds[i] = arr.getJSONObject(i).getInt("id");
						}
					}
					else{
						// no albums yet: offer to create a new one
						albumTitles[0] = getResources().getString(R.string.new_album);
						// -1 marks the "new album" entry; showDialog's listener checks for it to
						// create an album before sending.
						albumIds[0] = -1;
					}
					progressDialog.dismiss();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showDialog(albumTitles, albumIds);
						}
					});
				} catch (Exception x) {
					// A malformed response, such as a missing "items" array making getJSONArray
					// throw, closes the screen and nothing is uploaded.
					progressDialog.dismiss();
					finish();
					Log.w("vk", x);
				}
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				progressDialog.dismiss();
				finish();
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}
	
	public void showDialog(final String albumTitles[], final int albumIds[]){
		new VKAlertDialog.Builder(this).setTitle(R.string.select_album).setItems(albumTitles, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(albumIds[which] == -1)
					createAlbumAndSend();
				else
					doSend(albumIds[which], albumTitles[which]);
				
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
	
	private void createAlbumAndSend(){
		new APIRequest("photos.createAlbum")
		.param("title", getResources().getString(R.string.new_album_title))
		.handler(new APIRequest.APIHandler() {
				
			@Override
			public void success(JSONObject resp) {
				try {
					int id =resp.getJSONObject("response").getInt("id");
					// The new album's id comes from the response; its title is the same localized
					// string that was sent, and it is passed on as the upload's "info".
					doSend(id, getResources().getString(R.string.new_album_title));
				} catch (Exception x) {
					Log.w("vk", x);
					finish();
				}
			}
				
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(SendToAlbumActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
				finish();
			}
		})
		.exec(this);
	}
	
	public void doSend(final int aid, String title){
		// Kept in fields because the upload is started later, in onActivityResult, after the
		// picker returns.
		this.aid=aid;
		this.title=title;
		// Only the two share actions are forwarded; the multiple form passes the whole stream
		// list, the single form one Uri.
		if("android.intent.action.SEND_MULTIPLE".equals(intent.getAction())){
			Intent f=new Intent(SendToAlbumActivity.this, GalleryPickerActivity.class);
			ArrayList<Parcelable> list=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			f.setAction("android.intent.action.SEND_MULTIPLE");
			f.putExtra(Intent.EXTRA_STREAM, list);
			startActivityForResult(f, FILTER_RESULT);
		}else if("android.intent.action.SEND".equals(intent.getAction())){
			Intent f=new Intent(SendToAlbumActivity.this, GalleryPickerActivity.class);
			Uri uri=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			f.setAction("android.intent.action.SEND");
			f.putExtra(Intent.EXTRA_STREAM, uri);
			startActivityForResult(f, FILTER_RESULT);
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data){
		if(reqCode==FILTER_RESULT){
			if(resultCode==RESULT_OK){
				// The picker returns plain path strings, which are converted back to Uris for the
				// service's "files" extra.
				ArrayList<String> filePaths = data.getStringArrayListExtra("images");
				ArrayList<Uri> files=new ArrayList<Uri>();
				for(String f:filePaths){
					files.add(Uri.parse(f));
				}
				Intent msg = new Intent(SendToAlbumActivity.this, UploaderService.class);
				msg.putParcelableArrayListExtra("files", files);
				
				HashMap<String, String> req = new HashMap<String, String>();
				// The album id travels as a string request parameter, e.g. 42 becomes "42".
				req.put("aid", this.aid+"");
				msg.putExtra("req_params", req);
				msg.putExtra("info", this.title);
				msg.putExtra("type", 1);
				startService(msg);
			}
			// The activity closes whether the picker returned OK or was cancelled.
			finish();
		}
		// Login result: albums load only after a successful login; otherwise the share is
		// abandoned.
		if(reqCode==100){
			if(resultCode==RESULT_OK)
				loadAlbums();
			else finish();
		}
	}
}
