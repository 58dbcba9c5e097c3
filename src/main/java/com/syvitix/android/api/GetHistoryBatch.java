/*
 * Builds one "execute" request whose script calls messages.getHistory (count 20) for each given
 * user id and returns an array of {peer, messages} objects. parse turns that response into a map
 * from peer id to its list of Message objects, each built by parseOneMessage. invokeCallback hands
 * either an ErrorResponse's code and message or that map to the Callback stored by setCallback.
 * Handler failures also go to callback.fail when a callback is set.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetHistoryBatch extends APIRequest {
	Callback callback;
	public GetHistoryBatch(ArrayList<Integer> uids){
		super("execute");
		ArrayList<String> codes=new ArrayList<>();
		for(int uid:uids){
			// %1$d is used twice, so uid 5 yields
			// "{peer:5,messages:API.messages.getHistory({uid:5,count:20})}"; Locale.US keeps the
			// digits ASCII.
			codes.add(String.format(Locale.US, "{peer:%1$d,messages:API.messages.getHistory({uid:%1$d,count:20})}", uid));
		}
		// Fragments are comma-joined into one array literal; an empty uid list gives "return [];".
		param("code", "return ["+TextUtils.join(",", codes)+"];");
		handler(new APIHandler() {
			@Override
			public void success(JSONObject r) {
				GetHistoryBatch.this.parse(r);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	private Message parseOneMessage(JSONObject j, int peer) throws Exception{
		Message msg=new Message();
		msg.id=j.getInt("mid");
		// sender keeps from_id either way; out only marks whether it equals the current
		// Global.uid.
		msg.out=j.getInt("from_id")==Global.uid;
		msg.sender=j.getInt("from_id");
		// The server date is shifted by Global.timeDiff to local time.
		msg.time=Global.timeDiff+j.getInt("date");
		msg.setText(j.getString("body"));
		msg.readState=j.getInt("read_state")==1;
		msg.peer=peer;
		// Without the key, msg.attachments is left as Message set it.
		if(j.has("attachments")){
			JSONArray atts=j.getJSONArray("attachments");
			ArrayList<Attachment> alist=new ArrayList<Attachment>();
			for(int i=0; i<atts.length(); i++)
				alist.add(Attachment.parse(atts.getJSONObject(i), -1));
			Attachment.sort(alist);
			msg.attachments=alist;
		}
		return msg;
	}

	@Override
	public void invokeCallback(Object result) {
		// With no callback the result is dropped.
		if(callback==null) return;
		if(result instanceof ErrorResponse){
			ErrorResponse er=(ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		}else{
			// A null result is not an ErrorResponse, so it reaches success as null.
			callback.success((HashMap<Integer, ArrayList<Message>>) result);
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try {
			HashMap<Integer, ArrayList<Message>> res=new HashMap<Integer, ArrayList<Message>>();
			JSONArray resp=r.getJSONArray("response");
			for(int batch=0; batch<resp.length(); batch++){
				JSONObject jbatch=resp.getJSONObject(batch);
				int peer=jbatch.getInt("peer");
				JSONArray msgs=jbatch.getJSONArray("messages");
				ArrayList<Message> lst=new ArrayList<>();
				// Index 0 of each messages array is skipped; only entries from index 1 become
				// messages.
				for(int i=1; i<msgs.length(); i++)
					lst.add(parseOneMessage(msgs.getJSONObject(i), peer));
				// A repeated peer id replaces the earlier list.
				res.put(peer, lst);
			}
			return res;
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}
	
	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public APIRequest setCallback(Callback cb){
		this.callback=cb;
		return this;
	}
	
	public static interface Callback{
		public void success(HashMap<Integer, ArrayList<Message>> result);
		public void fail(int ecode, String emsg);
	}
}
