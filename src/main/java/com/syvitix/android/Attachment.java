/*
 * Attachment parsing, binary reading, ordering and a shared pool of list views for every
 * attachment kind. parse turns one API object into a subclass, and deserialize rebuilds one from
 * the tag each subclass's serialize writes first. Views pass through getReusableView and
 * reuseView, which share the pool under its own lock, so pooled views may be returned from any
 * thread.
 */
package com.syvitix.android;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.api.VideoFile;
import com.syvitix.android.ui.FlowLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Something attached to a post or a message. Pooled list views are tagged with their pool type
 * ("photo", "common", "audio", "video", "signature", "album", "doc_thumb").
 * Stream tags: 1 photo, 2 video, 3 audio, 4 poll, 5 document, 6 geo, 7 wall post, 8 repost,
 * 9 signature, 10 album, 16 sticker.
 */
public abstract class Attachment implements Parcelable {

	/**
	 * Keyed by pool type; each list holds views that are free to be handed out.
	 */
	private static HashMap<String, ArrayList<View>> pool=new HashMap<String, ArrayList<View>>();

	public Attachment(){
	}

	public abstract View getFullView(Context context);

	public abstract View getViewForList(Context context, View convertView);

	public abstract FlowLayout.LayoutParams getViewLayoutParams();

	public abstract void serialize(DataOutputStream out) throws IOException;

	/**
	 * A view of the given type from the pool, or a new one. Only views made for the same context
	 * are handed out again.
	 */
	public static View getReusableView(Context context, String type){
		synchronized(pool){
			ArrayList<View> l=pool.get(type);
			if(l!=null){
				// Scans from the end, so the most recently returned view for this context is
				// handed out first.
				for(int i=l.size()-1;i>=0;i--){
					View v=l.get(i);
					if(v.getContext()==context){
						l.remove(i);
						// A pooled view may still sit in its old parent, and a view with a parent
						// can't be added to another, so it is detached first.
						if(v.getParent()!=null)
							((ViewGroup)v.getParent()).removeView(v);
						return v;
					}
				}
			}
		}
		View v;
		LayoutInflater inflater=LayoutInflater.from(context);
		if("photo".equals(type)){
			v=new PhotoAttachment.FixedSizeImageView(context);
		}else if("audio".equals(type)){
			v=new AudioAttachView(context);
		}else if("video".equals(type)){
			v=inflater.inflate(R.layout.attach_video_big, null);
		}else if("album".equals(type)){
			v=inflater.inflate(R.layout.attach_album, null);
		}else if("signature".equals(type)){
			v=inflater.inflate(R.layout.attach_signature, null);
		}else if("doc_thumb".equals(type)){
			v=new PhotoAttachment.FixedSizeImageView(context);
		}else{
			v=inflater.inflate(R.layout.attach_common, null);
		}
		// The tag lets getViewForList accept a convertView only when it is of the same type.
		v.setTag(type);
		return v;
	}

	public static void reuseView(View v, String type){
		synchronized(pool){
			ArrayList<View> l=pool.get(type);
			if(l==null)
				pool.put(type, l=new ArrayList<View>());
			// contains keeps a view from being pooled twice, which would hand it to two owners at
			// once.
			if(!l.contains(v))
				l.add(v);
		}
	}

	/**
	 * One attachment object of the API: {"type":T, T:{...}}. Types the app doesn't show give null.
	 */
	public static Attachment parse(JSONObject att, int ctx){
		try{
			String type=att.getString("type");
			JSONObject o=att.optJSONObject(type);
			// An object without a body under its own type key is skipped rather than treated as an
			// error.
			if(o==null)
				return null;
			if("photo".equals(type) || "posted_photo".equals(type))
				return parsePhoto(o);
			if("video".equals(type))
				return new VideoAttachment(new VideoFile(o));
			if("audio".equals(type)){
				return new AudioAttachment(new AudioFile(o));
			}
			if("doc".equals(type))
				return new DocumentAttachment(o.optString("title"), o.optString("photo_130", o.optString("thumb", null)), o.optInt("size"), o.optString("url", null), o.optInt("owner_id"), o.optInt("id", o.optInt("did")), o.optString("ext"));
			if("poll".equals(type))
				return new PollAttachment(o.optString("question"), o.optInt("owner_id"), o.optInt("id"));
			if("sticker".equals(type)){
				ArrayList<String> images=new ArrayList<String>();
				// Only the sizes present are kept, smallest first, so the array may be shorter
				// than five or empty.
				for(String k:new String[]{"photo_64", "photo_128", "photo_256", "photo_352", "photo_512"}){
					if(o.has(k))
						images.add(o.getString(k));
				}
				return new StickerAttachment(o.optInt("id"), images.toArray(new String[images.size()]), o.optInt("width", 256), o.optInt("height", 256));
			}
			if("geo".equals(type)){
				// coordinates is "lat lon" separated by a space; "59.9 30.3" gives latitude 59.9
				// and longitude 30.3, and a missing value gives 0 and 0.
				String[] c=o.optString("coordinates", "0 0").split(" ");
				JSONObject place=o.optJSONObject("place");
				return new GeoAttachment(Double.parseDouble(c[0]), Double.parseDouble(c[1]), place!=null ? place.optInt("id") : 0, place!=null ? place.optString("title") : null);
			}
			if("wall".equals(type)){
				// The post's wall is to_id when present, else owner_id.
				return new PostAttachment(o.optInt("to_id", o.optInt("owner_id")), o.optInt("id"), Global.replaceHTML(o.optString("text", "")));
			}
			if("album".equals(type)){
				PhotoAttachment thumb=o.has("thumb") ? parsePhoto(o.getJSONObject("thumb")) : null;
				AlbumAttachment a=new AlbumAttachment(thumb!=null ? thumb : new PhotoAttachment(), o.optInt("id"), o.optString("title"), o.optInt("size"));
				// The constructor took the owner from the thumb, which is absent for an album
				// without one, so the album's own owner_id replaces it.
				a.oid=o.optInt("owner_id");
				return a;
			}
		}catch(Exception x){
			// Any malformed field, including a bad coordinate number, ends here and the attachment
			// is dropped as null.
			Log.w("vk", x);
		}
		return null;
	}

