/*
 * Holds one lazily created bitmap LRU cache measured in bytes, and builds the string keys that
 * other code uses with it.
 */
package com.syvitix.android.mediapicker.providers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.syvitix.android.ImageCache;
import com.syvitix.android.cache.LruCache;

public class LruCacheProvider
{
	private static LruCacheProvider instance;
	
	private static final String SMALL_CACHE_KEY_SUFFIX = "_small";
	
	private LruCache<String, Bitmap> lruCache;
	
	private LruCacheProvider(LruCache<String, Bitmap> lruCache)
	{
		this.lruCache = lruCache;
	}
	
	private LruCache<String, Bitmap> getLruCache() {
		return lruCache;
	}

	public static LruCacheProvider instance() 
	{
		if (instance==null)
		{
			// One tenth of the app memory class in megabytes, converted to bytes; integer division
			// makes a 64 MB class give 6 MB and any class below 10 give zero.
			final int cacheSize = ((ActivityManager) ResourceProvider.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()/10*1024*1024;
			
			instance = new LruCacheProvider(new LruCache<String, Bitmap>(cacheSize)
			{
				@Override
				protected void entryRemoved(boolean evicted, final String key, final Bitmap oldValue, Bitmap newValue)
				{
					super.entryRemoved(evicted, key, oldValue, newValue);
				}
				
				@Override
				protected int sizeOf(final String key, final Bitmap bitmap) 
				{
	                // Entry size is the bitmap's pixel bytes, so the limit above is a byte budget.
	                return bitmap.getRowBytes() * bitmap.getHeight();
	            }
			});
		}
		
		return instance;
	}
	
	public void clear()
	{
		getLruCache().evictAll();
	}

	public Bitmap get(String cacheKey)
	{
		// A null key returns null without touching the cache.
		return cacheKey==null ? null : getLruCache().get(cacheKey);
	}
	
	public String getFilterPreviewCacheKey(int filterIndex)
	{
		return "filter" + filterIndex;
	}
	
	public String getImageCacheKey(boolean isStyled, String path)
	{
		return (isStyled ? "styled" : "local") + path; 
	}

	public String getSmallImageCacheKeySuffix() 
	{
		return SMALL_CACHE_KEY_SUFFIX;
	}
	
	public boolean isCached(String cacheKey)
	{
		return getLruCache().contains(cacheKey);
	}
	
	/**
	 * A null key is ignored and a null bitmap removes the key, so put also clears entries.
	 */
	public void put(String cacheKey, Bitmap bitmap)
	{
		if (cacheKey!=null)
		{
			if (bitmap==null)
				getLruCache().remove(cacheKey);
			else
				getLruCache().put(cacheKey, bitmap);
		}
	}
}
