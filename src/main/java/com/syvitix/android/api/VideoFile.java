/*
 * Holds one video, filled either from an API JSON object or from a Parcel, and written out to a
 * Parcel or a DataOutputStream. The JSON constructor reads whatever keys it finds and leaves
 * defaults for the rest. ownerName and ownerPhoto are never set there, so the caller must fill
 * them. A new field has to be added at the same position in the Parcel constructor, writeToParcel
 * and writeToStream.
 */
package com.syvitix.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.android.Log;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A video from the API. Qualities the server does not offer stay null.
 * writeToParcel, the Parcel constructor and writeToStream keep the same field order.
 */
public class VideoFile implements Parcelable {
	public int oid, vid, date, duration, likes;
	public boolean liked, repeat;
	public String title, descr, ownerName, ownerPhoto, accessKey;
	public String url240, url360, url480, url720, urlExternal, urlEmbed, urlBigThumb;

	public VideoFile(){
	}

	public VideoFile(JSONObject o){
		try{
			// id is used when present, else vid, else 0.
			vid=o.optInt("id", o.optInt("vid"));
			// owner_id is the one required key. Without it the exception skips every field read
			// after it, so only vid is set.
			oid=o.getInt("owner_id");
			title=o.optString("title", "");
			descr=o.optString("description", "");
			duration=o.optInt("duration");
			date=o.optInt("date");
			// The 320 thumbnail is preferred, then 130, then null.
			urlBigThumb=o.optString("photo_320", o.optString("photo_130", null));
			accessKey=o.optString("access_key", null);
			repeat=o.optInt("repeat")==1;
			urlEmbed=o.optString("player", null);
			// likes is an object holding count and user_likes; liked is true only when user_likes
			// is 1.
			JSONObject l=o.optJSONObject("likes");
			if(l!=null){
				likes=l.optInt("count");
				liked=l.optInt("user_likes")==1;
			}
			JSONObject f=o.optJSONObject("files");
			if(f!=null){
				url240=f.optString("mp4_240", null);
				url360=f.optString("mp4_360", null);
				url480=f.optString("mp4_480", null);
				url720=f.optString("mp4_720", null);
				urlExternal=f.optString("external", null);
			}
		}catch(Exception x){
			Log.w("vk", "Error parsing video", x);
		}
	}

	public VideoFile(Parcel p){
		oid=p.readInt();
		vid=p.readInt();
		date=p.readInt();
		duration=p.readInt();
		likes=p.readInt();
		// Booleans travel as the ints 1 and 0, because writeToParcel writes them that way.
		liked=p.readInt()==1;
		repeat=p.readInt()==1;
		title=p.readString();
		descr=p.readString();
		ownerName=p.readString();
		ownerPhoto=p.readString();
		accessKey=p.readString();
		url240=p.readString();
		url360=p.readString();
		url480=p.readString();
		url720=p.readString();
		urlExternal=p.readString();
		urlEmbed=p.readString();
		urlBigThumb=p.readString();
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(oid);
		dest.writeInt(vid);
		dest.writeInt(date);
		dest.writeInt(duration);
		dest.writeInt(likes);
		dest.writeInt(liked ? 1 : 0);
		dest.writeInt(repeat ? 1 : 0);
		dest.writeString(title);
		dest.writeString(descr);
		dest.writeString(ownerName);
		dest.writeString(ownerPhoto);
		dest.writeString(accessKey);
		dest.writeString(url240);
		dest.writeString(url360);
		dest.writeString(url480);
		dest.writeString(url720);
		dest.writeString(urlExternal);
		dest.writeString(urlEmbed);
		dest.writeString(urlBigThumb);
	}

	/**
	 * The same fields as writeToParcel; writeUTF rejects null, so a null string is written as "".
	 */
	public void writeToStream(DataOutputStream out) throws IOException{
		out.writeInt(oid);
		out.writeInt(vid);
		out.writeInt(date);
		out.writeInt(duration);
		out.writeInt(likes);
		// Unlike the Parcel form, the booleans here are single bytes, so the stream and Parcel
		// formats cannot be read with each other's code.
		out.writeBoolean(liked);
		out.writeBoolean(repeat);
		for(String s:new String[]{title, descr, ownerName, ownerPhoto, accessKey, url240, url360, url480, url720, urlExternal, urlEmbed, urlBigThumb})
			out.writeUTF(s==null ? "" : s);
	}

	/**
	 * Lets Android rebuild a VideoFile from a Parcel through the Parcel constructor, and size
	 * arrays of them.
	 */
	public static final Creator<VideoFile> CREATOR=new Creator<VideoFile>(){
		@Override
		public VideoFile createFromParcel(Parcel source){
			return new VideoFile(source);
		}

		@Override
		public VideoFile[] newArray(int size){
			return new VideoFile[size];
		}
	};
}
