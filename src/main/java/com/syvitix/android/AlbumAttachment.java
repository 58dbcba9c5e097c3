/*
 * A photo album shown as an attachment: it takes a cover photo's fields and adds the album id,
 * title and photo count. Its list row comes from the "album" pool with a grey placeholder until
 * setImage puts the cover bitmap in. serialize and writeToParcel add the album fields after the
 * photo's own, in the order that Attachment.deserialize and CREATOR read them back.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A photo album: its cover photo with the title and photo count over it.
 */
public class AlbumAttachment extends PhotoAttachment {
	public int albumID, numPhotos;
	public String title;

	/**
	 * Copies the cover photo's fields, owner included, so callers that know the album's owner set
	 * oid after construction; aid becomes the album id.
	 */
	public AlbumAttachment(PhotoAttachment thumb, int albumID, String title, int numPhotos){
		pid=thumb.pid;
		oid=thumb.oid;
		aid=albumID;
		uid=thumb.uid;
		date=thumb.date;
		accessKey=thumb.accessKey;
		descr=thumb.descr;
		sizes.addAll(thumb.sizes);
		this.albumID=albumID;
		this.title=title;
		this.numPhotos=numPhotos;
	}

	@Override
	public View getViewForList(Context context, View convertView){
		// A convertView is reused only when it is tagged "album", so a row of another type never
		// reaches these child lookups.
		View v=convertView!=null && "album".equals(convertView.getTag()) ? convertView : getReusableView(context, "album");
		((ImageView)v.findViewById(R.id.attach_album_image)).setImageDrawable(new ColorDrawable(0xfff2f2f2));
		((TextView)v.findViewById(R.id.attach_title)).setText(title);
		((TextView)v.findViewById(R.id.attach_subtitle)).setText(String.valueOf(numPhotos));
		v.setLayoutParams(getViewLayoutParams());
		return v;
	}

	@Override
	public void setImage(View view, Bitmap bmp, boolean fromCache){
		PhotoAttachment.FixedSizeImageView img=(PhotoAttachment.FixedSizeImageView)view.findViewById(R.id.attach_album_image);
		// A bitmap that comes from the cache is shown at once, without the image view's animation.
		if(fromCache)
			img.dontAnimate();
		img.setImageBitmap(bmp);
	}

	@Override
	public void clearImage(View view){
		((ImageView)view.findViewById(R.id.attach_album_image)).setImageDrawable(new ColorDrawable(0xfff2f2f2));
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		// Tag 10, then the photo body, then the album fields; oid goes last because deserialize
		// sets it only after the object is built.
		out.writeInt(10);
		writeBody(out);
		out.writeInt(albumID);
		out.writeUTF(str(title));
		out.writeInt(numPhotos);
		out.writeInt(oid);
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		super.writeToParcel(p, flags);
		p.writeInt(albumID);
		p.writeString(title);
		p.writeInt(numPhotos);
	}

	public static final Parcelable.Creator<AlbumAttachment> CREATOR=new Parcelable.Creator<AlbumAttachment>(){
		public AlbumAttachment createFromParcel(Parcel in){
			PhotoAttachment thumb=new PhotoAttachment();
			thumb.readFromParcel(in);
			// Java evaluates arguments left to right, so the three reads take albumID, title and
			// numPhotos in the order writeToParcel wrote them.
			return new AlbumAttachment(thumb, in.readInt(), in.readString(), in.readInt());
		}

		public AlbumAttachment[] newArray(int size){
			return new AlbumAttachment[size];
		}
	};

	@Override
	public String toString(){
		return "album"+oid+"_"+albumID;
	}
}
