/*
 * Removes the user's vote from a poll answer and reports whether the server confirmed it. parse
 * maps the integer response to a Boolean, and invokeCallback forwards it, or any error, to the
 * Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PollsDeleteVote extends APIRequest{
	
	Callback callback;

	public PollsDeleteVote(int ownerID, int pollID, int answerID, boolean isBoard){
		super("polls.deleteVote");
		param("owner_id", ownerID).param("poll_id", pollID).param("answer_id", answerID);
		if(isBoard)
			param("board", 1);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else if(result instanceof Boolean){
			callback.success((Boolean) result);
		}else{
			callback.fail(-1, "Invalid response");
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			// 1 maps to true and any other integer, e.g. 0, to false; a non-integer reply throws,
			// leaving null, which is reported as an invalid response.
			return resp.getInt("response")==1 ? true : false;
		}catch(Exception x){}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(boolean deleted);
		public void fail(int ecode, String emsg);
	}
	
}
