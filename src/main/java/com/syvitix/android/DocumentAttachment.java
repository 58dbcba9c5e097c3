/*
 * Holds one document's fields, builds its view for an attachment list, and saves or restores it
 * through a DataOutputStream or a Parcel. getImageURL chooses the layout. A non-empty thumb gets a
 * pooled 130x100 dp thumbnail view, cleared to light grey until setImage delivers the bitmap.
 * Anything else gets a full-width 54 dp row showing the size and the upper-cased extension. A tap
 * opens url with ACTION_VIEW.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A document. One with a thumbnail shows it (pooled "doc_thumb"), the rest a "common" row.
 * Tapping opens url.
 */
public class DocumentAttachment extends Attachment implements ImageAttachment {
	public int did, oid, size;
	public String title, thumb, url, ext;

	public DocumentAttachment(String title, String thumb, int size, String url, int oid, int did, String ext){
		this.title=title;
		this.thumb=thumb;
		this.size=size;
		this.url=url;
		this.oid=oid;
		this.did=did;
		this.ext=ext;
	}

	@Override
	public String getImageURL(){
		// An empty thumb counts as no thumb, so callers see null for both null and empty, and the
		// common row is chosen.
		return thumb!=null && thumb.length()>0 ? thumb : null;
	}

	@Override
	public void setImage(View view, Bitmap bmp, boolean fromCache){
		if(view instanceof ImageView)
			((ImageView)view).setImageBitmap(bmp);
	}

	@Override
	public void clearImage(View view){
		if(view instanceof ImageView)
			((ImageView)view).setImageDrawable(new ColorDrawable(0xfff2f2f2));
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(final Context context, View convertView){
		View v;
		if(getImageURL()!=null){
			v=getReusableView(context, "doc_thumb");
			clearImage(v);
		}else{
			// For example, ext "pdf" appends ", PDF" to the formatted size, while a null or empty
			// ext appends nothing.
			v=getCommonView(context, convertView, R.drawable.ic_attach_doc, title, Global.langFileSize(size, context.getResources())+(ext!=null && ext.length()>0 ? ", "+ext.toUpperCase() : ""));
		}
		v.setLayoutParams(getViewLayoutParams());
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Without a url the tap does nothing. An exception from startActivity, such as
				// having no app for the Uri, is logged rather than thrown.
				if(url==null || url.length()==0)
					return;
				try{
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		});
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams(Global.scale(2), Global.scale(2));
		if(getImageURL()!=null){
			lp.width=Global.scale(130);
			lp.height=Global.scale(100);
		}else{
			lp.width=-1;
			lp.height=Global.scale(54);
		}
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		// The leading 5 is a type tag. read starts at title, so whatever calls it must already
		// have consumed the tag. The field order here must match the constructor's argument order,
		// which read follows.
		out.writeInt(5);
		out.writeUTF(str(title));
		out.writeUTF(str(thumb));
		out.writeInt(size);
		out.writeUTF(str(url));
		out.writeInt(oid);
		out.writeInt(did);
		out.writeUTF(str(ext));
	}

	static DocumentAttachment read(DataInputStream in) throws IOException{
		return new DocumentAttachment(in.readUTF(), in.readUTF(), in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readUTF());
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		// Written in constructor argument order, which createFromParcel reads back by position, so
		// changing one requires changing the other.
		p.writeString(title);
		p.writeString(thumb);
		p.writeInt(size);
		p.writeString(url);
		p.writeInt(oid);
		p.writeInt(did);
		p.writeString(ext);
	}

	public static final Parcelable.Creator<DocumentAttachment> CREATOR=new Parcelable.Creator<DocumentAttachment>(){
		public DocumentAttachment createFromParcel(Parcel in){
			return new DocumentAttachment(in.readString(), in.readString(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readString());
		}

		public DocumentAttachment[] newArray(int size){
			return new DocumentAttachment[size];
		}
	};

	@Override
	public String toString(){
		// Owner id and document id joined by an underscore; for example, oid 5 and did 12 give
		// "doc5_12".
		return "doc"+oid+"_"+did;
	}
}
