/*
 * Adds one user to a chat by chat id and user id. parse returns true for any response, so success
 * carries no data and only an ErrorResponse reaches fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class MessagesAddChatUser extends APIRequest {

	public MessagesAddChatUser(int cid, int uid) {
		super("messages.addChatUser");
		param("chat_id", cid).param("user_id", uid);
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			return true;
		}catch(Exception x){}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success();
		void fail(int ecode, String emsg);
	}

}
