/*
 * Handles its intents one at a time on the IntentService worker thread. Each intent reads the
 * cache file named by FILENAME into a fresh map sized by defaultCacheSize, registers that map with
 * AudioCacheService under the same name, and announces the outcome by local broadcast. The
 * broadcast carries the filename and echoes the MERGE_AND_DELETE flag, so the receiver knows what
 * was loaded and what was asked for.
 */
package com.fennorex.katyperry.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new map, registers it with AudioCacheService and broadcasts the outcome.
 */
public class AudioCacheLoader
extends IntentService
{
	private static final String PREFIX = "com.example.katyperry.music.";
	private static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";
	
	/** Set when the service is stopped; a load still running then ends cancelled. */
	private volatile boolean cancelled;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			// No delete listener is attached, so any trimming during the load deletes files
			// without telling anyone.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.load(this, filename);
			// Checked after the load, so a map read while the service was stopping is never
			// registered.
			if (cancelled)
			{
				result = BROADCAST_CANCELLED;
			}
			else
			{
				AudioCacheService.registerCache(filename, map);
				result = BROADCAST_LOADED;
			}
		}
		catch (FileNotFoundException e)
		{
			result = BROADCAST_FILE_NOT_FOUND;
		}
		catch (IOException | RuntimeException e)
		{
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag defaults to false when the starting intent lacks it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy()
	{
		// Set before the base class shuts down, so a load still running on the worker thread sees
		// it when it finishes.
		cancelled = true;
		super.onDestroy();
	}
}
