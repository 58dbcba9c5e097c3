/*
 * Takes files from an intent on the service's worker thread and passes each one to upload. upload
 * first renders picker results into a temporary JPEG, then runs three steps: an API call for the
 * upload URL, a multipart POST of the file through post, and a save call that gets every key of
 * the host's reply through with. After saving, most types announce the result with a
 * permission-guarded broadcast, while type 5 returns the saved photo. One toast, posted to the
 * main thread, reports the whole batch.
 */
package com.syvitix.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Toast;

import com.syvitix.android.mediapicker.providers.GalleryPickerProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Uploads files one after another: asks the API for an upload address, posts the file there as
 * multipart form data and saves what the upload host answered. Types: 1 photos into an album
 * (req_params aid, text), 2 a video (name, description), 3 an audio, 4 a document, 5 a photo for
 * a wall post (NewPostActivity calls upload itself), 6 a new profile photo. "file" names one file, "files" several (Uris); impick:// picker results are
 * rendered into a JPEG first.
 */
public class UploaderService extends IntentService {

	public UploaderService() {
		super("UploaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int type=intent.getIntExtra("type", 0);
		// With no req_params an empty map is used, so group_id and the other lookups return null.
		HashMap<String, String> req=(HashMap<String, String>)intent.getSerializableExtra("req_params");
		if(req==null)
			req=new HashMap<String, String>();
		ArrayList<String> files=new ArrayList<String>();
		if(intent.hasExtra("file"))
			files.add(intent.getStringExtra("file"));
		if(intent.hasExtra("files")){
			for(Parcelable p:intent.getParcelableArrayListExtra("files"))
				files.add(p.toString());
		}
		boolean ok=true;
		// Files go in order and a failure does not stop the rest, but any single failure turns the
		// final toast into upload_failed; type 5's returned photo is dropped here.
		for(String f:files){
			try{
				upload(this, type, f, req);
			}catch(Exception x){
				Log.w("vk", x);
				ok=false;
			}
		}
		toast(ok ? R.string.upload_done : R.string.upload_failed);
	}

	/**
	 * Runs on the caller's thread; for type 5 returns the saved photo.
	 */
	static JSONObject upload(Context ctx, int type, String file, HashMap<String, String> req) throws Exception{
		File tmp=null;
		if(file.startsWith(GalleryPickerProvider.STYLED_IMAGE_URI_START)){
			// The timestamp keeps names distinct between calls; the finally block below deletes
			// this file after the upload.
			tmp=new File(ctx.getCacheDir(), "upload_"+System.currentTimeMillis()+".jpg");
			GalleryPickerProvider gp=GalleryPickerProvider.instance();
			String path=gp.getPathForStyledImage(file, gp.getSuggestedSizeLimit(file, 1280), 90, tmp.getAbsolutePath());
			// A null path aborts this file with an exception before any network call.
			if(path==null)
				throw new Exception("Can't render "+file);
			file=Uri.fromFile(new File(path)).toString();
		}
		try{
			Uri uri=Uri.parse(file);
			String name=DocumentChooserActivity.getDisplayName(ctx, uri);
			// When absent, types 1, 2 and 4 send no group_id.
			String gid=req.get("group_id");
			switch(type){
				case 1:{
					APIRequest r=new APIRequest("photos.getUploadServer").param("album_id", req.get("aid"));
					if(gid!=null)
						r.param("group_id", gid);
					JSONObject up=post(ctx, call(r).getString("upload_url"), "photo", uri, name);
					APIRequest save=new APIRequest("photos.save").param("album_id", req.get("aid")).param("caption", req.get("text"));
					if(gid!=null)
						save.param("group_id", gid);
					JSONArray saved=call(with(save, up)).getJSONArray("response");
					// One PHOTO_ADDED broadcast goes out per saved photo, each carrying only the
					// album id, so aid must parse as an int.
					for(int i=0;i<saved.length();i++){
						Intent intent=new Intent("com.syvitix.android.PHOTO_ADDED");
						intent.putExtra("aid", Integer.parseInt(req.get("aid")));
						ctx.sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
					}
					break;
				}
				case 2:{
					APIRequest r=new APIRequest("video.save").param("name", req.get("name")).param("description", req.get("description"));
					if(gid!=null)
						r.param("group_id", gid);
					// For a video the save call comes first and returns the URL, so the host's
					// reply feeds no further call.
					post(ctx, call(r).getString("upload_url"), "video_file", uri, name);
					break;
				}
				case 3:{
					JSONObject up=post(ctx, call(new APIRequest("audio.getUploadServer")).getString("upload_url"), "file", uri, name);
					call(with(new APIRequest("audio.save"), up));
					break;
				}
				case 4:{
					APIRequest r=new APIRequest("docs.getUploadServer");
					if(gid!=null)
						r.param("group_id", gid);
					JSONObject up=post(ctx, call(r).getString("upload_url"), "file", uri, name);
					// The display name becomes the title, and the first saved entry becomes a
					// DocumentAttachment for UPLOAD_DONE listeners.
					JSONObject d=call(with(new APIRequest("docs.save").param("title", name), up)).getJSONArray("response").getJSONObject(0);
					DocumentAttachment att=new DocumentAttachment(d.getString("title"), d.optString("photo_130", null), d.getInt("size"), d.getString("url"), d.getInt("owner_id"), d.getInt("id"), d.optString("ext"));
					Intent intent=new Intent("com.syvitix.android.UPLOAD_DONE");
					intent.putExtra("attachment", att);
					ctx.sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
					break;
				}
				case 5:{
					JSONObject up=post(ctx, call(new APIRequest("photos.getWallUploadServer")).getString("upload_url"), "photo", uri, name);
					return call(with(new APIRequest("photos.saveWallPhoto"), up)).getJSONArray("response").getJSONObject(0);
				}
				case 6:{
					JSONObject up=post(ctx, call(new APIRequest("photos.getOwnerPhotoUploadServer")).getString("upload_url"), "photo", uri, name);
					String photo=call(with(new APIRequest("photos.saveOwnerPhoto"), up)).getString("photo_src");
					Intent intent=new Intent("com.syvitix.android.USER_PHOTO_CHANGED");
					intent.putExtra("photo", photo);
					ctx.sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
					break;
				}
			}
		}finally{
			if(tmp!=null)
				tmp.delete();
		}
		// Every type except 5 ends here with null; an unknown type makes no request and also
		// returns null.
		return null;
	}

	/**
	 * The save step gets every value the upload host answered.
	 */
	private static APIRequest with(APIRequest r, JSONObject upload) throws Exception{
		Iterator<String> keys=upload.keys();
		while(keys.hasNext()){
			String k=keys.next();
			// Each key of the host's reply is forwarded under its own name as a string, since
			// every value is read with getString.
			r.param(k, upload.getString(k));
		}
		return r;
	}

	/**
	 * Runs a request on this thread; the reply's "response" (an object) or the whole reply when it
	 * is not one.
	 */
	private static JSONObject call(APIRequest r) throws Exception{
		Object res=r.execSync();
		if(res instanceof APIRequest.ErrorResponse)
			throw new Exception("API error "+((APIRequest.ErrorResponse)res).errorCode+" "+((APIRequest.ErrorResponse)res).errorMessage);
		JSONObject root=(JSONObject)res;
		// Example: {"response":{"upload_url":"..."}} yields the inner object, while a reply whose
		// response is an array is returned whole, so callers read getJSONArray("response").
		return root.optJSONObject("response")!=null ? root.getJSONObject("response") : root;
	}

	private static JSONObject post(Context ctx, String url, String field, Uri uri, String name) throws Exception{
		String boundary="----upload"+System.currentTimeMillis();
		HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
		conn.setDoOutput(true);
		// Chunked streaming sends the body without its length being known and without buffering
		// the whole file.
		conn.setChunkedStreamingMode(8192);
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
		try{
			OutputStream out=conn.getOutputStream();
			out.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+field+"\"; filename=\""+name+"\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in="content".equals(uri.getScheme()) ? ctx.getContentResolver().openInputStream(uri) : new FileInputStream(uri.getPath());
			byte[] buf=new byte[8192];
			int n;
			try{
				while((n=in.read(buf))>0)
					out.write(buf, 0, n);
			}finally{
				in.close();
			}
			// The closing boundary ends the body, and the reply is read only after the stream is
			// closed.
			out.write(("\r\n--"+boundary+"--\r\n").getBytes("UTF-8"));
			out.close();
			InputStream rin=conn.getInputStream();
			ByteArrayOutputStream res=new ByteArrayOutputStream();
			try{
				while((n=rin.read(buf))>0)
					res.write(buf, 0, n);
			}finally{
				rin.close();
			}
			return new JSONObject(new String(res.toByteArray(), "UTF-8"));
		}finally{
			conn.disconnect();
		}
	}

	private void toast(final int text){
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				Toast.makeText(UploaderService.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
