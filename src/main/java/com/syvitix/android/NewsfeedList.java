package com.syvitix.android;

import java.io.Serializable;

/**
 * A user-defined news feed list (a filter over the sources of the news feed).
 */
public class NewsfeedList implements Serializable {
	public int id;
	public String title;

	public NewsfeedList(int id, String title){
		this.id=id;
		this.title=title;
	}
}
