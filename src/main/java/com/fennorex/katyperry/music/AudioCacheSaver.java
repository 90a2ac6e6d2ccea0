/*
 * Runs in the foreground while it works. For each intent, it looks up the map AudioCacheService
 * has registered under FILENAME, writes it to that private file, and broadcasts SAVED, CANCELLED
 * or ERROR along with the filename. startForeground is shared with the other cache helper
 * services, each passing its own notification id.
 */
package com.fennorex.katyperry.music;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file.
 */
public class AudioCacheSaver
extends IntentService
{
	private static final String PREFIX = "com.example.katyperry.music.";
	private static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	
	/** Set when the service is stopped; a save not yet written then ends cancelled. */
	private volatile boolean cancelled;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	/** Puts a started-in-foreground cache helper in the foreground with a small notification. */
	static void startForeground(Service service, int id)
	{
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, and the channel is created only on
		// first use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("audio_cache") == null)
		{
			nm.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The notification uses the "audio_cache" channel. On older versions the channel id is
		// ignored by NotificationCompat.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Id 1 here; AudioCacheUpdater uses 2, so the two services' notifications stay apart.
		startForeground(this, 1);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Stays ERROR when nothing is registered under that name.
		String result = BROADCAST_ERROR;
		// Checked before writing, so a stop that is already requested skips the save entirely; a
		// save already under way still completes.
		if (cancelled)
		{
			result = BROADCAST_CANCELLED;
		}
		else if (map != null)
		{
			try
			{
				map.save(this, filename);
				result = BROADCAST_SAVED;
			}
			catch (IOException e)
			{
				result = BROADCAST_ERROR;
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy()
	{
		// Set before the base class shuts down, so an intent still on the worker thread ends as
		// CANCELLED.
		cancelled = true;
		super.onDestroy();
	}
}
