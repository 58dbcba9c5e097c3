/*
 * Builds a docs.delete request and reports the outcome to an optional Callback. An ErrorResponse
 * result becomes fail, and anything else becomes success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class DocsDelete extends APIRequest{	
	Callback callback;
	public DocsDelete(int oid, int did){
		super("docs.delete");
		// Each id is sent under two parameter names with the same value, so oid 5 gives oid=5 and
		// owner_id=5.
		param("oid", oid).param("owner_id", oid);
		param("did", did).param("doc_id", did);		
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

	@Override
	public Object parse(JSONObject r) {
		try {
			return true;
		} catch (Exception e) {}
		return null;
	}
}
