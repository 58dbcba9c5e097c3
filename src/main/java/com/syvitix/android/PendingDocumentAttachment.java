package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A document chosen for upload and not sent yet: url is the local file, did its id in the
 * chooser.
 */
public class PendingDocumentAttachment extends DocumentAttachment {

	public PendingDocumentAttachment(String title, String thumb, int size, String url, int oid, int did, String ext){
		super(title, thumb, size, url, oid, did, ext);
	}

	public static final Parcelable.Creator<PendingDocumentAttachment> CREATOR=new Parcelable.Creator<PendingDocumentAttachment>(){
		public PendingDocumentAttachment createFromParcel(Parcel in){
			return new PendingDocumentAttachment(in.readString(), in.readString(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readString());
		}

		public PendingDocumentAttachment[] newArray(int size){
			return new PendingDocumentAttachment[size];
		}
	};
}
