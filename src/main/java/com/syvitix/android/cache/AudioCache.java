/*
 * Keeps downloaded audio tracks on external storage, indexed in SQLite, and serves them to the
 * player through a local HTTP proxy. Proxy decodes each request and serves a saved file from disk.
 * Otherwise it streams the remote url while a Download writes it to a .part file, and only a
 * stream read to its expected length without abort is renamed and indexed. current and
 * currentOid/currentAid hold the single track in play, which updatePlayTime, endPlayback,
 * saveCurrent and deleteCurrent act on. cachedIDs mirrors the rows with complete set to 1, so
 * isCached need not query the database.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Base64;

import com.syvitix.android.AudioFile;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.Log;
import com.syvitix.android.VKApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Saved audio files: <oid>_<aid> in the folder AudioPlayerService plays them from, indexed in a database that also keeps
 * lyrics and cover versions per track. A track streamed through the Proxy is written to disk as it
 * plays and is kept once it is complete.
 */
public class AudioCache {
	/**
	 * "oid_aid" of every complete saved file.
	 */
	public static volatile Set<String> cachedIDs=Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set once the id set has been built from the database, so it is built only on first use;
	 * clear sets it too, since the empty set is then accurate.
	 */
	private static boolean idsLoaded=false;
	/**
	 * The stream of the track playing now, or null.
	 */
	private static volatile Download current;
	/**
	 * The track playing now when it plays straight from disk.
	 */
	private static int currentOid, currentAid;

	private static File getDir(){
		File dir=new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio");
		dir.mkdirs();
		return dir;
	}

	private static File getFile(int oid, int aid){
		return new File(getDir(), oid+"_"+aid);
	}

	public static boolean isCached(int oid, int aid){
		if(!idsLoaded)
			fillIDs(VKApplication.context);
		// The id set and the file on disk must both agree, so a file deleted outside this class
		// counts as not cached even while its id stays in the set.
		return cachedIDs.contains(oid+"_"+aid) && getFile(oid, aid).exists();
	}

	/**
	 * A saved file whose length differs from the one recorded when it was downloaded is dropped.
	 */
	public static void checkFileSize(String url, int oid, int aid){
		// -1 means either no row or the column default for a row never completed, and in both
		// cases no check is made.
		long size=-1;
		synchronized(AudioCache.class){
			SQLiteDatabase db=open();
			try{
				Cursor c=db.query("audio", new String[]{"size"}, "oid=? AND aid=?", args(oid, aid), null, null, null);
				if(c.moveToFirst())
					size=c.getLong(0);
				c.close();
			}catch(Exception x){
				Log.w("vk", x);
			}
			db.close();
		}
		// For example, a row recording 4000000 bytes with a 3500000-byte file on disk removes the
		// file and marks the row incomplete.
		if(size>=0 && getFile(oid, aid).length()!=size){
			Log.w("vk", "Cached file "+oid+"_"+aid+" has size "+getFile(oid, aid).length()+", expected "+size);
			remove(oid, aid);
		}
	}

	/**
	 * Records this as the track playing from disk, which deleteCurrent falls back to when no
	 * stream is active. It also bumps time, the sort key of getCachedList.
	 */
	public static void updatePlayTime(int oid, int aid){
		currentOid=oid;
		currentAid=aid;
		ContentValues v=new ContentValues();
		v.put("time", System.currentTimeMillis());
		update(oid, aid, v);
	}

	/**
	 * The current track stopped. An unfinished stream is dropped unless it is marked to be saved,
	 * then it goes on downloading in the background.
	 */
	public static void endPlayback(int oid, int aid){
		Download d;
		synchronized(AudioCache.class){
			d=current;
			// current is cleared under the lock, so serveUrl then sees no stream and starts a new
			// Download for the next track.
			current=null;
			currentOid=currentAid=0;
		}
		// A finished stream, or one marked to be saved, is left alone; the proxy thread keeps
		// reading a saved one to its end.
		if(d!=null && !d.complete && !d.save)
			d.abort();
	}

