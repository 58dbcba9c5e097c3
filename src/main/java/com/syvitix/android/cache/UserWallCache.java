/*
 * Caches wall entries in the "wall" table of the same posts.db file that the newsfeed comments
 * cache uses, and records when the table was last fully rewritten. No method here takes a lock or
 * starts a thread; each one runs on the caller's thread and opens and closes its own helper and
 * database. get returns entries newest time first and stamps each with Global.uid as owner.
 * replace empties the table and writes the list in one transaction, and on success it stores the
 * time in seconds in a file that getUpdateTime reads back.
 */
package com.syvitix.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class UserWallCache {

	/**
	 * Writes one entry through writeToSQLite; a write error is logged and the entry is not stored.
	 */
	public static void add(NewsEntry e, Context context){
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			e.writeToSQLite(db, "wall");
		}catch(Exception x){
			Log.e("vk", "Error writing wall cache DB!", x);
		}
		db.close();
		helper.close();
	}
	
	public static ArrayList<NewsEntry> get(Context context){
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getReadableDatabase();
		ArrayList<NewsEntry> l=new ArrayList<NewsEntry>();
		Cursor cursor=null;
		try{
			int cnt=0;
			cursor=db.query("wall", null, null, null, null, null, "`time` desc");
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();
				do{
					NewsEntry e=new NewsEntry();
					e.readFromSQLite(cursor, context);
					// Overrides whatever owner readFromSQLite set with Global.uid, on every row.
					e.ownerID=Global.uid;
					l.add(e);
					cnt++;
				}while(cursor.moveToNext());
			}
		}catch(Exception x){
			Log.e("vk", "Error reading wall cache DB!", x);
		}
		// Closing has its own try so that a failing close still lets the collected list be
		// returned.
		try{
			if(cursor!=null) cursor.close();
			db.close();
			helper.close();
		}catch(Exception x){}
		return l;
	}
	
	/**
	 * A query error is logged and reported as false.
	 */
	public static boolean hasEntries(Context context){
		try{
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getReadableDatabase();
			Cursor cursor=db.rawQuery("SELECT COUNT(*) FROM `wall`", null);
			cursor.moveToFirst();
			boolean has= cursor.getInt(0)>0;
			cursor.close();
			db.close();
			helper.close();
			return has;
		}catch(Exception x){
			Log.e("vk", "Error reading wall cache DB!", x);
		}
		return false;
	}
	
	/**
	 * If any write throws, the transaction rolls back, the old rows stay, and the update time is
	 * not touched.
	 */
	public static void replace(ArrayList<NewsEntry> list, Context context){
		CacheOpenHelper helper=new CacheOpenHelper(context);
		final SQLiteDatabase db=helper.getWritableDatabase();
		db.beginTransaction();
		boolean ok=false;
		try{
			db.delete("wall", null, null);
			for(NewsEntry e:list){
				e.writeToSQLite(db, "wall");
			}
			db.setTransactionSuccessful();
			ok=true;
		}catch(Exception x){
			Log.e("vk", "Error writing wall cache DB!", x);
		}
		db.endTransaction();
		db.close();
		helper.close();
		if(ok) setUpdateTime(context, (int)(System.currentTimeMillis()/1000L));
	}
	
	/**
	 * Uses the same 4-byte int format as the newsfeed comments timestamp, in the file
	 * wall_last_update.
	 */
	public static void setUpdateTime(Context context, int time){
		try {
			File f=new File(context.getFilesDir(), "wall_last_update");
			f.createNewFile();
			DataOutputStream out=new DataOutputStream(new FileOutputStream(f));
			out.writeInt(time);
			out.close();
		} catch (Exception x) {
		}
	}

	/**
	 * A missing or short file falls back to the current time in seconds.
	 */
	public static int getUpdateTime(Context context){
		try {
			File f=new File(context.getFilesDir(), "wall_last_update");
			DataInputStream in=new DataInputStream(new FileInputStream(f));
			int time=in.readInt();
			in.close();
			return time;
		} catch (Exception x) {}
		return (int)(System.currentTimeMillis()/1000L);
	}

	public static void update(Context context, int uid, int pid, int likes, int comments, boolean userLikes){
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			// -9 is ~8 in two's complement, so flags&-9 clears bit 8 and keeps the other bits:
			// flags 13 becomes 5, and flags|8 turns 5 back into 13. Rows are matched by pid alone.
			db.execSQL("UPDATE wall SET likes="+likes+", comments="+comments+", flags="+(userLikes ? "flags|8" : "flags&-9")+" WHERE pid="+pid);
		}catch(Exception x){
			Log.e("vk", "Error writing wall cache DB!", x);
		}
		db.close();
		helper.close();
	}

	/**
	 * Deletes every wall row with this pid; errors are logged.
	 */
	public static void remove(int pid, Context context){
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			db.delete("wall", "`pid`="+pid, null);
		}catch(Exception x){
			Log.e("vk", "Error writing wall cache DB!", x);
		}
		db.close();
		helper.close();
	}

	/**
	 * Opens the shared posts.db at version 10 and reruns the same table creation on any version
	 * change.
	 */
	private static class CacheOpenHelper extends SQLiteOpenHelper{

        public CacheOpenHelper(Context context) {
                super(context, "posts.db", null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
                CacheTables.createPosts(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int prev, int cur) {
                onCreate(db);
        }

	}

}
