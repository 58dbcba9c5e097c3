/*
 * Builds a board.deleteTopic request for one group and topic and reports the outcome to an
 * optional Callback. The handler forwards failures directly, while invokeCallback maps an
 * ErrorResponse result to fail and any other result to success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class BoardDeleteTopic extends APIRequest {

	Callback callback;
	
	public BoardDeleteTopic(int gid, int tid){
		super("board.deleteTopic");
		
		param("group_id", gid).param("topic_id", tid);
		
		
		handler(new APIHandler(){
			@Override
			public void success(JSONObject r){
				parse(r);
			}
			
			@Override
			public void fail(int ecode, String emsg){
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	@Override
	public Object parse(JSONObject r){
		try {
			return true;
		} catch (Exception e) {}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse err = (ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		} else {
			callback.success();
		}	
	}
	
	public APIRequest setCallback(Callback c){
		callback = c;
		return this;
	}
	
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
}
