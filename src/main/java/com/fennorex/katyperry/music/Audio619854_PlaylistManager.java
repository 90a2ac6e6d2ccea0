/*
 * A background service that runs playlist load, expand and save requests one at a time on its
 * worker thread. Each step writes a status to shared preferences, so other components can query
 * progress through the static helpers without binding. Each step also sends its result as a local
 * broadcast. The static currentPlaylist carries data between requests: a load sets it, an expand
 * reads and replaces it, and a save writes it out. Cancel requests skip the queue in
 * onStartCommand, which flags cancellation, cancels the in-flight loader or expander and stops the
 * service.
 */
package com.fennorex.katyperry.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio619854_PlaylistManager
extends IntentService
{
	private static final String CLASS_NAME = Audio619854_PlaylistManager.class.getSimpleName();
	/**
	 * This names the preferences file that holds the status; it is also the prefix for action and
	 * broadcast names.
	 */
	private static final String PREFERENCES_NAME = "com.devstudio.katyperry.music.Audio619854.PlaylistManager";
	private static final String PREFERENCE_KEY_PREFIX = PREFERENCES_NAME + ".";
	private static final String EXTRA_KEY_PREFIX = "com.devstudio.katyperry.music.PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFERENCE_KEY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFERENCE_KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFERENCE_KEY_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFERENCE_KEY_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFERENCE_KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PREFERENCE_KEY_PREFIX + "broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";
	
	private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

	/**
	 * 24 hours in milliseconds, used only when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * It is static so the playlist outlives any one service instance and stays readable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The loader and expander are kept in fields so cancel and onDestroy can reach the work in
	 * progress.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	
	/**
	 * This mirrors the last status written to preferences; broadcastError reads it for its status
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
	public Audio619854_PlaylistManager()
	{
		super(CLASS_NAME);
	}
	
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio619854_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status is
	 * left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.Storage();
		if (loader == null)
		{
			return null;
		}
		Playlist playlist = null;
		try
		{
			// Age is measured against the time before reading the file.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && (loader.state != Playlist.Storage.State.FAILED))
			{
				long age = (now - loader.timestamp);
				// Example: maxAge 86400000 and a timestamp 1000 ms before now gives FRESH; a
				// timestamp after now gives negative age and STALE.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge))
				{
					playlist = new Playlist(loader, this);
					
					setStatus(PlaylistStatus.FRESH);
	
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.state == Playlist.Storage.State.FAILED)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			// The stored string must name a PlaylistStatus constant, since Enum.valueOf throws
			// otherwise.
			retval = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retval;
	}

	public static String getPreferenceKeyPrefix()
	{
		return PREFERENCE_KEY_PREFIX;
	}
		
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, reports ERROR_SAVING without ever entering
		// SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The saving storage replaces loader, and onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.Storage(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so getStatus sees the new value before any broadcast that
		// follows.
		putStatus(STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString(key, newStatus.name());
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind only from this extra, so callers set the status before
		// calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These helpers read preferences, not the field, so they work from any context and across
		// service instances.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// This must be set before onHandleIntent runs, because every result is broadcast through
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// An in-progress save runs to completion when the service is destroyed; a queued or
		// running load or expand is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.state == Playlist.Storage.State.QUEUED || loader.state == Playlist.Storage.State.RUNNING))
			{
				loader.state = Playlist.Storage.State.CANCELLED;
			}
		}
		if (expander != null && (expander.state == Playlist.Expander.State.QUEUED || expander.state == Playlist.Expander.State.RUNNING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to the 24-hour default.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load whatever its result, and it replaces both the
			// loaded and not-loaded broadcasts with CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				if (playlist != null)
				{
			        Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // currentPlaylist is set before the broadcast, so receivers calling
			        // getCurrentPlaylist see the new playlist.
			        currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        localBroadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // This carries whatever status loadPlaylist set, such as STALE, NOT_FOUND or
			        // ERROR_LOADING.
			        broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
			        localBroadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding works on the playlist left by an earlier load or expand.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String currentPlaylistId = playlist.id;
			
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding happens only when the flag is set and the filename is not
			// empty.
			final boolean saveAfterExpanding = (!("".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				if (playlist != null)
				{
					Resources res = getResources();
					if (res == null)
					{
						playlist = null;
					}
					else
					{
						// The expander is stored in the field before it runs, so a cancel arriving
						// mid-expand can reach it.
						expander = new Playlist.Expander(playlist.id, playlist.version);
						
						if (expander == null)
						{
							playlist = null;
						}
						
						if (playlist != null)
						{
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.imageUrl = playlist.imageUrl;
						
							// The expander copies the playlist metadata, then builds a new
							// Playlist from the four parallel resource arrays.
							playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// If the expander was cancelled, that outcome wins over any result it produced.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			else
			{
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told first, then currentPlaylist is replaced, then receivers
					// are notified.
					AudioService.onPlaylistExpanded(playlist);
					
			        Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        localBroadcastManager.sendBroadcast(broadcast);

			        if (saveAfterExpanding)
			        {
			        	// The save runs inside the same request, so the status moves from EXPANDED
			        	// to SAVING and then to SAVED or ERROR_SAVING.
			        	savePlaylist(playlist, outputFilename);
			        }
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = currentPlaylist;
			final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, outputFilename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancel is handled separately. see onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because IntentService queues intents, and a
		// cancel sent through onHandleIntent would run only after the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.Storage.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
	        // The cancel intent still goes to super, which queues it; onHandleIntent does nothing
	        // for it.
	        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
