/*
 * Loads a poll's question, the answer id sent with it, its answer options and whether voting is
 * public. parse builds a four-element array in that order, and invokeCallback casts each slot back
 * for the Callback, so the two must change together. Any missing field makes parse return null,
 * which becomes a failure with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollsGetById extends APIRequest{
	
	Callback callback;

	public PollsGetById(int owner_id, int id){
		super("polls.getById");
		param("owner_id", owner_id).param("poll_id", id);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else if(result==null){
			callback.fail(-1, "Parse error");
		}else{
			Object[] arr=(Object[])result;
			callback.success((String)arr[0], (Integer)arr[1], (PollOption[])arr[2], (Boolean)arr[3]);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			String q=resp.getJSONObject("response").getString("question");
			int ansID=resp.getJSONObject("response").getInt("answer_id");
			JSONArray ansArr=resp.getJSONObject("response").getJSONArray("answers");
			PollOption[] ansList=new PollOption[ansArr.length()];
			for(int i=0;i<ansArr.length();i++){
				PollOption opt=new PollOption();
				opt.id=ansArr.getJSONObject(i).getInt("id");
				opt.title=(ansArr.getJSONObject(i).getString("text"));
				opt.numVotes=(ansArr.getJSONObject(i).getInt("votes"));
				// The rate value is narrowed from double to float for the percent field.
				opt.percent=(float) ansArr.getJSONObject(i).getDouble("rate");
				ansList[i]=opt;
			}
			// anonymous 0 gives true for notAnonymous; 1 gives false.
			return new Object[]{q, ansID, ansList, resp.getJSONObject("response").getInt("anonymous")==0 ? true : false};
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(String question, int ansID, PollOption[] options, boolean notAnonymous);
		public void fail(int ecode, String emsg);
	}
	
}
