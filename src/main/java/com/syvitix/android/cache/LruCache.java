package com.syvitix.android.cache;

/**
 * The support library's LruCache with a membership test.
 */
public class LruCache<K, V> extends android.support.v4.util.LruCache<K, V>{
	public LruCache(int maxSize){
		super(maxSize);
	}

	public boolean contains(K key){
		return get(key)!=null;
	}
}
