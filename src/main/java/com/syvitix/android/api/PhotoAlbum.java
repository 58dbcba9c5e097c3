/*
 * Holds one photo album, built either from a JSON album object or from a Parcel, and written back
 * to a Parcel so it can pass between Android components. The JSON constructor fills the fields and
 * reduces the privacy_view object to one of the PRIVACY constants. The Parcel constructor reads
 * back what writeToParcel wrote, field by field, in the same order.
 */
package com.syvitix.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.android.Log;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;

import org.json.JSONObject;

public class PhotoAlbum implements Parcelable {
	public int id, oid, updated, created, numPhotos, privacy;
	public String title, descr, thumbURL;
	public boolean canUpload;
	public static final int PRIVACY_ALL=0, PRIVACY_FRIENDS=1, PRIVACY_XFRIENDS=2, PRIVACY_ME=3, PRIVACY_EXTENDED=4, PRIVACY_UNKNOWN=-1;
	public PhotoAlbum(){
	}
	/**
	 * If a required key (title, id, owner_id, size, or the privacy type) is missing, the exception
	 * is caught and logged, and every field after that point keeps its default; canUpload is never
	 * set here, so it stays false.
	 */
	public PhotoAlbum(JSONObject o){
		try{
			created=o.optInt("created");
			updated=o.optInt("updated");
			title=o.getString("title");
			// An empty title is replaced by the unnamed-album string resource.
			if(title.length()==0)
				title=VKApplication.context.getResources().getString(R.string.album_unnamed);
			descr=o.optString("description", "");
			id=o.getInt("id");
			oid=o.getInt("owner_id");
			numPhotos=o.getInt("size");
			JSONObject pvo=o.optJSONObject("privacy_view");
			if(pvo!=null){
				// Any per-list or per-user rule makes the setting EXTENDED whatever its type.
				// Otherwise the type string maps to a constant, so "friends_of_friends" becomes
				// PRIVACY_XFRIENDS and an unrecognized type becomes PRIVACY_UNKNOWN. Without
				// privacy_view, privacy keeps 0, which equals PRIVACY_ALL.
				if(pvo.has("lists") || pvo.has("except_lists") || pvo.has("users") || pvo.has("except_users"))
					privacy=PRIVACY_EXTENDED;
				else {
					String ts=pvo.getString("type");
					if("all".equals(ts))
						privacy=PRIVACY_ALL;
					else if("nobody".equals(ts))
						privacy=PRIVACY_ME;
					else if("friends".equals(ts))
						privacy=PRIVACY_FRIENDS;
					else if("friends_of_friends".equals(ts))
						privacy=PRIVACY_XFRIENDS;
					else
						privacy=PRIVACY_UNKNOWN;
				}
			}
			thumbURL=o.optString("thumb_src");
		}catch(Exception x){
			Log.w("vk", "Error parsing photo album", x);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(oid);
		dest.writeInt(updated);
		dest.writeInt(created);
		dest.writeInt(numPhotos);
		dest.writeString(title);
		dest.writeString(descr);
		dest.writeInt(privacy);
		dest.writeString(thumbURL);
		// The boolean is written as an int, 1 for true, and read back by comparing it with 1.
		dest.writeInt(canUpload ? 1 : 0);
	}
	
	/**
	 * Must read the same types in the same order as writeToParcel, or every later field shifts.
	 */
	public PhotoAlbum(Parcel p){
		id=p.readInt();
		oid=p.readInt();
		updated=p.readInt();
		created=p.readInt();
		numPhotos=p.readInt();
		title=p.readString();
		descr=p.readString();
		privacy=p.readInt();
		thumbURL=p.readString();
		canUpload=p.readInt()==1;
	}
	
	public static final Parcelable.Creator<PhotoAlbum> CREATOR = new Parcelable.Creator<PhotoAlbum>() {
        public PhotoAlbum createFromParcel(Parcel in) {
            return new PhotoAlbum(in);
        }
 
        public PhotoAlbum[] newArray(int size) {
            return new PhotoAlbum[size];
        }
    };
}
