/*
 * Carries one feed item and converts it between four forms: API JSON (parse, parseList,
 * parseProfiles), a binary stream, SQLite rows and Parcels. The stream writes a fixed order of
 * ints, then strings each preceded by a presence flag, then counted attachment lists. That stream
 * also serves Java serialization and is stored as the SQLite blob, where a few columns sit beside
 * it and override it on read. Every read rebuilds the displayable texts, which are never stored.
 * Identity is type, owner and post id, so copies of one post from different sources are equal.
 */
package com.syvitix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.syvitix.android.api.VideoFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One feed item: a wall post, a photo, a video, a board topic or a batch of new photos.
 * Types: 0 post, 1 photo, 2 video, 4 topic, 5 comment, 6/7/9 photo batches (postID holds the
 * photo count), 8 no info line, -1 audio. Flags: 2 can comment, 4 reposted by me, 8 liked by me,
 * 16 grey text, 32 repost, 64 can delete, 128 can edit, 512 friends only, 1024 pinned.
 * For a repost, text and attachments are the original's; retweetText and repostAttachments the
 * reposter's own.
 */
public class NewsEntry implements Parcelable, Serializable {
	/**
	 * For photo batches (types 6, 7 and 9) postID holds the photo count, not an id; ownerID is
	 * negative for communities, as the keys of parseProfiles are.
	 */
	public int ownerID, postID, userID, type, time, flags;
	public String text="", retweetText, userName, userPhotoURL, retweetUserName, retweetUserPhoto;
	/**
	 * Transient because updateDisplayableTexts rebuilds them from text and retweetText after every
	 * read.
	 */
	public transient CharSequence displayablePreviewText="", displayableRetweetText;
	public int retweetUID, retweetOrigId, retweetType, retweetOrigTime;
	public int numLikes, numComments, numRetweets;
	public String lastComment, lastCommentUserName, lastCommentUserPhoto;
	public int lastCommentTime;
	/**
	 * Transient for default serialization, but writeObject still stores them through the stream
	 * form.
	 */
	public transient ArrayList<Attachment> attachments=new ArrayList<Attachment>(), repostAttachments=new ArrayList<Attachment>();

	public NewsEntry(){
	}

	public boolean flag(int f){
		// Any set bit gives a positive result, since no flag here uses the sign bit: with flags
		// 194, flag(64) is true and flag(8) is false.
		return (flags & f)>0;
	}

	public void flag(int f, boolean on){
		if(on)
			flags|=f;
		else
			flags&=~f;
	}

	/**
	 * Rebuilds the rendered texts from text and retweetText.
	 */
	public void updateDisplayableTexts(){
		// A null text is normalized to "", so later code can rely on text never being null.
		if(text==null)
			text="";
		displayablePreviewText=toDisplayable(text);
		displayableRetweetText=retweetText==null ? null : toDisplayable(retweetText);
	}

	private static CharSequence toDisplayable(String s){
		try{
			// fromHtml collapses newlines, so they are turned into <br/> first; any exception
			// falls back to the raw string.
			return Global.replaceEmoji(Html.fromHtml(s.replace("\n", "<br/>")));
		}catch(Exception x){
			return s;
		}
	}

	@Override
	public boolean equals(Object o){
		if(!(o instanceof NewsEntry))
			return false;
		NewsEntry e=(NewsEntry)o;
		// Equality ignores counts and texts, so a refreshed copy of a post equals the stale one;
		// hashCode uses the same three fields.
		return e.type==type && e.ownerID==ownerID && e.postID==postID;
	}

	@Override
	public int hashCode(){
		return (type*31+ownerID)*31+postID;
	}

	// stream form

