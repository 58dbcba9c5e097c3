package com.syvitix.android;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One photo: ids, caption, counters and its sizes ('s', 'm', 'x', 'y', 'z', 'w' from small to
 * large). albumID Integer.MIN_VALUE marks a photo that can't be liked, commented or tagged; id 0
 * one that has no page of its own. viewBounds/viewClipTop are the on-screen bounds of the
 * thumbnail it was opened from, for the viewer's open and close animations.
 */
public class Photo implements Parcelable {
	public int id, ownerID, albumID, userID, date, nLikes, nComments, nTags;
	public boolean isLiked, canComment, infoLoaded;
	public String descr="", accessKey;
	public ArrayList<PhotoTag> tags=new ArrayList<PhotoTag>();
	public UserProfile user;
	public ArrayList<Image> sizes=new ArrayList<Image>();
	public Rect viewBounds;
	public int viewClipTop;

	public static class Image {
		public char type;
		public String url;
		public int width, height;

		public Image(char type, String url, int width, int height){
			this.type=type;
			this.url=url;
			this.width=width;
			this.height=height;
		}
	}

	public Photo(){
	}

	/**
	 * A photo object of the API, as asked for with photo_sizes=1 (and extended=1 for the counters).
	 */
	public Photo(JSONObject o) throws JSONException{
		id=o.getInt("id");
		ownerID=o.getInt("owner_id");
		albumID=o.optInt("album_id");
		userID=o.optInt("user_id", ownerID);
		descr=o.optString("text", "");
		date=o.optInt("date");
		accessKey=o.optString("access_key", null);
		JSONArray s=o.getJSONArray("sizes");
		for(int i=0;i<s.length();i++){
			JSONObject img=s.getJSONObject(i);
			sizes.add(new Image(img.getString("type").charAt(0), img.has("src") ? img.getString("src") : img.getString("url"), img.optInt("width"), img.optInt("height")));
		}
		if(o.has("likes")){
			nLikes=o.getJSONObject("likes").optInt("count");
			isLiked=o.getJSONObject("likes").optInt("user_likes")==1;
			nComments=o.has("comments") ? o.getJSONObject("comments").optInt("count") : 0;
			nTags=o.has("tags") ? o.getJSONObject("tags").optInt("count") : 0;
			canComment=o.optInt("can_comment", 1)==1;
			infoLoaded=true;
		}
	}

	/**
	 * The photo a post or message carries.
	 */
	public Photo(PhotoAttachment a){
		id=a.pid;
		ownerID=a.oid;
		albumID=a.aid;
		userID=a.uid!=0 ? a.uid : a.oid;
		accessKey=a.accessKey;
		descr=a.descr!=null ? a.descr : "";
		date=a.date;
		sizes.addAll(a.sizes);
	}

	/**
	 * The first size of the given types that the photo has, or null.
	 */
	public Image getImage(char... types){
		for(char t:types){
			for(Image i:sizes){
				if(i.type==t)
					return i;
			}
		}
		return null;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		p.writeIntArray(new int[]{id, ownerID, albumID, userID, date, nLikes, nComments, nTags, viewClipTop, isLiked ? 1 : 0, canComment ? 1 : 0, infoLoaded ? 1 : 0});
		p.writeString(descr);
		p.writeString(accessKey);
		p.writeInt(sizes.size());
		for(Image i:sizes){
			p.writeInt(i.type);
			p.writeString(i.url);
			p.writeInt(i.width);
			p.writeInt(i.height);
		}
		p.writeParcelable(viewBounds, 0);
	}

	public static final Parcelable.Creator<Photo> CREATOR=new Parcelable.Creator<Photo>(){
		public Photo createFromParcel(Parcel p){
			Photo ph=new Photo();
			int[] f=p.createIntArray();
			ph.id=f[0];
			ph.ownerID=f[1];
			ph.albumID=f[2];
			ph.userID=f[3];
			ph.date=f[4];
			ph.nLikes=f[5];
			ph.nComments=f[6];
			ph.nTags=f[7];
			ph.viewClipTop=f[8];
			ph.isLiked=f[9]==1;
			ph.canComment=f[10]==1;
			ph.infoLoaded=f[11]==1;
			ph.descr=p.readString();
			ph.accessKey=p.readString();
			int n=p.readInt();
			for(int i=0;i<n;i++){
				ph.sizes.add(new Image((char)p.readInt(), p.readString(), p.readInt(), p.readInt()));
			}
			ph.viewBounds=p.readParcelable(Rect.class.getClassLoader());
			return ph;
		}

		public Photo[] newArray(int size){
			return new Photo[size];
		}
	};
}
