/*
 * Creates a place from a title, address and coordinates and reports the id the server returns.
 * parse reads the new place's id, and invokeCallback passes it to the Callback, turning any
 * non-Integer result, null included, into a failure with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PlacesAdd extends APIRequest{
	
	Callback callback;
	
	public PlacesAdd(String title, String address, double lat, double lon){
		super("places.add");
		param("title", title);
		param("address", address);
		// Coordinates are sent as Double.toString text, so very small values come out in
		// scientific notation, e.g. 0.0001 gives "1.0E-4".
		param("latitude", lat+"");
		param("longitude", lon+"");
		param("type", 21);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else if(result instanceof Integer){
			callback.success((Integer)result);
		}else{
			callback.fail(-1, "Invalid response");
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			return resp.getJSONObject("response").getInt("id");
		}catch(Exception x){
		}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(int id);
		public void fail(int ecode, String emsg);
	}

}
