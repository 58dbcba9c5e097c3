/*
 * Shows a wall post attached to a message as a full-width row with an icon, a label and the post
 * text; tapping it starts an ACTION_VIEW intent for that post. It also writes itself to a stream
 * and to a Parcel.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A wall post attached to a message. Tapping it opens the post through the app's own link.
 */
public class PostAttachment extends Attachment {
	public int oid, pid;
	public String text;

	public PostAttachment(int oid, int pid, String text){
		this.oid=oid;
		this.pid=pid;
		this.text=text;
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(final Context context, View convertView){
		View v=getCommonView(context, convertView, R.drawable.ic_attach_post, context.getString(R.string.attach_wall_post), text);
		v.setLayoutParams(getViewLayoutParams());
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The intent is built from this attachment's oid and pid at tap time.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/wall"+oid+"_"+pid)));
			}
		});
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
		// -1 is MATCH_PARENT, so the row spans the flow's width.
		lp.width=-1;
		lp.height=Global.scale(54);
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		// Type tag ahead of the fields.
		out.writeInt(7);
		out.writeInt(oid);
		out.writeInt(pid);
		out.writeUTF(str(text));
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(oid);
		p.writeInt(pid);
		p.writeString(text);
	}

	public static final Parcelable.Creator<PostAttachment> CREATOR=new Parcelable.Creator<PostAttachment>(){
		public PostAttachment createFromParcel(Parcel in){
			// Java evaluates arguments left to right, so the reads follow the write order oid,
			// pid, text.
			return new PostAttachment(in.readInt(), in.readInt(), in.readString());
		}

		public PostAttachment[] newArray(int size){
			return new PostAttachment[size];
		}
	};

	@Override
	public String toString(){
		// E.g. oid -3 and pid 10 give wall-3_10.
		return "wall"+oid+"_"+pid;
	}
}
