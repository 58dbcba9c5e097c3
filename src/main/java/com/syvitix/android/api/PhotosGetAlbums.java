package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The albums of a user or group (uid 0: the current user's), with their covers; needSystem also
 * asks for the system albums (profile photos, wall photos, saved photos...).
 */
public class PhotosGetAlbums extends APIRequest {
	Callback callback;

	public PhotosGetAlbums(int uid, boolean needSystem) {
		super("photos.getAlbums");
		if(uid!=0)
			param("owner_id", uid);
		if(needSystem)
			param("need_system", 1);
		param("need_covers", 1);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else
				callback.success((Vector<PhotoAlbum>)result);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			JSONArray items=APIUtils.unwrapArray(r, "response").array;
			Vector<PhotoAlbum> albums=new Vector<PhotoAlbum>();
			for(int i=0;i<items.length();i++){
				albums.add(new PhotoAlbum(items.getJSONObject(i)));
			}
			return albums;
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		void success(Vector<PhotoAlbum> albums);
		void fail(int ecode, String emsg);
	}
}
