/*
 * Callback that receives a cache entry's key and its new status.
 */
package com.fennorex.katyperry.music;

/**
 * Told when the status of an item of an AudioCacheMap changes.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}
