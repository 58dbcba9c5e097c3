/*
 * Sends groups.leave for one group id. parse ignores the response body and returns true, so any
 * non-error result reaches Callback.success with no data.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class GroupsLeave extends APIRequest {

	public GroupsLeave(int gid) {
		super("groups.leave");
		param("group_id", gid);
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
		return true;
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
