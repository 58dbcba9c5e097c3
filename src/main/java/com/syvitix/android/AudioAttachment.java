/*
 * An audio track attachment. Its row is an AudioAttachView that gets the playlist and position;
 * when the post gave none, a one-track playlist is built on first display and kept. serialize and
 * the Parcel methods write the same five fields in constructor order.
 */
package com.syvitix.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An audio track. playlist and playlistPos are the post's tracks and this one's place in them.
 */
public class AudioAttachment extends Attachment {
	public int aid, oid, duration;
	public String artist, title;
	/**
	 * transient and absent from serialize and writeToParcel, so a rebuilt attachment starts
	 * without them and gets a one-track playlist.
	 */
	public transient AudioFile[] playlist;
	public transient int playlistPos;

	public AudioAttachment(int aid, int oid, String artist, String title, int duration){
		this.aid=aid;
		this.oid=oid;
		this.artist=artist;
		this.title=title;
		this.duration=duration;
	}

	public AudioAttachment(AudioFile f){
		this(f.aid, f.oid, f.artist, f.title, f.duration);
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(Context context, View convertView){
		// An instanceof test picks the convertView rather than its tag, so any AudioAttachView
		// passed in is reused.
		AudioAttachView v=(AudioAttachView)(convertView instanceof AudioAttachView ? convertView : getReusableView(context, "audio"));
		if(playlist==null){
			playlist=new AudioFile[]{new AudioFile(this)};
			playlistPos=0;
		}
		v.playlist=playlist;
		v.playlistPos=playlistPos;
		v.setLayoutParams(getViewLayoutParams());
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
		lp.width=-1;
		lp.height=Global.scale(44);
		lp.breakAfter=true;
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		// Tag 3 followed by the fields in the order deserialize passes them to the constructor.
		out.writeInt(3);
		out.writeInt(aid);
		out.writeInt(oid);
		out.writeUTF(str(artist));
		out.writeUTF(str(title));
		out.writeInt(duration);
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(aid);
		p.writeInt(oid);
		p.writeString(artist);
		p.writeString(title);
		p.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioAttachment> CREATOR=new Parcelable.Creator<AudioAttachment>(){
		public AudioAttachment createFromParcel(Parcel in){
			return new AudioAttachment(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readInt());
		}

		public AudioAttachment[] newArray(int size){
			return new AudioAttachment[size];
		}
	};

	@Override
	public String toString(){
		return "audio"+oid+"_"+aid;
	}
}
