/*
 * Pairs a JSON array with a count; toString prints "count; array".
 */
package com.syvitix.android.api;

import org.json.JSONArray;

public class JSONArrayWithCount {
	public JSONArray array;
	public int count;
	@Override
	public String toString(){
		return ""+count+"; "+array;
	}
}
