/*
 * Creates a discussion topic in a group through "board.addTopic" and reports the new topic's id as
 * an int. The constructor installs an APIHandler that forwards failures to the callback and hands
 * successes to parse. invokeCallback sends an Integer to success, and any other result that is not
 * an error goes to fail with -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class BoardAddTopic extends APIRequest{
	
	Callback callback;
	
	public BoardAddTopic(int gid, String title, String text){
		super("board.addTopic");
		// Chaining works because param returns the request itself.
		param("group_id", gid).param("title", title).param("text", text);
		handler(new APIHandler(){
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
			public void success(JSONObject json){
				parse(json);
			}
		});
	}

	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)result;
				callback.fail(err.errorCode, err.errorMessage);
			}else if(result instanceof Integer){
				callback.success((Integer)result);
			}else{
				callback.fail(-1, "Invalid response");
			}
		}
	}

	@Override
	public Object parse(JSONObject resp){
		try{
			// The top-level "response" must be readable as an int. Otherwise the empty catch lets
			// the method fall through to null, which invokeCallback reports as fail(-1, "Invalid
			// response").
			return resp.getInt("response");
		}catch(Exception x){}
		return null;
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		public void success(int topicID);
		public void fail(int ecode, String emsg);
	}
}
