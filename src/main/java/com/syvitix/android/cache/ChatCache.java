/*
 * Keeps a local SQLite cache, "chats.db", of conversation messages. It has one table per peer
 * named "chat<peer>", a shared "messages" table changed through MessagesAction objects, and a
 * "stats" table holding each peer's last write time. Each method that takes a Context opens its
 * own helper and database, closes both before returning, and logs or ignores errors instead of
 * throwing. add() refreshes stats and drops the tables of peers beyond the 50 most recently
 * updated. get() merges both message sources into one list.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ChatCache {
    /**
     * Maximum number of peers whose chat tables are kept; updateStats enforces it.
     */
    private static final int MAX_DIALOGS = 50;

    private static class CacheOpenHelper extends SQLiteOpenHelper {
        public CacheOpenHelper(Context ctx) {
            super(ctx, "chats.db", (SQLiteDatabase.CursorFactory) null, 2);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public SQLiteDatabase getReadableDatabase() {
            // Retries every 10 ms until the database opens, so the call blocks for as long as
            // opening keeps failing. getWritableDatabase does the same.
            SQLiteDatabase db = null;
            while (db == null) {
                try {
                    db = super.getReadableDatabase();
                } catch (Exception e) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e2) {
                    }
                }
            }
            return db;
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db = null;
            while (db == null) {
                try {
                    db = super.getWritableDatabase();
                } catch (Exception e) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e2) {
                    }
                }
            }
            return db;
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onCreate(SQLiteDatabase db) {
            // Deletes every table entry from sqlite_master, so creating or upgrading to version 2
            // discards all cached chats. Only the stats table is then recreated; chat and messages
            // tables are made on demand.
            db.execSQL("PRAGMA writable_schema = 1;");
            db.execSQL("delete from sqlite_master where type = 'table'");
            db.execSQL("PRAGMA writable_schema = 0");
            CacheTables.createChatStats(db);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onUpgrade(SQLiteDatabase db, int prev, int curr) {
            onCreate(db);
        }
    }

    /**
     * The cached messages with this peer, oldest first: the rows of "chat<peer>" and those that
     * MessagesActions wrote to "messages". Attachments are not read back.
     */
    public static Vector<Message> get(Context ctx, int user) {
        Vector<Message> msgs = new Vector<Message>();
        CacheOpenHelper oh = new CacheOpenHelper(ctx);
        SQLiteDatabase db = oh.getWritableDatabase();
        try {
            CacheTables.createChat(db, user);
            CacheTables.createMessages(db);
            // Chat rows get flags 0, while messages rows derive readstate from bit 1 (unread).
            // Sorting by time then mid lets the HashSet below keep only the first row for each
            // mid.
            Cursor cur = db.rawQuery("SELECT mid, sender, text, time, readstate, 0 FROM chat" + user + " UNION ALL SELECT mid, sender, text, time, (flags&1)=0, flags FROM messages WHERE peer=? ORDER BY time, mid", new String[]{String.valueOf(user)});
            HashSet<Integer> seen = new HashSet<Integer>();
            while (cur.moveToNext()) {
                if (!seen.add(cur.getInt(0)))
                    continue;
                Message msg = new Message();
                msg.id = cur.getInt(0);
                msg.peer = user;
                msg.sender = cur.getInt(1);
                // A message counts as outgoing when its sender is the logged-in user, Global.uid.
                msg.out = msg.sender == Global.uid;
                msg.setText(cur.getString(2));
                msg.time = cur.getInt(3);
                msg.readState = cur.getInt(4) != 0;
                msg.sendFailed = (cur.getInt(5) & 2) != 0;
                // ORed with the value already on the message after setText, so a true value
                // already set is kept.
                msg.isServiceMessage = (cur.getInt(5) & 4) != 0 || msg.isServiceMessage;
                msgs.add(msg);
            }
            cur.close();
        } catch (Exception x) {
            Log.w("vk", x);
        }
        db.close();
        oh.close();
        return msgs;
    }

    /**
     * Runs one change (AddMessageAction, DeleteMessageAction) on the cache.
     */
    public static void apply(Context ctx, MessagesAction action) {
        CacheOpenHelper oh = new CacheOpenHelper(ctx);
        SQLiteDatabase db = oh.getWritableDatabase();
        try {
            CacheTables.createMessages(db);
            action.apply(db);
        } catch (Exception x) {
            Log.w("vk", x);
        }
        db.close();
        oh.close();
    }

    /**
     * Inserts the messages into chat<user> inside one transaction after refreshing the peer's
     * stats. If anything in the loop throws, the transaction ends without success and none of the
     * batch is kept. The clear delete runs outside the transaction, so it stands even when the
     * batch is rolled back.
     */
    public static void add(Context ctx, int user, List<Message> messages, boolean clear) {
        CacheOpenHelper oh = new CacheOpenHelper(ctx);
        SQLiteDatabase db = oh.getWritableDatabase();
        try {
            CacheTables.createChat(db, user);
            if (clear) {
                db.delete("chat" + user, null, null);
            }
            updateStats(user, db);
            ContentValues vals = new ContentValues();
            db.beginTransaction();
            try {
                for (Message msg : messages) {
                    vals.clear();
                    vals.put("mid", Integer.valueOf(msg.id));
                    vals.put("sender", Integer.valueOf(msg.sender));
                    vals.put("text", msg.text);
                    vals.put("attachments", serializeAttachments(msg));
                    vals.put("time", Integer.valueOf(msg.time));
                    vals.put("readstate", Boolean.valueOf(msg.readState));
                    db.insert("chat" + user, null, vals);
                }
                db.setTransactionSuccessful();
            } catch (Exception x) {
                Log.w("vk", x);
            }
            db.endTransaction();
        } catch (Exception x2) {
            Log.w("vk", x2);
        }
        db.close();
        oh.close();
    }

    /**
     * Concatenates each attachment's serialized form with no count byte, unlike AddMessageAction.
     * It returns an empty array when there are no attachments and null if serializing throws,
     * including on a null element.
     */
    private static byte[] serializeAttachments(Message msg) {
        try {
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(boas);
            if (msg.attachments != null) {
                Iterator<Attachment> it = msg.attachments.iterator();
                while (it.hasNext()) {
                    Attachment a = it.next();
                    a.serialize(dos);
                }
            }
            dos.flush();
            return boas.toByteArray();
        } catch (Exception x) {
            return null;
        }
    }

    public static void setReadState(Context ctx, int user, int msg, boolean state) {
        CacheOpenHelper oh = new CacheOpenHelper(ctx);
        SQLiteDatabase db = oh.getWritableDatabase();
        try {
            CacheTables.createChat(db, user);
            ContentValues vals = new ContentValues();
            vals.put("readstate", Boolean.valueOf(state));
            db.update("chat" + user, vals, "mid=" + msg, null);
        } catch (Exception x) {
            Log.w("vk", x);
        }
        db.close();
        oh.close();
    }

    public static int getLastDate(Context ctx, int chat) {
        int iMax = 0;
        CacheOpenHelper oh = new CacheOpenHelper(ctx);
        SQLiteDatabase db = oh.getWritableDatabase();
        try {
            // ORDER BY time DESC with LIMIT 1 returns only the newest row. On an empty table,
            // getInt throws, which leads to the 0 result.
            Cursor cur = db.query("chat" + chat, new String[]{"time"}, null, null, null, null, "time desc", "1");
            try {
                cur.moveToFirst();
                iMax = cur.getInt(0);
            } finally {
                cur.close();
            }
        } catch (Exception x) {
            // missing or empty chat table: 0 is returned
        }
        db.close();
        oh.close();
        return iMax;
    }

    /**
     * Sets the peer's last_update to the current Unix time in seconds. Only a peer with no
     * existing row is inserted and triggers pruning. Pruning sorts stats newest first and, from
     * position 50 onward, drops each row's chat table and deletes those stats rows. With 51 peers,
     * for example, only the oldest is removed.
     */
    public static void updateStats(int user, SQLiteDatabase db) throws Exception {
        ContentValues v = new ContentValues();
        v.put("peer", Integer.valueOf(user));
        v.put("last_update", Integer.valueOf((int) (System.currentTimeMillis() / 1000)));
        if (db.update("stats", v, "peer=" + user, null) == 0) {
            db.insert("stats", null, v);
            Cursor cur = db.query("stats", null, null, null, null, null, "last_update desc");
            if (cur != null && cur.getCount() > MAX_DIALOGS) {
                List<Integer> dialogs = new ArrayList<>();
                cur.moveToPosition(MAX_DIALOGS);
                do {
                    dialogs.add(Integer.valueOf(cur.getInt(0)));
                    db.execSQL("DROP TABLE IF EXISTS chat" + cur.getInt(0));
                } while (cur.moveToNext());
                cur.close();
                db.delete("stats", "peer IN (" + TextUtils.join(",", dialogs) + ")", null);
            } else if (cur != null) {
                cur.close();
            }
        }
    }
}
