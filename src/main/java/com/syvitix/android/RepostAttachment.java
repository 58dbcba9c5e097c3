/*
 * Holds one repost-chain entry and draws it as a full-width row, 54 scaled units high, with the
 * repost icon, the name and, when time is positive, a relative date. The full view is the same
 * row. It is written two ways: serialize writes the stream format led by type tag 8, and the
 * Parcel pair must keep the same field order in writeToParcel and CREATOR.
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
 * One more level of a repost chain: whose post was reposted, and when.
 */
public class RepostAttachment extends Attachment {
	public String name, photo;
	public int ownerID, time, postID, type;

	public RepostAttachment(){
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(Context context, View convertView){
		View v=getCommonView(context, convertView, R.drawable.ic_post_repost, name, time>0 ? Global.langDateRelative(time, context.getResources()) : "");
		v.setLayoutParams(getViewLayoutParams());
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
		lp.width=-1;
		lp.height=Global.scale(54);
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		out.writeInt(8);
		out.writeUTF(str(name));
		out.writeUTF(str(photo));
		// The stream reader must take the fields in this order: two strings, then ownerID, time,
		// postID, type.
		out.writeInt(ownerID);
		out.writeInt(time);
		out.writeInt(postID);
		out.writeInt(type);
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeString(name);
		p.writeString(photo);
		// The four ints travel as one array, and createFromParcel reads them back by index in this
		// order.
		p.writeIntArray(new int[]{ownerID, time, postID, type});
	}

	public static final Parcelable.Creator<RepostAttachment> CREATOR=new Parcelable.Creator<RepostAttachment>(){
		public RepostAttachment createFromParcel(Parcel in){
			RepostAttachment r=new RepostAttachment();
			r.name=in.readString();
			r.photo=in.readString();
			int[] i=in.createIntArray();
			r.ownerID=i[0];
			r.time=i[1];
			r.postID=i[2];
			r.type=i[3];
			return r;
		}

		public RepostAttachment[] newArray(int size){
			return new RepostAttachment[size];
		}
	};
}
