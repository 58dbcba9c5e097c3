/*
 * Turns a named JSON object holding an items array and a count into one JSONArrayWithCount, or
 * null when either the object or its items array is absent.
 */
package com.syvitix.android.api;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUtils{
	
	public static JSONArrayWithCount unwrapArray(JSONObject root, String name) throws JSONException{
		JSONArrayWithCount res;
		if(root.has(name) && (root.optJSONObject(name)!=null)){
			res=new JSONArrayWithCount();
			res.array=root.getJSONObject(name).optJSONArray("items");
			// A wrapper without an items array yields null, so count is never read in that case.
			if(res.array==null)
				return null;
			res.count=root.getJSONObject(name).getInt("count");
		}else{
			res=null;
		}
		return res;
	}
}
