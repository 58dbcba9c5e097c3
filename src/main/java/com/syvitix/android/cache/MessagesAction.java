package com.syvitix.android.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

/**
 * A change to the message cache; ChatCache.apply runs it on chats.db.
 */
public abstract class MessagesAction {
	public abstract void apply(SQLiteDatabase db) throws SQLiteException, IOException;
}