	public static void saveCurrent(boolean save){
		Download d=current;
		if(d==null)
			return;
		d.save=save;
		// finish has already indexed a complete stream; indexing again refreshes its row and time.
		if(save && d.complete)
			d.index();
	}

	public static void deleteCurrent(){
		Download d;
		int oid, aid;
		synchronized(AudioCache.class){
			d=current;
			oid=currentOid;
			aid=currentAid;
		}
		// An active stream takes priority over the track set by updatePlayTime: it is aborted,
		// which deletes its .part file, and its own ids are the ones removed.
		if(d!=null){
			d.save=false;
			d.abort();
			oid=d.oid;
			aid=d.aid;
		}
		// Both ids are 0 when nothing has played since endPlayback cleared them.
		if(oid!=0 || aid!=0)
			remove(oid, aid);
	}

	/**
	 * The row stays, with complete set to 0, so the lyrics and cover version are kept.
	 */
	private static void remove(int oid, int aid){
		getFile(oid, aid).delete();
		cachedIDs.remove(oid+"_"+aid);
		ContentValues v=new ContentValues();
		v.put("complete", 0);
		update(oid, aid, v);
	}

	public static void fillIDs(Context context){
		if(!idsLoaded)
			refillIDs(context);
	}

	/**
	 * A new set is built and swapped in whole, so anyone reading cachedIDs never sees it half
	 * filled.
	 */
	public static void refillIDs(Context context){
		Set<String> ids=Collections.synchronizedSet(new HashSet<String>());
		for(AudioFile f:getCachedList(context))
			ids.add(f.oid+"_"+f.aid);
		cachedIDs=ids;
		idsLoaded=true;
	}

	public static ArrayList<AudioFile> getCachedList(Context context){
		ArrayList<AudioFile> list=new ArrayList<AudioFile>();
		synchronized(AudioCache.class){
			SQLiteDatabase db=open();
			try{
				Cursor c=db.query("audio", new String[]{"oid", "aid", "artist", "title", "duration", "lyrics_id"}, "complete=1", null, null, null, "time DESC");
				while(c.moveToNext()){
					// aid, column 1, is passed before oid, column 0; only complete rows are read,
					// the most recent first.
					AudioFile f=new AudioFile(c.getInt(1), c.getInt(0), c.getString(2), c.getString(3), c.getInt(4), null);
					f.lyricsID=c.getInt(5);
					list.add(f);
				}
				c.close();
			}catch(Exception x){
				Log.w("vk", x);
			}
			db.close();
		}
		return list;
	}

	public static String getLyrics(int oid, int aid){
		String lyrics=null;
		synchronized(AudioCache.class){
			SQLiteDatabase db=open();
			try{
				Cursor c=db.query("audio", new String[]{"lyrics"}, "oid=? AND aid=?", args(oid, aid), null, null, null);
				if(c.moveToFirst())
					lyrics=c.getString(0);
				c.close();
			}catch(Exception x){
				Log.w("vk", x);
			}
			db.close();
		}
		return lyrics;
	}

	/**
	 * This goes through update, so lyrics can be stored for a track that has no file; that makes a
	 * row with complete set to 0.
	 */
	public static void saveLyrics(int oid, int aid, String text){
		ContentValues v=new ContentValues();
		v.put("lyrics", text);
		update(oid, aid, v);
	}

	public static int getCoverVersion(int oid, int aid){
		int ver=0;
		synchronized(AudioCache.class){
			SQLiteDatabase db=open();
			try{
				Cursor c=db.query("audio", new String[]{"cover_version"}, "oid=? AND aid=?", args(oid, aid), null, null, null);
				if(c.moveToFirst())
					ver=c.getInt(0);
				c.close();
			}catch(Exception x){
				Log.w("vk", x);
			}
			db.close();
		}
		return ver;
	}

	public static void setCoverVersion(int oid, int aid, int ver){
		ContentValues v=new ContentValues();
		v.put("cover_version", ver);
		update(oid, aid, v);
	}

