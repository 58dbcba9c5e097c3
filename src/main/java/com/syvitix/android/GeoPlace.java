/*
 * Fills a place from one places.search JSON item. A missing id becomes 0, missing texts become "",
 * and missing coordinates become NaN.
 */
package com.syvitix.android;

import org.json.JSONObject;

/**
 * A place found by places.search.
 */
public class GeoPlace {
	public int id;
	public String title, address;
	public double lat, lon;

	public GeoPlace(JSONObject o){
		id=o.optInt("id");
		title=o.optString("title");
		address=o.optString("address");
		lat=o.optDouble("latitude");
		lon=o.optDouble("longitude");
	}
}
