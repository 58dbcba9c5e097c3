/*
 * Removes the message with this mid from the shared "messages" table when ChatCache.apply runs it;
 * the per-peer chat tables are left unchanged.
 */
package com.syvitix.android.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public class DeleteMessageAction extends MessagesAction {
    private int mid;

    public DeleteMessageAction(int mid) {
        this.mid = mid;
    }

    @Override // com.syvitix.android.cache.MessagesAction
    public void apply(SQLiteDatabase db) throws SQLiteException, IOException {
        db.delete("messages", "mid=" + this.mid, null);
    }
}