	/**
	 * Deletes every saved file, cover and lyrics text.
	 */
	public static void clear(){
		// The running stream is aborted first, so it cannot rename a finished file back in after
		// the folder is emptied.
		Download d=current;
		if(d!=null){
			d.save=false;
			d.abort();
		}
		File[] files=getDir().listFiles();
		if(files!=null){
			for(File f:files)
				f.delete();
		}
		synchronized(AudioCache.class){
			SQLiteDatabase db=open();
			try{
				db.delete("audio", null, null);
			}catch(Exception x){
				Log.w("vk", x);
			}
			db.close();
		}
		// The set is replaced and marked loaded, so isCached does not reload it from the table
		// that was just emptied.
		cachedIDs=Collections.synchronizedSet(new HashSet<String>());
		idsLoaded=true;
	}

	private static String[] args(int oid, int aid){
		return new String[]{String.valueOf(oid), String.valueOf(aid)};
	}

	private static SQLiteDatabase open(){
		return new CacheOpenHelper(VKApplication.context).getWritableDatabase();
	}

	/**
	 * Sets the given columns of a track's row, making the row if there is none.
	 */
	private static void update(int oid, int aid, ContentValues v){
		synchronized(AudioCache.class){
			SQLiteDatabase db=open();
			try{
				// update returns the number of rows it changed. A 0 means there is no row yet, so
				// the key columns are added to the same values and the row is inserted.
				if(db.update("audio", v, "oid=? AND aid=?", args(oid, aid))==0){
					v.put("oid", oid);
					v.put("aid", aid);
					db.insert("audio", null, v);
				}
			}catch(Exception x){
				Log.w("vk", x);
			}
			db.close();
		}
	}

