/*
 * Shows a preview of one photo with a caption field and, when the action bar's done button is
 * tapped, hands the photo to UploaderService and closes. onCreate reads the "file" and "show_hint"
 * extras, then starts loadPhoto on a background thread, which decodes a screen-sized bitmap and
 * posts it back to the ImageView on the UI thread. send() copies the incoming "file", "req_params"
 * and "info" extras into the service intent and adds the caption under "text".
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.mediapicker.providers.GalleryPickerProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class SendSinglePhotoActivity extends SherlockActivity{
	private EditText edit;
	private ImageView image;
	private Bitmap bmp;
	private View sendBtn;
	
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.send_photo);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_black));
		edit=(EditText)findViewById(R.id.photo_descr);
		image=(ImageView)findViewById(R.id.photo_image);
		
		// The inflated view becomes the send menu item's action view in onCreateOptionsMenu, so
		// taps reach send() through this listener and not through onOptionsItemSelected.
		sendBtn = View.inflate(this, R.layout.ab_done_right, null);
		sendBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				send();				
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The hint row is shown only when the starting intent carries a "show_hint" extra,
		// whatever its value.
		if(!getIntent().hasExtra("show_hint"))
			findViewById(R.id.photo_hint).setVisibility(View.GONE);
		
		loadPhoto(getIntent().getStringExtra("file"));
		
		edit.requestFocus();
		// Posting defers the keyboard request until the field is attached and laid out; asking for
		// it straight away in onCreate may not open it.
		edit.post(new Runnable(){
			public void run(){
				InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuItem item = menu.add(R.string.send);
		item.setActionView(sendBtn);
		item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Only the up button is acted on; every item still reports as handled.
		if(item.getItemId() == android.R.id.home){
			this.onBackPressed();
		}
		return true;
	}
	
	
	private void loadPhoto(final String uri){
		Thread t=new Thread(new Runnable(){
			public void run(){
				try{
					Uri parsed=Uri.parse(uri);
					// Picker URIs that want a styled thumbnail use a cached thumbnail named from
					// the URI's MD5 in the app cache dir instead of decoding the original.
					if("impick".equals(parsed.getScheme()) && GalleryPickerProvider.instance().getNeedUseStyledThumb(uri)){
						String cacheFileName="thumbs/t"+APIRequest.md5(uri)+".jpg";
						File f=new File(VKApplication.context.getCacheDir(), cacheFileName);
						bmp = GalleryPickerProvider.instance().getThumbnail(uri, f.getAbsolutePath());
					}else{
						if("impick".equals(parsed.getScheme()))
							parsed=GalleryPickerProvider.getOriginalUri(uri);
						InputStream is=getContentResolver().openInputStream(parsed);
						try{
						BitmapFactory.Options o=new BitmapFactory.Options();
						o.inJustDecodeBounds=true;
						// With inJustDecodeBounds only outWidth and outHeight are filled and no
						// pixels are allocated.
						BitmapFactory.decodeStream(is, null, o);
						
						DisplayMetrics metrics=new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
						int scw=Math.min(metrics.widthPixels, metrics.heightPixels);
						int for_size=Math.max(o.outWidth, o.outHeight);
						// Integer ratio of the image's longer side to the screen's shorter side. A
						// 3000x2000 photo on a 720x1280 screen gives 3000/720 = 4, so it decodes
						// at 750x500; images smaller than the screen give 0, which BitmapFactory
						// treats as 1.
						int sc=for_size / scw;
						// rewind the stream to decode the bitmap itself after reading its bounds
						((FileInputStream)is).getChannel().position(0);
						o=new BitmapFactory.Options();
						o.inSampleSize=sc;
						bmp=BitmapFactory.decodeStream(is, null, o);
						}finally{
							is.close();
						}
					}
					// bmp is assigned on the worker thread, but views may only be touched on the
					// UI thread.
					runOnUiThread(new Runnable(){
						public void run(){
							image.setImageBitmap(bmp);
							// Keeps the aspect ratio at the view's width. A 750x500 bitmap in a
							// 720px-wide view gets h = 480. Before the first layout the width is
							// not known yet, and the layout's wrap_content sizes the view.
							if(image.getWidth()>0 && bmp!=null){
								int h=(int)(((float)image.getWidth()/bmp.getWidth())*bmp.getHeight());
								image.setLayoutParams(new LinearLayout.LayoutParams(-1, h));
							}
						}
					});
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		});
		t.start();
	}
	
	private void send(){
		// The activity closes first; the upload then continues in the service.
		finish();
		Intent i=new Intent(SendSinglePhotoActivity.this, UploaderService.class);
		i.putExtra("file", getIntent().getStringExtra("file"));
		// The caption is added under "text" to the request parameters the caller passed in, so the
		// service receives them all together.
		HashMap<String, String> params=(HashMap<String, String>)getIntent().getSerializableExtra("req_params");
		
		params.put("text", edit.getText().toString());
		i.putExtra("req_params", params);
		i.putExtra("info", getIntent().getStringExtra("info"));
		i.putExtra("type", 1);
		startService(i);
	}
}
