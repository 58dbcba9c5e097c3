/*
 * Requests a page of an owner's documents through execute.getDocs. parse turns the response into a
 * count, a list of Document objects and an add flag, and invokeCallback unpacks these for the
 * Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocsGet extends APIRequest{	
	Callback callback;
	public DocsGet(int oid, int offset, int count){
		super("execute.getDocs");
		param("owner_id", oid).param("offset", offset).param("count", count);
	}
	
	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse err = (ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		} else if (result == null) {
			callback.fail(-1, "Parse error");
		} else {
			Object[] _result = (Object[]) result;
			callback.success((Integer) _result[0], (Vector<Document>) _result[1], (Boolean) _result[2]);
		}	
	}
	
	public APIRequest setCallback(Callback c){
		callback = c;
		return this;
	}
	
	public interface Callback{
		public void success(int count, Vector<Document> docs, boolean canAdd);
		public void fail(int ecode, String emsg);
	}

	@Override
	public Object parse(JSONObject r) {
		try {
			JSONObject o = r.getJSONObject("response");
			Vector<Document> docs = new Vector<Document>();
			JSONArrayWithCount wrapped = APIUtils.unwrapArray(r, "response");
			JSONArray a = wrapped != null ? wrapped.array : null;
			int count = 0;
			// If no array is found, count stays 0 and the list stays empty.
			if(a!=null){
				count = APIUtils.unwrapArray(r, "response").count;
				for(int i=0;i<a.length();i++){
					JSONObject el = a.getJSONObject(i);
					Document doc = new Document(el);
					docs.add(doc);
				}
			}
			// The slot order count, docs, canAdd must match the casts in invokeCallback. can_add
			// defaults to 1, so a missing key gives true and 0 gives false.
			Object[] result = {count, docs, o.optInt("can_add", 1)==1};
			return result;
		} catch (Exception e) {}
		return null;
	}
}