	public void writeToStream(DataOutputStream out) throws IOException{
		// The order must match readFromStream exactly: these 14 ints, then the 9 strings below.
		for(int i:new int[]{ownerID, postID, userID, type, time, flags, retweetUID, retweetOrigId, retweetType, retweetOrigTime, numLikes, numComments, numRetweets, lastCommentTime})
			out.writeInt(i);
		for(String s:new String[]{text, retweetText, userName, userPhotoURL, retweetUserName, retweetUserPhoto, lastComment, lastCommentUserName, lastCommentUserPhoto}){
			// writeUTF can't write null, and the presence flag keeps null apart from "". writeUTF
			// also throws for strings longer than 65535 encoded bytes.
			out.writeBoolean(s!=null);
			if(s!=null)
				out.writeUTF(s);
		}
		writeAttachments(out, attachments);
		writeAttachments(out, repostAttachments);
	}

	public void readFromStream(DataInputStream in) throws IOException{
		ownerID=in.readInt();
		postID=in.readInt();
		userID=in.readInt();
		type=in.readInt();
		time=in.readInt();
		flags=in.readInt();
		retweetUID=in.readInt();
		retweetOrigId=in.readInt();
		retweetType=in.readInt();
		retweetOrigTime=in.readInt();
		numLikes=in.readInt();
		numComments=in.readInt();
		numRetweets=in.readInt();
		lastCommentTime=in.readInt();
		String[] s=new String[9];
		for(int i=0;i<s.length;i++)
			s[i]=in.readBoolean() ? in.readUTF() : null;
		// A null text comes back as "", matching updateDisplayableTexts.
		text=s[0]==null ? "" : s[0];
		retweetText=s[1];
		userName=s[2];
		userPhotoURL=s[3];
		retweetUserName=s[4];
		retweetUserPhoto=s[5];
		lastComment=s[6];
		lastCommentUserName=s[7];
		lastCommentUserPhoto=s[8];
		attachments=readAttachments(in);
		repostAttachments=readAttachments(in);
		updateDisplayableTexts();
	}

	private static void writeAttachments(DataOutputStream out, ArrayList<Attachment> atts) throws IOException{
		// Attachments are buffered first so the count, which skips nulls, can be written before
		// their bytes: [a, null, b] writes 2, then a, then b.
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		DataOutputStream o=new DataOutputStream(buf);
		int n=0;
		for(Attachment a:atts){
			if(a==null)
				continue;
			a.serialize(o);
			n++;
		}
		out.writeInt(n);
		out.write(buf.toByteArray());
	}

	private static ArrayList<Attachment> readAttachments(DataInputStream in) throws IOException{
		ArrayList<Attachment> l=new ArrayList<Attachment>();
		// Reads exactly the counted attachments and relies on Attachment.deserialize consuming
		// what serialize wrote; otherwise the following list is misread.
		int n=in.readInt();
		for(int i=0;i<n;i++)
			l.add(Attachment.deserialize(in));
		return l;
	}

