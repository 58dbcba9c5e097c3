/*
 * Represents an attached poll by its question plus owner and poll ids. In lists it fills a shared
 * "common" row with an icon, the question and a fixed subtitle, and the row is not clickable. The
 * full view is a PollAttachView that starts loading its data at once. serialize writes a type tag
 * and then the fields. writeToParcel writes the same fields in the order that CREATOR reads them
 * back.
 */
package com.syvitix.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

public class PollAttachment extends Attachment{
	public int oid, pid;
	public String question;
	
	public PollAttachment(String _question, int _oid, int _pid){
		question=_question;
		oid=_oid;
		pid=_pid;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public View getFullView(Context context) {
		PollAttachView view=new PollAttachView(context, oid, pid);
		view.loadData();
		return view;
	}
	
	@Override
	public View getViewForList(Context ctx, View convertView) {
		if(convertView==null)
			convertView=getReusableView(ctx, "common");
		ImageView img=(ImageView)convertView.findViewById(R.id.attach_icon);
		img.setImageResource(R.drawable.ic_attach_poll);
		
		TextView title=(TextView)convertView.findViewById(R.id.attach_title);
		title.setText(question);
		
		TextView subtitle=(TextView)convertView.findViewById(R.id.attach_subtitle);
		subtitle.setText(R.string.attach_poll);
		// This clears any listener left on a recycled row, so the poll row does not react to taps.
		convertView.setOnClickListener(null);
		convertView.setClickable(false);
		
		return convertView;
	}
	
	@Override
	public FlowLayout.LayoutParams getViewLayoutParams() {
		FlowLayout.LayoutParams l=new FlowLayout.LayoutParams();
		// -1 is MATCH_PARENT, so the row spans the full width, and its height is 54 passed through
		// Global.scale.
		l.width=-1;
		l.height=Global.scale(54);
		return l;
	}
	
	@Override
	public void serialize(DataOutputStream o) throws IOException {
		// The tag 4 comes first, then the question as modified UTF-8, then oid and pid. writeUTF
		// throws if the question is null.
		o.writeInt(4);
		o.writeUTF(question);
		o.writeInt(oid);
		o.writeInt(pid);
	}

	public static final Parcelable.Creator<PollAttachment> CREATOR = new Parcelable.Creator<PollAttachment>() {
	    public PollAttachment createFromParcel(Parcel in) {
	    	// Java evaluates arguments left to right, so this reads the question, oid and pid in
	    	// the same order that writeToParcel writes them.
	    	return new PollAttachment(in.readString(), in.readInt(), in.readInt());
	    }

	    public PollAttachment[] newArray(int size) {
	        return new PollAttachment[size];
	    }
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(question);
		dest.writeInt(oid);
		dest.writeInt(pid);
	}
	
	@Override
	 public String toString() {
		// For example, oid -5 and pid 12 give "poll-5_12".
		return "poll"+oid+"_"+pid;
	}
}
