/*
 * Lazily creates one shared holder object, and creating it also forces the shared LRU bitmap cache
 * provider to initialise.
 */
package com.syvitix.android.mediapicker.utils;

import com.syvitix.android.mediapicker.providers.LruCacheProvider;

public class LocalImageCache {
	
	private static LocalImageCache instance;
	
	private LocalImageCache() {
		LruCacheProvider.instance();
	}
	
	public static LocalImageCache instance() {
		if (instance == null) { 
			instance = new LocalImageCache();
		}
		return instance;
	}
}