	/**
	 * Java serialization reuses the stream form, which also carries the transient attachment
	 * lists.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		writeToStream(new DataOutputStream(out));
	}

	private void readObject(ObjectInputStream in) throws IOException{
		readFromStream(new DataInputStream(in));
	}

	// SQLite form: the columns the caches query or update, plus the stream form as a blob

	public void writeToSQLite(SQLiteDatabase db, String table){
		ContentValues v=new ContentValues();
		// The query and update columns sit beside the full stream in "data": "pid" is postID and
		// "uid" is ownerID.
		v.put("pid", postID);
		v.put("uid", ownerID);
		v.put("time", time);
		v.put("likes", numLikes);
		v.put("comments", numComments);
		v.put("flags", flags);
		v.put("last_comment_time", lastCommentTime);
		try{
			ByteArrayOutputStream buf=new ByteArrayOutputStream();
			writeToStream(new DataOutputStream(buf));
			v.put("data", buf.toByteArray());
		}catch(IOException x){
			// On a stream failure the row is still inserted, only without its data column.
			Log.w("vk", x);
		}
		db.insert(table, null, v);
	}

	public void readFromSQLite(Cursor c, Context context){
		try{
			// The blob is read first and the columns override it, so likes, comments or flags
			// updated in place win over older values in the blob.
			readFromStream(new DataInputStream(new ByteArrayInputStream(c.getBlob(c.getColumnIndex("data")))));
		}catch(IOException x){
			Log.w("vk", x);
		}
		postID=c.getInt(c.getColumnIndex("pid"));
		ownerID=c.getInt(c.getColumnIndex("uid"));
		time=c.getInt(c.getColumnIndex("time"));
		numLikes=c.getInt(c.getColumnIndex("likes"));
		numComments=c.getInt(c.getColumnIndex("comments"));
		flags=c.getInt(c.getColumnIndex("flags"));
		lastCommentTime=c.getInt(c.getColumnIndex("last_comment_time"));
	}

	// Parcel form

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int f){
		// Same order as the Parcel constructor; writeStringArray keeps null entries, and the
		// reader maps a null text to "".
		p.writeIntArray(new int[]{ownerID, postID, userID, type, time, flags, retweetUID, retweetOrigId, retweetType, retweetOrigTime, numLikes, numComments, numRetweets, lastCommentTime});
		p.writeStringArray(new String[]{text, retweetText, userName, userPhotoURL, retweetUserName, retweetUserPhoto, lastComment, lastCommentUserName, lastCommentUserPhoto});
		p.writeInt(attachments.size());
		for(Attachment a:attachments)
			p.writeParcelable(a, 0);
		p.writeInt(repostAttachments.size());
		for(Attachment a:repostAttachments)
			p.writeParcelable(a, 0);
	}

	public NewsEntry(Parcel p){
		// Reads in exactly the order writeToParcel wrote.
		int[] i=p.createIntArray();
		ownerID=i[0];
		postID=i[1];
		userID=i[2];
		type=i[3];
		time=i[4];
		flags=i[5];
		retweetUID=i[6];
		retweetOrigId=i[7];
		retweetType=i[8];
		retweetOrigTime=i[9];
		numLikes=i[10];
		numComments=i[11];
		numRetweets=i[12];
		lastCommentTime=i[13];
		String[] s=p.createStringArray();
		text=s[0]==null ? "" : s[0];
		retweetText=s[1];
		userName=s[2];
		userPhotoURL=s[3];
		retweetUserName=s[4];
		retweetUserPhoto=s[5];
		lastComment=s[6];
		lastCommentUserName=s[7];
		lastCommentUserPhoto=s[8];
		int n=p.readInt();
		for(int j=0;j<n;j++)
			attachments.add((Attachment)p.readParcelable(Attachment.class.getClassLoader()));
		n=p.readInt();
		for(int j=0;j<n;j++)
			repostAttachments.add((Attachment)p.readParcelable(Attachment.class.getClassLoader()));
		updateDisplayableTexts();
	}

	public static final Parcelable.Creator<NewsEntry> CREATOR=new Parcelable.Creator<NewsEntry>(){
		public NewsEntry createFromParcel(Parcel in){
			return new NewsEntry(in);
		}

		public NewsEntry[] newArray(int size){
			return new NewsEntry[size];
		}
	};

	// JSON

	/**
	 * Names and photos of the "profiles" and "groups" of a reply, by id (groups negative).
	 */
	public static HashMap<Integer, UserProfile> parseProfiles(JSONObject r){
		HashMap<Integer, UserProfile> m=new HashMap<Integer, UserProfile>();
		// The key is chosen by screen density and falls back to photo_rec when it is missing:
		// density 2 reads photo_medium_rec.
		String photo=Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec";
		JSONArray a=r.optJSONArray("profiles");
		for(int i=0;a!=null && i<a.length();i++){
			JSONObject o=a.optJSONObject(i);
			UserProfile p=new UserProfile();
			p.uid=o.optInt("id");
			p.firstName=o.optString("first_name");
			p.lastName=o.optString("last_name");
			p.fullName=p.firstName+" "+p.lastName;
			p.photo=o.optString(photo, o.optString("photo_rec", null));
			p.f=o.optInt("sex")==1;
			m.put(p.uid, p);
		}
		a=r.optJSONArray("groups");
		for(int i=0;a!=null && i<a.length();i++){
			JSONObject o=a.optJSONObject(i);
			UserProfile p=new UserProfile();
			// Groups are stored negated, so they never collide with a user's positive id: group 42
			// becomes key -42, matching a community wall's owner id.
			p.uid=-o.optInt("id");
			p.fullName=o.optString("name");
			p.photo=o.optString(Global.displayDensity>1 ? "photo_100" : "photo_50", o.optString("photo_50", null));
			m.put(p.uid, p);
		}
		return m;
	}