	static PhotoAttachment parsePhoto(JSONObject o){
		try{
			return new PhotoAttachment(new Photo(o));
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}

	/**
	 * Stable: thumbs first, then audio, then everything else, each group in its own order.
	 */
	public static void sort(ArrayList<Attachment> atts){
		Collections.sort(atts, new Comparator<Attachment>(){
			@Override
			public int compare(Attachment a, Attachment b){
				return rank(a)-rank(b);
			}
		});
	}

	private static int rank(Attachment a){
		if(a instanceof ThumbAttachment)
			return 0;
		if(a instanceof AudioAttachment)
			return 1;
		return 2;
	}

	/**
	 * Reads one attachment written by serialize.
	 */
	public static Attachment deserialize(DataInputStream in) throws IOException{
		int tag=in.readInt();
		switch(tag){
			case 1:
				return PhotoAttachment.read(in);
			case 2:{
				// A leading 0 marks the short video form of title, image, three ints and a string;
				// any other value means the full record follows.
				if(in.readInt()==0){
					String title=in.readUTF(), image=in.readUTF();
					return new VideoAttachment(title, image, in.readInt(), in.readInt(), in.readInt(), in.readUTF());
				}
				VideoFile f=new VideoFile();
				f.oid=in.readInt();
				f.vid=in.readInt();
				f.date=in.readInt();
				f.duration=in.readInt();
				f.likes=in.readInt();
				f.liked=in.readBoolean();
				f.repeat=in.readBoolean();
				String[] s=new String[12];
				for(int i=0;i<s.length;i++){
					s[i]=in.readUTF();
					// An empty string stands for null, since writeUTF can't store null.
					if(s[i].length()==0)
						s[i]=null;
				}
				f.title=s[0];
				f.descr=s[1];
				f.ownerName=s[2];
				f.ownerPhoto=s[3];
				f.accessKey=s[4];
				f.url240=s[5];
				f.url360=s[6];
				f.url480=s[7];
				f.url720=s[8];
				f.urlExternal=s[9];
				f.urlEmbed=s[10];
				f.urlBigThumb=s[11];
				return new VideoAttachment(f);
			}
			case 3:
				return new AudioAttachment(in.readInt(), in.readInt(), in.readUTF(), in.readUTF(), in.readInt());
			case 4:
				return new PollAttachment(in.readUTF(), in.readInt(), in.readInt());
			case 5:
				return DocumentAttachment.read(in);
			case 6:{
				double lat=in.readDouble(), lon=in.readDouble();
				int id=in.readInt();
				String title=in.readUTF();
				return new GeoAttachment(lat, lon, id, title.length()==0 ? null : title);
			}
			case 7:
				return new PostAttachment(in.readInt(), in.readInt(), in.readUTF());
			case 8:{
				RepostAttachment r=new RepostAttachment();
				r.name=in.readUTF();
				r.photo=in.readUTF();
				r.ownerID=in.readInt();
				r.time=in.readInt();
				r.postID=in.readInt();
				r.type=in.readInt();
				return r;
			}
			case 9:
				return new SignatureLinkAttachment(in.readInt(), in.readUTF());
			case 10:{
				PhotoAttachment thumb=PhotoAttachment.read(in);
				AlbumAttachment a=new AlbumAttachment(thumb, in.readInt(), in.readUTF(), in.readInt());
				a.oid=in.readInt();
				return a;
			}
			case 16:{
				int id=in.readInt();
				// The count of image URLs comes before the URLs, then width and height.
				String[] images=new String[in.readInt()];
				for(int i=0;i<images.length;i++)
					images[i]=in.readUTF();
				return new StickerAttachment(id, images, in.readInt(), in.readInt());
			}
		}
		// The tag has been read, so the stream is not positioned at any attachment boundary after
		// this.
		throw new IOException("Unknown attachment tag "+tag);
	}

	/**
	 * The pooled "common" row: an icon, a title and a subtitle.
	 */
	protected static View getCommonView(Context context, View convertView, int icon, CharSequence title, CharSequence subtitle){
		View v=convertView!=null && "common".equals(convertView.getTag()) ? convertView : getReusableView(context, "common");
		((ImageView)v.findViewById(R.id.attach_icon)).setImageResource(icon);
		((TextView)v.findViewById(R.id.attach_title)).setText(title);
		((TextView)v.findViewById(R.id.attach_subtitle)).setText(subtitle);
		// A recycled row may carry the previous owner's listener; setOnClickListener makes a view
		// clickable even with null, so clickable is cleared after it.
		v.setOnClickListener(null);
		v.setClickable(false);
		return v;
	}

	/**
	 * DataOutputStream.writeUTF throws on null, so strings pass through here before being written.
	 */
	static String str(String s){
		return s==null ? "" : s;
	}
}
