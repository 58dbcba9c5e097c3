/*
 * Shows the signer's name in a reusable view tagged "signature", full width and wrapped height,
 * and opens ProfileFragment with the stored uid on tap. It is stored as type tag 9 followed by uid
 * and name. It parcels the same two fields in the order the constructor in CREATOR takes them.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The signer of a community post: a link to the author's profile under the post.
 */
public class SignatureLinkAttachment extends Attachment {
	public int uid;
	public String name;

	public SignatureLinkAttachment(int uid, String name){
		this.uid=uid;
		this.name=name;
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(final Context context, View convertView){
		// A recycled view is reused only when its tag is "signature"; any other view is replaced
		// by a fresh one, so the title lookup below finds this layout's text view.
		View v=convertView!=null && "signature".equals(convertView.getTag()) ? convertView : getReusableView(context, "signature");
		((TextView)v.findViewById(R.id.attach_title)).setText(name);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				Bundle args=new Bundle();
				args.putInt("id", uid);
				// The context is cast to Activity, so the view must be built with an Activity
				// context or the tap throws ClassCastException.
				Navigate.to("ProfileFragment", args, (Activity)context);
			}
		});
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
		lp.width=-1;
		lp.height=-2;
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		out.writeInt(9);
		// A reader must take uid before name, as written here.
		out.writeInt(uid);
		out.writeUTF(str(name));
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeInt(uid);
		p.writeString(name);
	}

	public static final Parcelable.Creator<SignatureLinkAttachment> CREATOR=new Parcelable.Creator<SignatureLinkAttachment>(){
		public SignatureLinkAttachment createFromParcel(Parcel in){
			return new SignatureLinkAttachment(in.readInt(), in.readString());
		}

		public SignatureLinkAttachment[] newArray(int size){
			return new SignatureLinkAttachment[size];
		}
	};
}