	/**
	 * Reads one post item of newsfeed.get, newsfeed.search, newsfeed.getComments, fave.getPosts or
	 * a "wall" attachment.
	 */
	public static NewsEntry parse(JSONObject o, HashMap<Integer, UserProfile> profiles){
		NewsEntry e=new NewsEntry();
		String t=o.optString("type", "post");
		// The first field present is used: source_id, then owner_id, then to_id; a feed item with
		// source_id -5 gets owner -5.
		e.ownerID=o.optInt("source_id", o.optInt("owner_id", o.optInt("to_id")));
		e.postID=o.optInt("post_id", o.optInt("id"));
		e.time=o.optInt("date");
		if("photo".equals(t) || "photo_tag".equals(t) || "wall_photo".equals(t)){
			JSONObject photos=o.optJSONObject("photo_tag".equals(t) ? "photo_tags" : "photos");
			if(photos!=null){
				// photo_tag gives 7, wall_photo gives 9 and photo gives 6; postID becomes the
				// batch count, and only items that parse are kept.
				e.type="photo_tag".equals(t) ? 7 : ("wall_photo".equals(t) ? 9 : 6);
				e.postID=photos.optInt("count");
				JSONArray items=photos.optJSONArray("items");
				for(int i=0;items!=null && i<items.length();i++){
					Attachment a=Attachment.parsePhoto(items.optJSONObject(i));
					if(a!=null)
						e.attachments.add(a);
				}
			}else{
				// A photo item without a photos object is a single photo; every other type not
				// named below stays 0, a post.
				e.type=1;
			}
		}else if("video".equals(t)){
			e.type=2;
		}else if("topic".equals(t)){
			e.type=4;
		}
		// The author is from_id, then created_by, then the owner; a 0 is also treated as missing
		// and replaced by the owner.
		e.userID=o.optInt("from_id", o.optInt("created_by", e.ownerID));
		if(e.userID==0)
			e.userID=e.ownerID;
		// Posts show their author while other types show the owner; when the author has no
		// profile, the owner's is used.
		UserProfile author=profiles.get(e.type==0 ? e.userID : e.ownerID);
		if(author==null)
			author=profiles.get(e.ownerID);
		if(author!=null){
			e.userName=author.fullName;
			e.userPhotoURL=author.photo;
		}
		// Topics use their title as the text.
		String text=Global.replaceMentions(o.optString(e.type==4 ? "title" : "text", ""));
		ArrayList<Attachment> atts=parseAttachments(o.optJSONArray("attachments"));
		if(o.has("video") && e.type==2){
			atts.add(new VideoAttachment(new VideoFile(o.optJSONObject("video"))));
		}
		// A signed post gets a signature attachment, with an empty name when the signer's profile
		// is absent.
		if(o.optInt("signer_id")!=0){
			UserProfile s=profiles.get(o.optInt("signer_id"));
			atts.add(new SignatureLinkAttachment(o.optInt("signer_id"), s!=null ? s.fullName : ""));
		}
		JSONArray copy=o.optJSONArray("copy_history");
		// A repost: the outer text and attachments become the reposter's own (retweetText,
		// repostAttachments), and copy_history[0] supplies the shown text and attachments. Say B
		// reposts A's post adding "nice": retweetText is "nice", text is A's text, and retweetUID
		// is A's post's owner.
		if(copy!=null && copy.length()>0){
			JSONObject orig=copy.optJSONObject(0);
			e.flag(32, true);
			e.retweetText=text;
			e.repostAttachments=atts;
			e.text=Global.replaceMentions(orig.optString("text", ""));
			e.attachments.addAll(parseAttachments(orig.optJSONArray("attachments")));
			e.retweetUID=orig.optInt("owner_id", orig.optInt("from_id"));
			e.retweetOrigId=orig.optInt("id");
			String pt=orig.optString("post_type", "post");
			// post_type "photo" gives 1, "video" gives 2 and anything else gives 0.
			e.retweetType="photo".equals(pt) ? 1 : ("video".equals(pt) ? 2 : 0);
			e.retweetOrigTime=orig.optInt("date");
			UserProfile ru=profiles.get(orig.optInt("from_id", e.retweetUID));
			if(ru==null)
				ru=profiles.get(e.retweetUID);
			if(ru!=null){
				e.retweetUserName=ru.fullName;
				e.retweetUserPhoto=ru.photo;
			}
			// deeper levels of the chain become repost rows of the original
			for(int i=1;i<copy.length();i++){
				// These rows are appended after the original's own attachments, in copy_history
				// order.
				JSONObject c=copy.optJSONObject(i);
				RepostAttachment ra=new RepostAttachment();
				ra.ownerID=c.optInt("owner_id");
				ra.postID=c.optInt("id");
				ra.time=c.optInt("date");
				UserProfile cu=profiles.get(c.optInt("from_id", ra.ownerID));
				if(cu!=null){
					ra.name=cu.fullName;
					ra.photo=cu.photo;
				}
				e.attachments.add(ra);
			}
		}else{
			e.text=text;
			e.attachments.addAll(atts);
		}
		JSONObject c=o.optJSONObject("comments");
		if(c!=null){
			e.numComments=c.optInt("count");
			// can_post defaults to 1, so a missing field leaves commenting allowed.
			e.flag(2, c.optInt("can_post", 1)==1);
			JSONArray list=c.optJSONArray("list");
			if(list!=null && list.length()>0){
				// The last element of the list is taken as the latest comment.
				JSONObject last=list.optJSONObject(list.length()-1);
				e.lastComment=last.optString("text", "");
				e.lastCommentTime=last.optInt("date");
				UserProfile cu=profiles.get(last.optInt("from_id"));
				if(cu!=null){
					e.lastCommentUserName=cu.fullName;
					e.lastCommentUserPhoto=cu.photo;
				}
			}
		}
		JSONObject l=o.optJSONObject("likes");
		if(l!=null){
			e.numLikes=l.optInt("count");
			e.flag(8, l.optInt("user_likes")==1);
		}
		JSONObject r=o.optJSONObject("reposts");
		if(r!=null){
			e.numRetweets=r.optInt("count");
			e.flag(4, r.optInt("user_reposted")==1);
		}
		// Each flag is set or cleared explicitly, so a missing field leaves it off.
		e.flag(64, o.optInt("can_delete")==1);
		e.flag(128, o.optInt("can_edit")==1);
		e.flag(512, o.optInt("friends_only")==1);
		e.flag(1024, o.optInt("is_pinned")==1);
		e.updateDisplayableTexts();
		return e;
	}

	public static ArrayList<NewsEntry> parseList(JSONObject r){
		HashMap<Integer, UserProfile> profiles=parseProfiles(r);
		ArrayList<NewsEntry> l=new ArrayList<NewsEntry>();
		JSONArray items=r.optJSONArray("items");
		for(int i=0;items!=null && i<items.length();i++){
			try{
				// A failing item is logged and skipped, and the other items are still parsed.
				l.add(parse(items.getJSONObject(i), profiles));
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
		return l;
	}

	private static ArrayList<Attachment> parseAttachments(JSONArray a){
		ArrayList<Attachment> l=new ArrayList<Attachment>();
		for(int i=0;a!=null && i<a.length();i++){
			Attachment att=Attachment.parse(a.optJSONObject(i), 0);
			if(att!=null)
				l.add(att);
		}
		// Each list is put in Attachment.sort's order before it is returned, for both the outer
		// and the original post's attachments.
		Attachment.sort(l);
		return l;
	}
}
