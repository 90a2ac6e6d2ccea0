/*
 * Records a finished download in a named cache file. It prefers the map AudioCacheService holds
 * under that name, and otherwise loads the file or starts empty. It sets the key's file path, pins
 * the key, marks it DOWNLOADED and saves the map back to the file. The local broadcast always
 * carries the key. Only on success does it add the path, the autoplay flag and any autoplay
 * PendingIntent, so a receiver can start playback.
 */
package com.fennorex.katyperry.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED) in a cache file other than the open one, and saves that file.
 */
public class AudioCacheUpdater
extends IntentService
{
	private static final String PREFIX = "com.example.katyperry.music.";
	private static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = PREFIX + "extra.KEY";
	private static final String EXTRA_PATH = PREFIX + "extra.PATH";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	
	/** Set when the service is stopped; an update not yet saved then ends cancelled. */
	private volatile boolean cancelled;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this, 2);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		try
		{
			// a map still registered under that name is newer than its file
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				// A fresh map is sized by defaultCacheSize with no delete listener, so trimmed
				// files are deleted without notice.
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try
				{
					map.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// a new file is written
				}
			}
			// The filename is set first, which creates the item. Each call trims with this key
			// kept, and pinning keeps it through later trims as well.
			map.setItemFilename(key, path);
			map.setPinned(key, true);
			// Stamped with the current time, so it replaces any older status already in the file.
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			// Checked after the change, so a stop makes it skip only the save.
			if (cancelled)
			{
				result = BROADCAST_CANCELLED;
			}
			else
			{
				map.save(this, filename);
				result = BROADCAST_SAVED;
			}
		}
		catch (IOException | RuntimeException e)
		{
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		// The path and autoplay data go out only with SAVED; CANCELLED and ERROR carry just the
		// key.
		if (BROADCAST_SAVED.equals(result))
		{
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			if (pi != null)
			{
				broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