	private static class CacheOpenHelper extends SQLiteOpenHelper{
		public CacheOpenHelper(Context context){
			super(context, "audio_cache.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// oid and aid form the primary key, so each track has at most one row; a size of -1
			// means not recorded.
			db.execSQL("CREATE TABLE audio (oid INTEGER, aid INTEGER, artist TEXT DEFAULT '', title TEXT DEFAULT '', duration INTEGER DEFAULT 0, lyrics_id INTEGER DEFAULT 0, "
					+"lyrics TEXT, size INTEGER DEFAULT -1, complete INTEGER DEFAULT 0, time INTEGER DEFAULT 0, cover_version INTEGER DEFAULT 0, PRIMARY KEY(oid, aid))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int prev, int cur){
			// Any version change drops the table, losing the index, the lyrics and the cover
			// versions, while the files stay on disk.
			db.execSQL("DROP TABLE IF EXISTS audio");
			onCreate(db);
		}
	}

	/**
	 * One stream being written to disk, under a temporary name until it is complete.
	 */
	private static class Download{
		int oid, aid;
		/**
		 * The remote Content-Length, or -1 when the server sent none. A stream is finished only if
		 * its byte count matches this value, or if the value is -1.
		 */
		long expected=-1;
		/**
		 * Set by player calls and read by the proxy thread between chunks.
		 */
		volatile boolean complete, save, aborted;
		File tmp;
		HttpURLConnection conn;

		Download(int oid, int aid){
			this.oid=oid;
			this.aid=aid;
			tmp=new File(getDir(), oid+"_"+aid+".part");
		}

		void abort(){
			aborted=true;
			try{
				conn.disconnect();
			}catch(Exception x){}
			tmp.delete();
		}

		/**
		 * The file is whole: it gets its final name and its row, with the track's details when it
		 * is the one the player has.
		 */
		void finish(){
			File f=getFile(oid, aid);
			// An older file with the final name is deleted first, so the rename does not collide
			// with it.
			f.delete();
			if(!tmp.renameTo(f))
				return;
			complete=true;
			index();
			AlbumArtRetriever.saveCoversFromFile(oid, aid);
		}

		void index(){
			ContentValues v=new ContentValues();
			AudioFile file=AudioPlayerService.sharedInstance!=null ? AudioPlayerService.sharedInstance.getCurrentFile() : null;
			// A match on oldOid and oldAid also counts; any other track gets a row without artist,
			// title or duration.
			if(file!=null && ((file.oid==oid && file.aid==aid) || (file.oldOid==oid && file.oldAid==aid))){
				v.put("artist", file.artist);
				v.put("title", file.title);
				v.put("duration", file.duration);
				v.put("lyrics_id", file.lyricsID);
			}
			// This is the length checkFileSize later compares the file against.
			v.put("size", getFile(oid, aid).length());
			v.put("complete", 1);
			v.put("time", System.currentTimeMillis());
			update(oid, aid, v);
			cachedIDs.add(oid+"_"+aid);
		}
	}

	/**
	 * Local HTTP server the player streams from: GET /<base64 of "url___oid___aid">[.mp3]. A saved
	 * file is served from disk; anything else is fetched from its url and written to the cache as
	 * it passes.
	 */
	public static class Proxy implements Runnable{
		private static final int PORT=48329;
		private ServerSocket server;
		private Vector<Socket> sockets=new Vector<Socket>();

		public Proxy(Context context){
		}

		public void start(){
			try{
				server=new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress("127.0.0.1", PORT));
				Thread t=new Thread(this, "AudioCacheProxy");
				t.setDaemon(true);
				t.start();
			}catch(Exception x){
				Log.w("vk", "Can't start audio proxy", x);
			}
		}

		public void stop(){
			try{
				server.close();
			}catch(Exception x){}
			// A copy is iterated because handler threads remove their sockets from the list as
			// they finish.
			for(Socket s:new ArrayList<Socket>(sockets)){
				try{
					s.close();
				}catch(Exception x){}
			}
			Download d=current;
			if(d!=null && !d.complete)
				d.abort();
		}

		public void run(){
			// stop closes the server, which makes accept throw, and the loop then ends because the
			// server is closed.
			while(!server.isClosed()){
				try{
					final Socket s=server.accept();
					sockets.add(s);
					Thread t=new Thread(new Runnable(){
						public void run(){
							try{
								serve(s);
							}catch(Exception x){
								Log.w("vk", x);
							}
							try{
								s.close();
							}catch(Exception x){}
							sockets.remove(s);
						}
					});
					t.setDaemon(true);
					t.start();
				}catch(Exception x){
					if(!server.isClosed())
						Log.w("vk", x);
				}
			}
		}

		private static String readLine(InputStream in) throws Exception{
			StringBuilder sb=new StringBuilder();
			int c;
			while((c=in.read())!=-1 && c!='\n'){
				if(c!='\r')
					sb.append((char)c);
			}
			return sb.toString();
		}

		private void serve(Socket s) throws Exception{
			InputStream in=s.getInputStream();
			String[] req=readLine(in).split(" ");
			long rangeStart=0;
			String line;
			// Only the start of a Range header is used: both "bytes=1000-" and "bytes=1000-1999"
			// give 1000.
			while((line=readLine(in)).length()>0){
				if(line.toLowerCase().startsWith("range:")){
					String r=line.substring(6).trim();
					if(r.startsWith("bytes="))
						rangeStart=Long.parseLong(r.substring(6, r.indexOf('-')));
				}
			}
			// The leading slash, any query and a .mp3 suffix are cut off before the path is
			// decoded.
			String path=req[1].substring(1);
			if(path.indexOf('?')>-1)
				path=path.substring(0, path.indexOf('?'));
			if(path.endsWith(".mp3"))
				path=path.substring(0, path.length()-4);
			String full=new String(Base64.decode(path, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
			// The last two ___ separators are found from the end, so a url that itself contains
			// ___ still splits correctly: "h/a___b___5___7" gives url "h/a___b", oid 5 and aid 7.
			int p2=full.lastIndexOf("___");
			int p1=full.lastIndexOf("___", p2-1);
			String url=full.substring(0, p1);
			int oid=Integer.parseInt(full.substring(p1+3, p2));
			int aid=Integer.parseInt(full.substring(p2+3));
			OutputStream out=s.getOutputStream();
			if(isCached(oid, aid))
				serveFile(getFile(oid, aid), rangeStart, out);
			else
				serveUrl(url, oid, aid, rangeStart, out);
		}

		private void serveFile(File f, long start, OutputStream out) throws Exception{
			long len=f.length();
			StringBuilder h=new StringBuilder();
			// A start of 1000 in a 5000-byte file gives status 206, Content-Length 4000 and "bytes
			// 1000-4999/5000".
			h.append(start>0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			h.append("Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
			h.append("Content-Length: "+(len-start)+"\r\n");
			if(start>0)
				h.append("Content-Range: bytes "+start+"-"+(len-1)+"/"+len+"\r\n");
			out.write((h+"\r\n").getBytes("UTF-8"));
			RandomAccessFile raf=new RandomAccessFile(f, "r");
			try{
				raf.seek(start);
				byte[] buf=new byte[10240];
				int read;
				while((read=raf.read(buf))>0)
					out.write(buf, 0, read);
				out.flush();
			}finally{
				raf.close();
			}
		}

		/**
		 * Passes the remote answer through. A whole-file answer for the track that has no stream yet
		 * is also written to disk; if the player goes away first, a stream marked to be saved is
		 * still read to its end.
		 */
		private void serveUrl(String url, int oid, int aid, long start, OutputStream out) throws Exception{
			HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
			conn.setInstanceFollowRedirects(true);
			if(start>0)
				conn.setRequestProperty("Range", "bytes="+start+"-");
			int code=conn.getResponseCode();
			long len=conn.getContentLength();
			StringBuilder h=new StringBuilder("HTTP/1.1 "+code+" "+conn.getResponseMessage()+"\r\n");
			h.append("Content-Type: "+(conn.getContentType()!=null ? conn.getContentType() : "audio/mpeg")+"\r\n");
			if(len>=0)
				h.append("Content-Length: "+len+"\r\n");
			if(conn.getHeaderField("Content-Range")!=null)
				h.append("Content-Range: "+conn.getHeaderField("Content-Range")+"\r\n");
			h.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
			Download d=null;
			synchronized(AudioCache.class){
				// A new Download starts only for a whole-file 200 answer when this track has no
				// live stream, so a ranged request made for a seek is passed through without being
				// saved.
				if(start==0 && code==200 && (current==null || current.oid!=oid || current.aid!=aid || current.aborted)){
					if(current!=null && !current.complete && !current.save)
						current.abort();
					d=new Download(oid, aid);
					d.expected=len;
					d.conn=conn;
					current=d;
				}
			}
			// An error status carries its body in the error stream, which can be null; the loop
			// below then copies nothing.
			InputStream in=code<400 ? conn.getInputStream() : conn.getErrorStream();
			OutputStream file=null;
			boolean clientGone=false;
			long total=0;
			try{
				if(d!=null)
					file=new FileOutputStream(d.tmp);
				try{
					out.write(h.toString().getBytes("UTF-8"));
				}catch(Exception x){
					clientGone=true;
				}
				byte[] buf=new byte[10240];
				int read;
				while(in!=null && (read=in.read(buf))>0){
					// The flag is checked on each chunk, so endPlayback, deleteCurrent or a newer
					// track stops this stream.
					if(d!=null && d.aborted)
						break;
					if(file!=null)
						file.write(buf, 0, read);
					total+=read;
					if(!clientGone){
						try{
							out.write(buf, 0, read);
						}catch(Exception x){
							clientGone=true;
						}
					}
					// Once the player is gone, reading goes on only for a stream marked to be
					// saved; otherwise it stops here and is aborted below.
					if(clientGone && (d==null || !d.save))
						break;
				}
				if(!clientGone)
					out.flush();
			}finally{
				if(file!=null)
					file.close();
				if(in!=null)
					in.close();
			}
			if(d!=null){
				// For example, an expected length of 5000 with 4800 bytes read aborts the stream
				// and deletes its .part file, even when it is marked to be saved.
				if(!d.aborted && (d.expected<0 || total==d.expected) && (!clientGone || d.save))
					d.finish();
				else if(!d.complete)
					d.abort();
			}
		}
	}
}
