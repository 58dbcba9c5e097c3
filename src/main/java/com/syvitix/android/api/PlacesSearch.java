/*
 * Searches for places within a radius of a coordinate, with an optional text query. parse wraps
 * each element of the response array in a GeoPlace, and invokeCallback hands the list or the error
 * fields to the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.GeoPlace;
import com.syvitix.android.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesSearch extends APIRequest{
	
	Callback callback;
	
	public PlacesSearch(double lat, double lon, int radius, String q){
		super("places.search");
		param("latitude", lat+"");
		param("longitude", lon+"");
		param("radius", radius);
		// A null or empty query is left out, so the search runs on location alone.
		if(q!=null && q.length()>0)
			param("q", q);
	}
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse err=(ErrorResponse) result;
			callback.fail(err.errorCode, err.errorMessage);
		}else{
			// There is no null branch here: if parse returned null, success receives null.
			callback.success((ArrayList<GeoPlace>)result);
		}
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONArray ar=APIUtils.unwrapArray(resp, "response").array;
			ArrayList<GeoPlace> places=new ArrayList<GeoPlace>();
			for(int i=0;i<ar.length();i++){
				places.add(new GeoPlace(ar.getJSONObject(i)));
			}
			return places;
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}
	public APIRequest setCallback(Callback callback){
		this.callback = callback;
		return this;
	}
	public interface Callback{
		public void success(ArrayList<GeoPlace> places);
		public void fail(int ecode, String emsg);
	}
}
