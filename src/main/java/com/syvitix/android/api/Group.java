package com.syvitix.android.api;

import com.syvitix.android.Global;

import org.json.JSONObject;

public class Group {
	public int id;
	public String name;
	public String photo;
	// 0 group, 1 event, 2 public page
	public int type;
	// 0 open, 1 closed, 2 private
	public int isClosed;
	// Events only: start time in unix seconds
	public int startTime;
	public boolean isAdmin;

	public Group(JSONObject o){
		id=o.optInt("id");
		name=o.optString("name");
		photo=o.optString(Global.displayDensity>1 ? "photo_100" : "photo_50");
		String t=o.optString("type");
		type="event".equals(t) ? 1 : "page".equals(t) ? 2 : 0;
		isClosed=o.optInt("is_closed");
		startTime=o.optInt("start_date");
		isAdmin=o.optInt("is_admin")==1;
	}
}
