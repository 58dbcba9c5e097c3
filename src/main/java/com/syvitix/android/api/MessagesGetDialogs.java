package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Message;
import com.syvitix.android.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The conversation list, newest first. Each item of response.items is the last message of one
 * conversation: id, user_id, from_id (sender in a chat), out, date, body, read_state, and for a
 * chat chat_id, title, chat_active (member ids, kept in profile.extra) and photo_50/photo_100;
 * attachments, fwd_messages and action are optional. Profiles carry only uid (and title/photo for
 * chats); names and avatars are filled in later.
 */
public class MessagesGetDialogs extends APIRequest {
	Callback callback;

	public MessagesGetDialogs(int offset, int count){
		super("messages.getDialogs");
		param("offset", offset).param("count", count);
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback==null) return;
		if(o instanceof ErrorResponse){
			ErrorResponse er=(ErrorResponse)o;
			callback.fail(er.errorCode, er.errorMessage);
		}else if(o==null){
			callback.fail(-2, "Parse error");
		}else{
			Object[] r=(Object[])o;
			callback.success((ArrayList<DialogEntry>)r[0], (Integer)r[1]);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			JSONObject resp=r.getJSONObject("response");
			JSONArray items=resp.getJSONArray("items");
			ArrayList<DialogEntry> res=new ArrayList<DialogEntry>();
			for(int i=0;i<items.length();i++){
				JSONObject j=items.getJSONObject(i);
				DialogEntry e=new DialogEntry();
				e.profile=new UserProfile();
				Message msg=new Message();
				msg.id=j.getInt("id");
				msg.out=j.optInt("out")==1;
				msg.time=Global.timeDiff+j.getInt("date");
				msg.readState=j.optInt("read_state")==1;
				if(j.has("chat_id")){
					msg.peer=2000000000+j.getInt("chat_id");
					e.profile.fullName=j.optString("title");
					e.profile.photo=j.optString(Global.displayDensity>1 ? "photo_100" : "photo_50", null);
					// Member ids, comma separated: a chat without its own photo shows theirs
					if(j.has("chat_active"))
						e.profile.extra=j.getJSONArray("chat_active").join(",");
				}else{
					msg.peer=j.getInt("user_id");
				}
				e.profile.uid=msg.peer;
				msg.sender=msg.out ? Global.uid : j.optInt("from_id", j.getInt("user_id"));
				if(j.has("action"))
					msg.setText("%act:"+j.getString("action"));
				else
					msg.setText(j.optString("body"));
				if(j.has("attachments")){
					JSONArray atts=j.getJSONArray("attachments");
					for(int k=0;k<atts.length();k++){
						Attachment a=Attachment.parse(atts.getJSONObject(k), -1);
						if(a!=null)
							msg.attachments.add(a);
					}
					Attachment.sort(msg.attachments);
				}
				if(j.has("fwd_messages")){
					JSONArray fwd=j.getJSONArray("fwd_messages");
					msg.fwdMessages=new ArrayList<Message.FwdMessage>();
					for(int k=0;k<fwd.length();k++){
						JSONObject f=fwd.getJSONObject(k);
						Message.FwdMessage fm=new Message.FwdMessage();
						fm.sender=f.optInt("user_id");
						fm.time=Global.timeDiff+f.optInt("date");
						fm.text=f.optString("body");
						msg.fwdMessages.add(fm);
					}
				}
				e.lastMessage=msg;
				res.add(e);
			}
			return new Object[]{res, resp.optInt("count", res.size())};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}

	public interface Callback {
		void success(ArrayList<DialogEntry> dialogs, int total);
		void fail(int ecode, String emsg);
	}
}
