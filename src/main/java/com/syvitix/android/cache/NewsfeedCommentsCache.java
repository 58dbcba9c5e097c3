/*
 * Caches newsfeed comment entries in the "news_comments" table of the posts.db SQLite file and
 * records when that table was last fully rewritten. get, hasEntries, replace and remove take a
 * single-permit semaphore so their database work runs one at a time; update opens the database
 * without it. replace runs on a new background thread: it empties the table and writes the given
 * list in one transaction, then stores the current time in seconds in a small file that
 * getUpdateTime reads back. Each call opens its own helper and database and closes both before
 * returning.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class NewsfeedCommentsCache {

	/**
	 * Single permit shared by the methods that take it, so only one of them holds the database
	 * open at a time within the process.
	 */
	private static Semaphore semaphore=new Semaphore(1);

	/**
	 * Reads rows into NewsEntry objects, newest last_comment_time first. A read error inside the
	 * inner try is logged and yields the entries read so far; a failure outside it returns null.
	 */
	public static ArrayList<NewsEntry> get(Context context){
		try {
			semaphore.acquire();
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getReadableDatabase();
			ArrayList<NewsEntry> l=new ArrayList<NewsEntry>();
			try{
				int cnt=0;
				Cursor cursor=db.query("news_comments", null, null, null, null, null, "`last_comment_time` desc");
				// The getCount check is needed because the do-while body runs once before
				// moveToNext is tested, which would read from an empty cursor.
				if(cursor!=null && cursor.getCount()>0){
					cursor.moveToFirst();
					do{
						NewsEntry e=new NewsEntry();
						e.readFromSQLite(cursor, context);
						l.add(e);
						cnt++;
					}while(cursor.moveToNext());
				}
				if(cursor!=null)
					cursor.close();
			}catch(Exception x){
				Log.e("vk", "Error reading news_comments cache DB!", x);
			}
			db.close();
			helper.close();
			// The outer catch also releases, so a failure after acquiring does not keep the permit
			// held.
			semaphore.release();
			return l;
		} catch (Exception x) {
			semaphore.release();
			return null;
		}
	}

	public static boolean hasEntries(Context context){
		try{
			semaphore.acquire();
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getReadableDatabase();
			// COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) need no empty
			// check.
			Cursor cursor=db.rawQuery("SELECT COUNT(*) FROM `news_comments`", null);
			cursor.moveToFirst();
			boolean has= cursor.getInt(0)>0;
			cursor.close();
			db.close();
			helper.close();
			semaphore.release();
			return has;
		}catch(Exception x){
			semaphore.release();
		}
		return false;
	}

	/**
	 * Returns at once; the work runs on a new thread, so callers still see the old rows until it
	 * finishes, and the thread reads list only at that later time.
	 */
	public static void replace(final ArrayList<NewsEntry> list, final Context context){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					semaphore.acquire();
					CacheOpenHelper helper=new CacheOpenHelper(context);
					final SQLiteDatabase db=helper.getWritableDatabase();
					db.beginTransaction();
					boolean ok=false;
					try{
						// The delete and all writes share one transaction: if any write throws,
						// setTransactionSuccessful is skipped, endTransaction rolls back to the
						// previous rows, and the update time is left unchanged.
						db.delete("news_comments", null, null);
						for(NewsEntry e:list){
							e.writeToSQLite(db, "news_comments");
						}
						db.setTransactionSuccessful();
						ok=true;
					}catch(Exception x){
						Log.e("vk", "Error writing news_comments cache DB!", x);
					}
					db.endTransaction();
					db.close();
					helper.close();
					if(ok){
						// Milliseconds are divided down to whole seconds to fit an int; for
						// example, 5,250 ms becomes 5.
						setUpdateTime(context, (int)(System.currentTimeMillis()/1000L));
						Log.i("vk", "Updated news comments cache");
					}
				}catch(Exception x){
					Log.w("vk", "Error updating comments cache", x);
				}
				semaphore.release();
			}
		}).start();
	}

	/**
	 * Overwrites the file with the time as 4 big-endian bytes; any error is dropped silently.
	 */
	public static void setUpdateTime(Context context, int time){
		try {
			File f=new File(context.getFilesDir(), "newsfeed_comments_last_update");
			f.createNewFile();
			DataOutputStream out=new DataOutputStream(new FileOutputStream(f));
			out.writeInt(time);
			out.close();
		} catch (Exception x) {
		}
	}

	/**
	 * If the file is missing or shorter than 4 bytes, this returns the current time, so a cache
	 * that was never written looks freshly updated.
	 */
	public static int getUpdateTime(Context context){
		try {
			File f=new File(context.getFilesDir(), "newsfeed_comments_last_update");
			DataInputStream in=new DataInputStream(new FileInputStream(f));
			int time=in.readInt();
			in.close();
			return time;
		} catch (Exception x) {}
		return (int)(System.currentTimeMillis()/1000L);
	}

	/**
	 * Changes likes, comments and two flag bits of the row matching both pid and uid, and does
	 * nothing if no such row exists.
	 */
	public static void update(Context context, int uid, int pid, int likes, int comments, boolean userLikes, boolean canLike){
		try{
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			Cursor cursor=db.query("news_comments", new String[]{"flags"}, "`pid`="+pid+" AND `uid`="+uid, null, null, null, null);
			if(cursor==null || cursor.getCount()==0){
				if(cursor!=null)
					cursor.close();
				db.close();
				helper.close();
				return;
			}
			cursor.moveToFirst();
			ContentValues values=new ContentValues();
			values.put("likes", likes);
			values.put("comments", comments);
			int flags=cursor.getInt(0);
			cursor.close();
			// Bit 8 follows userLikes and bit 4 follows canLike, and the other bits are kept.
			// Example: flags 13 (8+4+1) with userLikes false and canLike true gives 13&~8=5, then
			// 5|4=5.
			flags=userLikes ? (flags | 8) : (flags & ~8);
			flags=canLike ? (flags | 4) : (flags & ~4);
			values.put("flags", flags);
			db.update("news_comments", values, "`pid`="+pid+" AND `uid`="+uid, null);
		}catch(Exception x){
			Log.e("vk", "Error writing news_comments cache DB!", x);
		}
		db.close();
		helper.close();
		}catch(Exception x){
		}
	}



	/**
	 * The uid column is matched against ownerID, together with pid.
	 */
	public static void remove(int ownerID, int pid, Context context){
		try{
		semaphore.acquire();
		CacheOpenHelper helper=new CacheOpenHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		try{
			db.delete("news_comments", "`pid`="+pid+" AND `uid`="+ownerID, null);
		}catch(Exception x){
			Log.e("vk", "Error writing news_comments cache DB!", x);
		}
		db.close();
		helper.close();
		}catch(Exception ignore){}
		semaphore.release();
	}

	/**
	 * Opens posts.db at version 10 and reruns the same table creation on any version change.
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
