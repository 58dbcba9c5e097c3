package com.syvitix.android.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table layouts of the cache databases. Every create is safe to run again: onUpgrade calls
 * onCreate, which drops and recreates.
 */
public class CacheTables {

	/**
	 * posts.db: the user's wall, the comments feed and the news feed. Each row is one NewsEntry;
	 * the columns the caches query or update are kept apart, the rest is in the data blob.
	 */
	public static void createPosts(SQLiteDatabase db){
		for(String table:new String[]{"wall", "news_comments", "news"}){
			db.execSQL("DROP TABLE IF EXISTS `"+table+"`");
			db.execSQL("CREATE TABLE `"+table+"` (`pid` INTEGER, `uid` INTEGER, `time` INTEGER, `likes` INTEGER, `comments` INTEGER, `flags` INTEGER, `last_comment_time` INTEGER, `data` BLOB)");
		}
	}

	/**
	 * chats.db: the last update time of each cached peer, newest kept by ChatCache.
	 */
	public static void createChatStats(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS `stats` (`peer` INTEGER PRIMARY KEY, `last_update` INTEGER)");
	}

	/**
	 * chats.db: the messages with one peer (ChatCache.add).
	 */
	public static void createChat(SQLiteDatabase db, int peer){
		db.execSQL("CREATE TABLE IF NOT EXISTS `chat"+peer+"` (`mid` INTEGER PRIMARY KEY, `sender` INTEGER, `text` TEXT, `attachments` BLOB, `time` INTEGER, `readstate` INTEGER)");
	}

	/**
	 * chats.db: messages written by MessagesActions, all peers in one table.
	 */
	public static void createMessages(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`mid` INTEGER PRIMARY KEY, `peer` INTEGER, `sender` INTEGER, `text` TEXT, `time` INTEGER, `attachments` BLOB, `fwd` BLOB, `flags` INTEGER)");
	}
}
