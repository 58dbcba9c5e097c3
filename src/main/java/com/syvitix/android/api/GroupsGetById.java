/*
 * Fetches several groups by id in one request and hands them to the callback as an array in
 * response order.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetById extends APIRequest {

	public GroupsGetById(int[] gids) {
		super("groups.getById");
		// TextUtils.join takes objects, so the ints are boxed first; ids {12, 34} become "12,34".
		ArrayList<Integer> gs=new ArrayList<Integer>();
		for(int g:gids) gs.add(g);
		param("group_ids", TextUtils.join(",", gs));
	}
	
	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((Group[]) o);
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		// Each response element becomes the Group at the same index; any exception is swallowed
		// and null is returned.
		try{
			JSONArray ar=r.getJSONArray("response");
			Group[] res=new Group[ar.length()];
			for(int i=0;i<ar.length();i++){
				JSONObject g=ar.getJSONObject(i);
				res[i]=new Group(g);
			}
			return res;
		}catch(Exception x){}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success(Group[] result);
		void fail(int ecode, String emsg);
	}

}
