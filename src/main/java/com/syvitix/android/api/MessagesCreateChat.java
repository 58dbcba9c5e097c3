/*
 * Creates a chat with the given users and an optional title, and passes the new chat id, read as
 * the integer response, to the callback.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessagesCreateChat extends APIRequest {

	public MessagesCreateChat(ArrayList<UserProfile> users, String title) {
		super("messages.createChat");
		ArrayList<Integer> uids=new ArrayList<Integer>();
		for(UserProfile u:users)
			uids.add(u.uid);
		// Users with uids 7 and 9 give user_ids "7,9"; the title parameter is sent only when it is
		// not null.
		param("user_ids", TextUtils.join(",", uids));
		if(title!=null)
			param("title", title);
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((Integer)o);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			// A response that is not an integer makes parse return null.
			return r.getInt("response");
		}catch(Exception x){}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success(int chatID);
		void fail(int ecode, String emsg);
	}

}
