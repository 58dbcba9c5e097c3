package com.syvitix.android.data;

import com.syvitix.android.NewsEntry;

import java.util.ArrayList;

/**
 * The news feed as it was when the feed screen was left: entries, preloaded entries, the scroll
 * position and the paging cursor.
 */
public class Posts {
	public static ArrayList<NewsEntry> feed=new ArrayList<NewsEntry>();
	public static ArrayList<NewsEntry> preloadedFeed=new ArrayList<NewsEntry>();
	public static int feedItem, feedItemOffset, feedOffset;
	public static String feedFrom="0";
}
