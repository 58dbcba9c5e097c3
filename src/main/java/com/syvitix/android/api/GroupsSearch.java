/*
 * Searches groups by text query with paging and returns one page of Group objects plus the total
 * match count from the wrapped response.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsSearch extends APIRequest {

	public GroupsSearch(String q, int offset, int count) {
		super("groups.search");
		param("q", q).param("offset", offset).param("count", count);
		param("fields", "start_date");
	}

	@Override
	public void invokeCallback(Object o) {
		if(callback!=null){
			if(o instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)o;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(o==null){
				callback.fail(-1, "Parse error");
			}else{
				// Positions match parse: groups at 0, total at 1; a null from parse becomes error
				// -1 above.
				Object[] a=(Object[])o;
				callback.success((List<Group>)a[0], ((Integer)a[1]).intValue());
			}
		}
	}

	@Override
	public Object parse(JSONObject r) {
		try{
			Vector<Group> groups=new Vector<Group>();
			// unwrapArray yields the items and their count; a null result or null array gives an
			// empty page with total 0, and any exception makes parse return null.
			JSONArrayWithCount wrapped=APIUtils.unwrapArray(r, "response");
			JSONArray ar=wrapped!=null ? wrapped.array : null;
			if(ar!=null){
				for(int i=0;i<ar.length();i++){
					JSONObject o=ar.getJSONObject(i);
					groups.add(new Group(o));
				}
				return new Object[]{groups, APIUtils.unwrapArray(r, "response").count};
			}else{
				return new Object[]{groups, 0};
			}
		}catch(Exception x){}
		return null;
	}

	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	Callback callback;
	
	public interface Callback {
		void success(List<Group> groups, int total);
		void fail(int ecode, String emsg);
	}

}
