/*
 * Loads a page of the user's notifications and turns each raw item into a NotificationEntry with
 * the users, comment and parent item it refers to. doExec may answer from a per-user JSON file in
 * the cache directory. It also writes each successful first-page reply from the server to that
 * file. parse reads the profiles once, then parseOne classifies each item by its type string into
 * a user row, a post or a comment. parseParent attaches the item the notification is about. Items
 * that cannot be shown are dropped, and the result is a four-element array of list, total, next
 * offset and next_from.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsGet extends APIRequest{

	Callback callback;
	/**
	 * When true, doExec returns the stored file first if it exists.
	 */
	private boolean cache;
	/**
	 * Decides in doExec whether a reply is a first page to store, and is the base of the fallback
	 * new_offset in parse.
	 */
	private int offset;

	/**
	 * from is the start_from mark of the next page ("0" or null for the first); with cache set, a
	 * stored copy of the user's last first page answers instead of the server when there is one.
	 */
	public NotificationsGet(int offset, String from, int count, boolean cache){
		super("notifications.get");
		this.cache=cache;
		this.offset=offset;
		param("offset", offset).param("count", count);
		if(from!=null && !"0".equals(from))
			param("start_from", from);
		// The feedback filter chosen on the notifications screen; "followers|friends" is one choice
		param("filters", VKApplication.context.getSharedPreferences((String) null, 0).getString("notifications_filter", "wall,mentions,comments,likes,reposts,followers|friends").replace('|', ','));
	}

	@Override
	public JSONObject doExec(){
		// The file name carries the user id, so each account keeps its own copy.
		File f=new File(VKApplication.context.getCacheDir(), "notifications"+Global.uid+".json");
		// The stored copy is returned whatever offset was asked for. A read or JSON failure is
		// logged and falls through to the server call.
		if(cache && f.exists()){
			try{
				FileInputStream in=new FileInputStream(f);
				byte[] b=new byte[(int)f.length()];
				int n=0;
				// read may return fewer bytes than asked for, so the loop repeats until the
				// buffer, sized to the file length, is full.
				while(n<b.length)
					n+=in.read(b, n, b.length-n);
				in.close();
				return new JSONObject(new String(b, "UTF-8"));
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
		JSONObject r=super.doExec();
		// A first page from the server becomes the stored copy
		if(r!=null && r.has("response") && offset==0){
			try{
				FileOutputStream out=new FileOutputStream(f);
				try{
					out.write(r.toString().getBytes("UTF-8"));
				}finally{
					// Closing in finally releases the stream even when the write throws.
					out.close();
				}
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
		return r;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else if(result==null){
			callback.fail(-1, "Bad server response");
		}else{
			Object[] r=(Object[]) result;
			// Index order must match parse: list, total count, next offset, next_from.
			callback.success((Vector<NotificationEntry>)r[0], (Integer)r[1], (Integer)r[2], (String)r[3]);
		}
	}

	@Override
	public Object parse(JSONObject root) {
		try{
			JSONObject resp=root.getJSONObject("response");
			// Profiles are read once for the whole page and looked up by id in every item.
			HashMap<Integer, UserProfile> profiles=NewsEntry.parseProfiles(resp);
			JSONArray items=resp.getJSONArray("items");
			Vector<NotificationEntry> list=new Vector<NotificationEntry>();
			for(int i=0;i<items.length();i++){
				NotificationEntry n=parseOne(items.getJSONObject(i), profiles);
				// parseOne returns null for items it cannot show, so the list can be shorter than
				// items.
				if(n!=null)
					list.add(n);
			}
			// When the reply lacks these fields, count defaults to the kept entries and new_offset
			// to offset plus the raw item count, so dropped items still advance paging. Example:
			// offset 20 with 30 items, 2 of them dropped, gives count 28 and new_offset 50.
			return new Object[]{list, resp.optInt("count", list.size()), resp.optInt("new_offset", offset+items.length()), resp.optString("next_from", "0")};
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}

	/**
	 * type is "<what>_<parent>": follow, friend_accepted, like_*, copy_*, wall, mention, comment_*,
	 * reply_comment*, reply_topic, mention_comments.
	 */
	private NotificationEntry parseOne(JSONObject o, HashMap<Integer, UserProfile> profiles) throws Exception{
		// getString throws when type is missing, which makes parse return null for the whole page,
		// not just this item.
		String type=o.getString("type");
		NotificationEntry n=new NotificationEntry();
		n.time=o.optInt("date");
		JSONObject feedback=o.optJSONObject("feedback");
		JSONObject parent=o.optJSONObject("parent");
		if(type.startsWith("like_") || type.startsWith("copy_") || type.equals("follow") || type.equals("friend_accepted")){
			n.feedbackType=type.startsWith("copy_") ? NotificationEntry.F_COPY : NotificationEntry.F_USER;
			n.action=type.startsWith("like_") ? NotificationEntry.A_LIKE : type.startsWith("copy_") ? NotificationEntry.A_RETWEET : type.equals("follow") ? NotificationEntry.A_FOLLOW : NotificationEntry.A_FRIEND_ACCEPTED;
			JSONArray from=feedback.getJSONArray("items");
			for(int i=0;i<from.length();i++){
				// Each feedback item names its user by from_id, or by owner_id when from_id is
				// absent. Ids missing from the profiles are skipped.
				UserProfile u=profiles.get(from.getJSONObject(i).optInt("from_id", from.getJSONObject(i).optInt("owner_id")));
				if(u!=null)
					n.users.add(u);
			}
			// A row of users needs at least one of them
			if(n.users.size()==0)
				return null;
			// The checks run in this order, so any type containing "comment", such as
			// like_comment, becomes a comment parent before the suffix checks. follow and
			// friend_accepted get 0, so no parent is attached below.
			n.parentType=type.contains("comment") ? NotificationEntry.P_COMMENT : type.endsWith("_photo") ? NotificationEntry.P_PHOTO : type.endsWith("_video") ? NotificationEntry.P_VIDEO : type.endsWith("_post") ? NotificationEntry.P_POST : 0;
		}else if(type.equals("wall") || type.equals("mention")){
			// The post itself is what is shown
			n.feedbackType=NotificationEntry.F_POST;
			n.action=type.equals("wall") ? NotificationEntry.A_WALL : NotificationEntry.A_MENTION;
			// Returning here skips the reply and parent handling below for wall posts and
			// mentions.
			n.parent=NewsEntry.parse(feedback, profiles);
			return n;
		}else if(type.startsWith("comment_") || type.startsWith("reply_") || type.equals("mention_comments")){
			n.feedbackType=NotificationEntry.F_COMMENT;
			// Only mention_comments sets an action in this branch.
			if(type.equals("mention_comments"))
				n.action=NotificationEntry.A_MENTION;
			// getInt throws when from_id is missing. An author absent from the profiles drops the
			// item.
			n.commentUser=profiles.get(feedback.getInt("from_id"));
			if(n.commentUser==null)
				return null;
			n.commentID=feedback.getInt("id");
			n.setText(feedback.optString("text", ""));
			JSONObject likes=feedback.optJSONObject("likes");
			if(likes!=null){
				n.numLikes=likes.optInt("count");
				n.isLiked=likes.optInt("user_likes")==1;
			}
			// Example: reply_comment_photo gives P_COMMENT, because the reply_comment check comes
			// first. comment_photo gives P_PHOTO. comment_post, and any other unmatched type,
			// gives P_POST.
			n.parentType=type.startsWith("reply_comment") ? NotificationEntry.P_COMMENT : type.equals("reply_topic") ? NotificationEntry.P_TOPIC : type.endsWith("_photo") ? NotificationEntry.P_PHOTO : type.endsWith("_video") ? NotificationEntry.P_VIDEO : NotificationEntry.P_POST;
		}else{
			return null;
		}
		JSONObject reply=o.optJSONObject("reply");
		// The reply object is optional. Without it, the reply fields keep their defaults.
		if(reply!=null){
			n.replyID=reply.getInt("id");
			n.replyTime=reply.optInt("date");
			n.reply=reply.optString("text");
		}
		// A parentType of 0, from follow or friend_accepted, leaves parent unset.
		if(n.parentType>0){
			n.parent=parseParent(parent, n.parentType, profiles);
			// A comment is shown together with the post, photo, video or topic it belongs to
			if(n.parentType==NotificationEntry.P_COMMENT){
				// If parent holds more than one of these keys, the last one in this order wins.
				for(String holder:new String[]{"post", "photo", "video", "topic"}){
					if(parent.has(holder))
						n.ppost=parseParent(parent.getJSONObject(holder), holder.equals("post") ? NotificationEntry.P_POST : holder.equals("photo") ? NotificationEntry.P_PHOTO : holder.equals("video") ? NotificationEntry.P_VIDEO : NotificationEntry.P_TOPIC, profiles);
				}
			}
		}
		return n;
	}

	/**
	 * The item a notification is about as a feed entry: post 0, photo 1, video 2, topic 4, comment 5.
	 */
	private NewsEntry parseParent(JSONObject p, int parentType, HashMap<Integer, UserProfile> profiles) throws Exception{
		// The shared feed parser fills the common fields first. The branches below then set the
		// type and add the item-specific parts.
		NewsEntry e=NewsEntry.parse(p, profiles);
		if(parentType==NotificationEntry.P_PHOTO || parentType==NotificationEntry.P_VIDEO){
			String kind=parentType==NotificationEntry.P_PHOTO ? "photo" : "video";
			e.type=parentType==NotificationEntry.P_PHOTO ? 1 : 2;
			// The raw object is wrapped as {type: kind, kind: p}, so the attachment parser reads
			// it like any attachment. It is then put first in the list.
			Attachment a=Attachment.parse(new JSONObject().put("type", kind).put(kind, p), 0);
			if(a!=null)
				e.attachments.add(0, a);
		}else if(parentType==NotificationEntry.P_TOPIC){
			e.type=4;
			// A topic shows its title as text, so updateDisplayableTexts is called after the text
			// changes.
			e.text=p.optString("title");
			e.updateDisplayableTexts();
		}else if(parentType==NotificationEntry.P_COMMENT){
			e.type=5;
		}
		// P_POST matches no branch and keeps the type set by NewsEntry.parse.
		return e;
	}

	public APIRequest setCallback(Callback callback){
		this.callback=callback;
		return this;
	}

	public interface Callback{
		public void success(Vector<NotificationEntry> notifications, int totalCount, int newOffset, String newFrom);
		public void fail(int ecode, String emsg);
	}
}
