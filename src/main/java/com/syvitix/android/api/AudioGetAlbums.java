/*
 * Lists up to 100 audio albums of an owner through "audio.getAlbums". parse unwraps the "response"
 * array and keeps only each element's album_id and title, wrapped as an AudioPlaylist.
 * invokeCallback passes the list to success, or an ErrorResponse to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioPlaylist;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioGetAlbums extends APIRequest{

	Callback callback;
	
	public AudioGetAlbums(int oid){
		super("audio.getAlbums");
		param("owner_id", oid);
		// The page size is fixed at 100 and no offset parameter is sent.
		param("count", 100);
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success((ArrayList<AudioPlaylist>)result);
			}
		}
	}

	@Override
	public Object parse(JSONObject resp){
		// A missing album_id or title in any element throws, and the catch returns null for the
		// whole list without logging.
		try{
			ArrayList<AudioPlaylist> al=new ArrayList<AudioPlaylist>();
			JSONArray arr=APIUtils.unwrapArray(resp, "response").array;
			for(int i=0;i<arr.length();i++){
				JSONObject o=arr.getJSONObject(i);
				AudioPlaylist file=new AudioPlaylist(o.getInt("album_id"), o.getString("title"));
				al.add(file);
			}
			return al;
		}catch(Exception x){
			return null;
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public interface Callback{
		void success(ArrayList<AudioPlaylist> albums);
		void fail(int ecode, String emsg);
	}
}
