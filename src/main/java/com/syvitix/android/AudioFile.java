/*
 * A playable track, built from API JSON, from an AudioAttachment or from a Parcel. Identity is the
 * pair of owner and audio ids, which equals and hashCode use and the attachment view relies on to
 * find the current track. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, booleans as 1 or 0.
 */
package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioFile implements Parcelable {
	public int aid, oid, duration, lyricsID, playlistID, oldAid, oldOid;
	public String artist, title, url;
	public boolean fromAttachment, retried;

	public AudioFile(){}

	public AudioFile(JSONObject o) throws JSONException{
		aid=o.optInt("id", o.optInt("aid"));
		// owner_id, artist and title are required; getInt and getString throw JSONException when
		// they are missing.
		oid=o.getInt("owner_id");
		artist=o.getString("artist");
		title=o.getString("title");
		duration=o.optInt("duration");
		url=o.optString("url", null);
		// An empty URL is turned into null, so callers test a single value for no URL.
		if(url!=null && url.length()==0)
			url=null;
		lyricsID=o.optInt("lyrics_id");
		playlistID=o.optInt("album_id");
	}

	public AudioFile(AudioAttachment a){
		this(a.aid, a.oid, a.artist, a.title, a.duration, null);
		// Built without a URL; fromAttachment marks files that came from a post's attachment.
		fromAttachment=true;
	}

	public AudioFile(int aid, int oid, String artist, String title, int duration, String url){
		this.aid=aid;
		this.oid=oid;
		this.artist=artist;
		this.title=title;
		this.duration=duration;
		this.url=url;
	}

	public AudioFile(Parcel p){
		aid=p.readInt();
		oid=p.readInt();
		duration=p.readInt();
		lyricsID=p.readInt();
		playlistID=p.readInt();
		oldAid=p.readInt();
		oldOid=p.readInt();
		artist=p.readString();
		title=p.readString();
		url=p.readString();
		fromAttachment=p.readInt()==1;
		retried=p.readInt()==1;
	}

	/**
	 * True when cur is the own copy just added from this file: its old ids are this file's ids.
	 */
	public boolean equalsAdded(AudioFile cur){
		// oldAid 0 means cur holds no earlier ids, so it never matches.
		return cur!=null && cur.oldAid!=0 && cur.oldOid==oid && cur.oldAid==aid;
	}

	@Override
	public boolean equals(Object o){
		if(!(o instanceof AudioFile))
			return false;
		AudioFile f=(AudioFile)o;
		return f.oid==oid && f.aid==aid;
	}

	@Override
	public int hashCode(){
		// Same fields as equals: oid 5 and aid 7 give 5*31+7=162; int overflow only wraps and
		// stays consistent with equals.
		return oid*31+aid;
	}

	@Override
	public String toString(){
		return "AudioFile{"+oid+"_"+aid+" "+artist+" - "+title+", url="+url+"}";
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(aid);
		p.writeInt(oid);
		p.writeInt(duration);
		p.writeInt(lyricsID);
		p.writeInt(playlistID);
		p.writeInt(oldAid);
		p.writeInt(oldOid);
		p.writeString(artist);
		p.writeString(title);
		p.writeString(url);
		p.writeInt(fromAttachment?1:0);
		p.writeInt(retried?1:0);
	}

	public static final Parcelable.Creator<AudioFile> CREATOR=new Parcelable.Creator<AudioFile>(){
		public AudioFile createFromParcel(Parcel in){
			return new AudioFile(in);
		}

		public AudioFile[] newArray(int size){
			return new AudioFile[size];
		}
	};
}
