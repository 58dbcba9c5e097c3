/*
 * Fetches images by URL in three steps. It checks an in-memory LruCache of decoded bitmaps, then a
 * file in the images cache directory named by APIRequest.md5 of the URL. Failing both, it
 * downloads to a temp file that is renamed into place. The memory level holds up to an eighth of
 * the maximum heap, counted in bitmap bytes. get blocks on disk and network, so it must run off
 * the UI thread. A caller can stop a download through the Request that download places in its
 * RequestWrapper.
 */
package com.syvitix.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.syvitix.android.cache.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Two-level image cache: decoded bitmaps in memory (the top level, sized in bytes) and the
 * downloaded files on disk, named by the MD5 of their URL.
 */
public class ImageCache{
	private static LruCache<String, Bitmap> topCache=new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory()/8)){
		@Override
		protected int sizeOf(String key, Bitmap bmp){
			// The size is counted in bytes, so the limit measures memory. For example, a 100x100
			// ARGB_8888 bitmap has 400-byte rows and costs 40000.
			return bmp.getRowBytes()*bmp.getHeight();
		}
	};

	public static class RequestWrapper{
		public Request request;
		public boolean decode=true;
	}

	/**
	 * A download in flight; abort() closes its connection.
	 */
	public static class Request{
		private URLConnection conn;
		private boolean aborted;

		public void abort(){
			aborted=true;
			if(conn instanceof HttpURLConnection)
				((HttpURLConnection)conn).disconnect();
		}
	}

	public interface ProgressCallback{
		public void onProgressChanged(int progress);
	}

	public static LruCache<String, Bitmap> getLruCache(){
		return topCache;
	}

	private static File getDir(){
		File dir=null;
		// External storage is used only when chosen in the settings. If it is not chosen, or
		// getExternalCacheDir returns null, the internal cache directory is used.
		if("external".equals(PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getString("imgCacheLocation", "internal")))
			dir=VKApplication.context.getExternalCacheDir();
		if(dir==null)
			dir=VKApplication.context.getCacheDir();
		dir=new File(dir, "images");
		dir.mkdirs();
		return dir;
	}

	private static File getFile(String url){
		return new File(getDir(), APIRequest.md5(url));
	}

	public static Bitmap get(String url){
		return get(url, null, null, true);
	}

	/**
	 * Blocking: memory, then disk, then network. With decode off (in the wrapper once it is
	 * given) the file is only downloaded and null is returned.
	 */
	public static Bitmap get(String url, RequestWrapper wrapper, ProgressCallback callback, boolean decode){
		if(url==null)
			return null;
		Bitmap bmp=topCache.get(url);
		if(bmp!=null)
			return decode ? bmp : null;
		if(wrapper==null)
			wrapper=new RequestWrapper();
		// Kept in the wrapper, so a caller can turn decoding off while the download runs. The
		// value read after the download decides whether to decode.
		wrapper.decode=decode;
		File f=getFile(url);
		if(!f.exists() && !download(url, f, wrapper, callback))
			return null;
		if(!wrapper.decode)
			return null;
		bmp=BitmapFactory.decodeFile(f.getAbsolutePath());
		if(bmp!=null)
			topCache.put(url, bmp);
		return bmp;
	}

	private static boolean download(String url, File f, RequestWrapper wrapper, ProgressCallback callback){
		Request req=new Request();
		wrapper.request=req;
		// The thread id in the temp name keeps two threads downloading the same URL from writing
		// one file. Only a complete download is renamed onto f.
		File tmp=new File(f.getAbsolutePath()+".tmp"+Thread.currentThread().getId());
		try{
			req.conn=new URL(url).openConnection();
			req.conn.setConnectTimeout(15000);
			req.conn.setReadTimeout(30000);
			// abort may run on another thread before conn was assigned, when there is nothing to
			// disconnect. This check catches that case.
			if(req.aborted)
				return false;
			int total=req.conn.getContentLength();
			InputStream in=req.conn.getInputStream();
			OutputStream out=null;
			byte[] buf=new byte[8192];
			int read, loaded=0;
			try{
				out=new FileOutputStream(tmp);
				while((read=in.read(buf))>0){
					if(req.aborted)
						return false;
					out.write(buf, 0, read);
					loaded+=read;
					// Reports percent done; for example, 4096 of 16384 bytes gives 25. It is
					// skipped when the length is unknown (-1).
					if(callback!=null && total>0)
						callback.onProgressChanged(loaded*100/total);
				}
			}finally{
				in.close();
				if(out!=null)
					out.close();
			}
			// An aborted download never becomes the cache file. The finally block deletes tmp,
			// which no longer exists after a successful rename.
			return !req.aborted && tmp.renameTo(f);
		}catch(Exception x){
			// abort disconnects the connection, which makes the pending read throw. That expected
			// case is not logged.
			if(!req.aborted)
				Log.w("vk", x);
			return false;
		}finally{
			tmp.delete();
		}
	}

	public static boolean isInCache(String url){
		return url!=null && (topCache.contains(url) || getFile(url).exists());
	}

	public static boolean isInTopCache(String url){
		return url!=null && topCache.contains(url);
	}

	public static Bitmap getFromTop(String url){
		return topCache.get(url);
	}

	public static void put(String key, Bitmap bmp){
		if(key!=null && bmp!=null)
			topCache.put(key, bmp);
	}

	public static void clear(){
		topCache.evictAll();
		File[] files=getDir().listFiles();
		if(files!=null)
			for(File f:files)
				f.delete();
	}

	public static void clearTopLevel(){
		topCache.evictAll();
	}

	/**
	 * Writes the image at url to path, downloading it first when it is not on disk.
	 */
	public static boolean save(String url, String path){
		File f=getFile(url);
		// The download has no progress callback, and its wrapper stays local, so nothing can abort
		// it.
		if(!f.exists() && !download(url, f, new RequestWrapper(), null))
			return false;
		InputStream in=null;
		OutputStream out=null;
		try{
			in=new FileInputStream(f);
			out=new FileOutputStream(path);
			byte[] buf=new byte[8192];
			int read;
			while((read=in.read(buf))>0)
				out.write(buf, 0, read);
			in.close();
			out.close();
			return true;
		}catch(Exception x){
			Log.w("vk", x);
			return false;
		}finally{
			try{
				if(in!=null)
					in.close();
			}catch(Exception ignore){}
			try{
				if(out!=null)
					out.close();
			}catch(Exception ignore){}
		}
	}
}
