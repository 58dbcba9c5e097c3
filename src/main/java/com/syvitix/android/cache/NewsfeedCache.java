/*
 * Keeps the first page of the news feed as rows of the "news" table in posts.db, opened through a
 * private SQLiteOpenHelper that drops and recreates the posts tables on any version change. Each
 * database method (hasEntries, get, replace, remove) takes the one-permit semaphore before opening
 * the helper and releases it after closing, so their database work never overlaps; an interrupted
 * wait returns at once without touching the database. replace stamps the save time into a separate
 * file that getUpdateTime reads back, and add is built from get followed by replace. The custom
 * feed lists are serialized to their own file without the semaphore.
 */
package com.syvitix.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NewsfeedList;
import com.syvitix.android.VKApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

/**
 * The first page of the news feed in the "news" table of posts.db, its update time, and the
 * user's custom feed lists. One permit serializes access; calls run off the UI thread.
 */
public class NewsfeedCache {

	/**
	 * One permit, so a second caller blocks in acquire until the first releases; release comes
	 * after each catch, so a caught exception still frees the permit.
	 */
	private static Semaphore semaphore=new Semaphore(1);

	public static boolean hasEntries(Context context){
		boolean has=false;
		try{
			semaphore.acquire();
		}catch(InterruptedException x){
			return false;
		}
		try{
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getReadableDatabase();
			// COUNT(*) returns exactly one row even for an empty table, so moveToFirst finds it;
			// any exception leaves has false.
			Cursor cursor=db.rawQuery("SELECT COUNT(*) FROM `news`", null);
			cursor.moveToFirst();
			has=cursor.getInt(0)>0;
			cursor.close();
			db.close();
			helper.close();
		}catch(Exception x){
			Log.w("vk", x);
		}
		semaphore.release();
		return has;
	}

	public static ArrayList<NewsEntry> get(Context context){
		ArrayList<NewsEntry> l=new ArrayList<NewsEntry>();
		try{
			semaphore.acquire();
		}catch(InterruptedException x){
			return l;
		}
		try{
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getReadableDatabase();
			// Ordering by rowid returns the rows in the order replace inserted them, so the feed
			// comes back in its stored order.
			Cursor cursor=db.query("news", null, null, null, null, null, "rowid");
			while(cursor.moveToNext()){
				NewsEntry e=new NewsEntry();
				e.readFromSQLite(cursor, context);
				l.add(e);
			}
			cursor.close();
			db.close();
			helper.close();
		}catch(Exception x){
			// A failure partway still returns the entries read before it.
			Log.e("vk", "Error reading news cache DB!", x);
		}
		semaphore.release();
		return l;
	}

	public static void replace(ArrayList<NewsEntry> list, Context context){
		try{
			semaphore.acquire();
		}catch(InterruptedException x){
			return;
		}
		try{
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getWritableDatabase();
			boolean written=false;
			// The delete and all inserts share one transaction: if any write throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back, so the previous
			// feed stays intact.
			db.beginTransaction();
			try{
				db.delete("news", null, null);
				for(NewsEntry e:list)
					e.writeToSQLite(db, "news");
				db.setTransactionSuccessful();
				written=true;
			}catch(Exception x){
				Log.e("vk", "Error writing news cache DB!", x);
			}
			db.endTransaction();
			db.close();
			helper.close();
			// The time is stamped only when the transaction was marked successful, in whole
			// seconds since the epoch.
			if(written)
				setUpdateTime(context, (int)(System.currentTimeMillis()/1000L));
		}catch(Exception x){
			Log.w("vk", x);
		}
		semaphore.release();
	}

	/**
	 * Puts a new entry at the top: it is written first and the others after it again.
	 */
	public static synchronized void add(NewsEntry e, Context context){
		// Read, move to the front, rewrite: l.remove drops an earlier copy only as far as
		// NewsEntry's equals matches it, and going through replace also resets the stored update
		// time. synchronized orders concurrent add calls against each other.
		ArrayList<NewsEntry> l=get(context);
		l.remove(e);
		l.add(0, e);
		replace(l, context);
	}

	public static void remove(int ownerID, int postID, Context context){
		try{
			semaphore.acquire();
		}catch(InterruptedException x){
			return;
		}
		try{
			CacheOpenHelper helper=new CacheOpenHelper(context);
			SQLiteDatabase db=helper.getWritableDatabase();
			// Matches on owner and post id; when no row matches, nothing is deleted and no error
			// is raised.
			db.delete("news", "`uid`=? AND `pid`=?", new String[]{String.valueOf(ownerID), String.valueOf(postID)});
			db.close();
			helper.close();
		}catch(Exception x){
			Log.e("vk", "Error writing news cache DB!", x);
		}
		semaphore.release();
	}

	public static int getUpdateTime(Context context){
		try{
			// A missing or short file makes the open or readInt throw, and the method returns 0.
			DataInputStream in=new DataInputStream(new FileInputStream(new File(context.getFilesDir(), "newsfeed_last_update")));
			int time=in.readInt();
			in.close();
			return time;
		}catch(Exception x){}
		return 0;
	}

	private static void setUpdateTime(Context context, int time){
		try{
			DataOutputStream out=new DataOutputStream(new FileOutputStream(new File(context.getFilesDir(), "newsfeed_last_update")));
			// Written as a 4-byte big-endian int, the form getUpdateTime reads back.
			out.writeInt(time);
			out.close();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	public static void setLists(ArrayList<NewsfeedList> lists){
		try{
			ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(new File(VKApplication.context.getFilesDir(), "newsfeed_lists")));
			// Copied into a plain ArrayList so the serialized object is the exact type getLists
			// casts back to.
			out.writeObject(new ArrayList<NewsfeedList>(lists));
			out.close();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	@SuppressWarnings("unchecked")
	public static Collection<NewsfeedList> getLists(){
		try{
			ObjectInputStream in=new ObjectInputStream(new FileInputStream(new File(VKApplication.context.getFilesDir(), "newsfeed_lists")));
			// A missing file, a failed read or an object of another class ends in the catch and
			// yields an empty list.
			ArrayList<NewsfeedList> l=(ArrayList<NewsfeedList>)in.readObject();
			in.close();
			return l;
		}catch(Exception x){}
		return new ArrayList<NewsfeedList>();
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{

		public CacheOpenHelper(Context context){
			// Same file and version as the wall and news comments caches.
			super(context, "posts.db", null, 10);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			CacheTables.createPosts(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int prev, int cur){
			// Any version change drops and recreates all three posts tables, discarding their
			// cached rows rather than migrating them.
			onCreate(db);
		}
	}
}
