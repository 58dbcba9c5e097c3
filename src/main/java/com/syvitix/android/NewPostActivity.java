/*
 * Lets the user write text and an optional photo, then either saves it as an edit of an existing
 * post or publishes it as a new wall post. onCreate fills the field from the edited entry or
 * shared text and previews photoURI through showPhoto. The send button calls send(): edits go
 * through WallEdit and the user's wall cache, while a new post runs wall.post, whose doExec
 * uploads the photo first, then builds a local NewsEntry from the reply. The uploaded field keeps
 * a finished upload across a failed send, so sending again does not upload twice.
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.syvitix.android.api.WallEdit;
import com.syvitix.android.cache.NewsfeedCache;
import com.syvitix.android.cache.UserWallCache;
import com.syvitix.android.mediapicker.providers.GalleryPickerProvider;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * Writes a post on the user's wall, or with extra "edit" changes the text of a post. A new post
 * is announced with NEW_POST_ADDED, an edited one with POST_REPLACED. Extra "text" fills the
 * field (a text shared from another app); extra "photoURI" (a photo shared through the picker)
 * is shown, uploaded as UploaderService does and attached.
 */
public class NewPostActivity extends SherlockActivity {
	private EditText edit;
	/**
	 * The entry being edited; null when writing a new post.
	 */
	private NewsEntry editing;
	private Uri photo;
	/**
	 * The server's description of the uploaded photo (owner_id and id); it stays set after a
	 * failed wall.post.
	 */
	private JSONObject uploaded;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.new_post);
		edit=(EditText)findViewById(R.id.new_post_text);
		editing=getIntent().getParcelableExtra("edit");
		if(editing!=null){
			setTitle(R.string.edit);
			// Stored line breaks become <br/> so they survive fromHtml, and toString drops the
			// markup: "a &amp; b\nc" becomes "a & b", a newline, then "c".
			edit.setText(android.text.Html.fromHtml(editing.text.replace("\n", "<br/>")).toString());
		}else{
			setTitle(R.string.new_post);
			if(getIntent().hasExtra("text"))
				edit.setText(getIntent().getStringExtra("text"));
		}
		photo=getIntent().getParcelableExtra("photoURI");
		if(photo!=null)
			showPhoto();
		findViewById(R.id.new_post_send).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				send();
			}
		});
	}

	private void send(){
		final String text=edit.getText().toString().trim();
		// The text is trimmed first, so a blank text counts as empty; a photo alone is still
		// enough to send.
		if(text.length()==0 && photo==null)
			return;
		if(editing!=null){
			new WallEdit(editing.postID, editing.ownerID, text).setCallback(new WallEdit.Callback(){
				public void success(){
					// The local entry is updated the same way parse builds one (mentions replaced,
					// displayable texts rebuilt), so the broadcast carries the displayed form.
					editing.text=Global.replaceMentions(text);
					editing.updateDisplayableTexts();
					// Only the user's own wall is cached; remove then add replaces the stored row
					// with the edited one.
					if(editing.ownerID==Global.uid){
						UserWallCache.remove(editing.postID, NewPostActivity.this);
						UserWallCache.add(editing, NewPostActivity.this);
					}
					Intent intent=new Intent("com.syvitix.android.POST_REPLACED");
					intent.putExtra("entry", (Parcelable)editing);
					sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
					Toast.makeText(NewPostActivity.this, R.string.post_edit_saved, Toast.LENGTH_SHORT).show();
					finish();
				}

				public void fail(int ecode, String emsg){
					// Error code -1 shows err_text; every other code shows the generic error.
					Toast.makeText(NewPostActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(this).exec(this);
			return;
		}
		new APIRequest("wall.post"){
			@Override
			public JSONObject doExec(){
				// the photo is uploaded on the API thread first, behind the same progress dialog
				try{
					// Runs on the request's own thread, behind the same progress dialog; it is
					// skipped when an earlier attempt has already uploaded.
					if(photo!=null && uploaded==null)
						uploaded=UploaderService.upload(NewPostActivity.this, 5, photo.toString(), new HashMap<String, String>());
					if(uploaded!=null)
						param("attachments", "photo"+uploaded.getInt("owner_id")+"_"+uploaded.getInt("id"));
				}catch(Exception x){
					Log.w("vk", x);
					// Returning null here skips super.doExec, so wall.post is not sent after a
					// failed upload.
					return null;
				}
				return super.doExec();
			}
		}.param("owner_id", Global.uid).param("message", text).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				NewsEntry e=new NewsEntry();
				e.ownerID=e.userID=Global.uid;
				// post_id is read from the "response" object and is 0 when that object is missing.
				e.postID=r.optJSONObject("response")!=null ? r.optJSONObject("response").optInt("post_id") : 0;
				// The server's clock, found by adding Global.timeDiff to local seconds, the same
				// shift Message times use.
				e.time=(int)(System.currentTimeMillis()/1000)+Global.timeDiff;
				e.text=Global.replaceMentions(text);
				e.userName=getSharedPreferences((String)null, 0).getString("username", "");
				e.userPhotoURL=getSharedPreferences((String)null, 0).getString("userphoto", null);
				// 2, 64 and 128 are can comment, can delete and can edit, which makes flags 194.
				e.flags=2|64|128;
				if(uploaded!=null)
					e.attachments.add(Attachment.parsePhoto(uploaded));
				e.updateDisplayableTexts();
				final NewsEntry ne=e;
				// The caches are written off the UI thread; the broadcast below goes out at once
				// without waiting for them.
				new Thread(new Runnable(){
					public void run(){
						UserWallCache.add(ne, VKApplication.context);
						NewsfeedCache.add(ne, VKApplication.context);
					}
				}).start();
				Intent intent=new Intent("com.syvitix.android.NEW_POST_ADDED");
				intent.putExtra("entry", (Parcelable)e);
				sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
				finish();
			}

			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(NewPostActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}

	/**
	 * A preview about 640 pixels across; a picker result with a style is drawn with it first.
	 */
	private void showPhoto(){
		String p=photo.toString(), path=photo.getPath();
		// A styled picker image is first rendered into new_post.jpg in the cache directory, and
		// that file is decoded instead.
		if(p.startsWith(GalleryPickerProvider.STYLED_IMAGE_URI_START))
			path=GalleryPickerProvider.instance().getPathForStyledImage(p, 640, 90, new File(getCacheDir(), "new_post.jpg").getAbsolutePath());
		// First pass reads only the size. The sample factor is the largest side divided by 640
		// using integer division: 2000×1500 gives 3, and 500×400 gives 0, which decodes at full
		// size. The decoder may round the factor down to a power of two.
		BitmapFactory.Options o=new BitmapFactory.Options();
		o.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(path, o);
		o.inJustDecodeBounds=false;
		o.inSampleSize=Math.max(o.outWidth, o.outHeight)/640;
		ImageView img=(ImageView)findViewById(R.id.new_post_photo);
		img.setImageBitmap(BitmapFactory.decodeFile(path, o));
		img.setVisibility(View.VISIBLE);
	}
}
