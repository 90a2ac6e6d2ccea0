/*
 * Plays one playlist's tracks with a single MediaPlayer at a time, driven by start intents (play,
 * pause, stop, previous, next) and by calls from a bound client, and reports each change as a
 * local broadcast. onStartCommand dispatches the actions, and play(index) releases the old player,
 * announces the new track and prepares it asynchronously. onPrepared, onCompletion and onError
 * carry playback on from there. A play request for a playlist the service does not hold sends the
 * caller's load intent and waits until handOver, run on the main thread, gets a list with the
 * awaited id and starts the track. setState keeps the state and the playlist's playerState in
 * step, and stop ends the service.
 */
package com.fennorex.katyperry.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Plays a playlist's tracks with MediaPlayer; started with the player actions, bound by the player screen. */
public class AudioService
extends Service
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Every action, extra and broadcast name below is built on this prefix, so senders and
	 * receivers must use exactly these strings; the get...Action methods hand out the action
	 * names.
	 */
	private static final String PREFIX = "com.devstudio.katyperry.music.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Preparing lasts from play() to onPrepared, Playing follows start, Paused comes only from
	 * pause(), and Stopped holds at first and after stop() or fail().
	 */
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	/** The running service, for the playlist manager's hand-over. */
	private static AudioService instance;

	/**
	 * PAUSE keeps the paused position here. A track that starts afresh begins at it when auto
	 * resume is on; both are cleared once a track starts.
	 */
	public int resumePosition;
	/**
	 * Set through setAutoResume and read only in onPrepared; starting or stopping a track clears
	 * it.
	 */
	private boolean autoResume;

	private Playlist playlist;
	/**
	 * The one live player: play() replaces it and releasePlayer sets it to null.
	 */
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next release; getPosition, getDuration and seekTo touch
	 * the player only while it is set.
	 */
	private boolean prepared;
	/**
	 * The item play() loaded, which lets onPlay tell whether a requested track is already in the
	 * player; stop sets it to null.
	 */
	private AudioItem currentItem;
	private State state = State.Stopped;
	/**
	 * Taken from each start intent that carries the extra and kept otherwise; it goes out with
	 * every state broadcast.
	 */
	private int playerType;

	/** A PLAY that waits for the playlist manager to hand over the playlist with this id. */
	private String pendingPlaylistId, pendingTitle;
	/**
	 * Resolved together with pendingTitle through findTrack once the list arrives.
	 */
	private int pendingIndex;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Lets the static handOver reach the running service.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Cleared only while it still points here, so a newer service that has already set itself
		// stays reachable.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or one without an action is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action == null)
		{
			return START_NOT_STICKY;
		}
		// The current value is the default, so an intent without the extra leaves it unchanged.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
		{
			onPlay(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			// Previous and next need a playlist; without one the intent does nothing.
			if (playlist != null)
			{
				play(playlist.previous());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				// MANUAL wraps from the last track to the first even when repeat is off.
				play(playlist.next(Playlist.AdvanceTrigger.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent)
	{
		// Without an index extra the current track is meant, or 0 when no playlist is held.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		String title = intent.getStringExtra(EXTRA_TITLE);
		// An id other than the held playlist's, or any id while none is held, means the list has
		// to be loaded before it can play.
		if (id != null && (playlist == null || !id.equals(playlist.id)))
		{
			// from a finished download: have the saved playlist loaded, play once it is handed over
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the request is dropped.
			if (load != null)
			{
				pendingPlaylistId = id;
				pendingIndex = index;
				pendingTitle = title;
				try
				{
					// The request waits in the pending fields until handOver receives a list with
					// this id.
					load.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled load intent drops the request, so a later hand-over does not
					// start it.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		// The title wins over the index: index 2 with a title that now sits at 4 gives 4.
		index = findTrack(playlist, index, title);
		if (!playlist.isValidIndex(index))
		{
			// nothing selected yet: the list starts at its first track
			index = 0;
		}
		// A track already prepared is not reloaded: a playing one keeps playing and only a paused
		// one starts again.
		if (prepared && AudioItem.isSame(playlist.getItem(index), currentItem))
		{
			// the track in the player: a paused one goes on where it stopped
			if (state == State.Paused)
			{
				playlist.setCurrentIndex(index);
				// Resuming uses the player's own position, so the saved one and auto resume are
				// dropped.
				resumePosition = 0;
				autoResume = false;
				player.start();
				setState(State.Playing);
			}
			return;
		}
		play(index);
	}

	/** The index of the track with the given title: the given index when it has that title or none is found. */
	private static int findTrack(Playlist list, int index, String title)
	{
		// getItem gives null for an index out of range, so a stale index still reaches the title
		// search.
		AudioItem item = list.getItem(index);
		if (title == null || (item != null && title.equals(item.title)))
		{
			return index;
		}
		// The first title match wins, so duplicate titles resolve to the lowest index.
		for (int i = 0; i < list.size(); i++)
		{
			if (title.equals(list.getItem(i).title))
			{
				return i;
			}
		}
		return index;
	}

	/** Hands over the playlist the manager has loaded. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	/** Hands over the playlist the manager has expanded. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * Posting to the main looper means the pending fields and the player are touched only on the
	 * main thread.
	 */
	private static void handOver(final Playlist list)
	{
		// the manager calls from its worker thread
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// A list with another id, or one arriving after the service is gone, is ignored.
				if (service != null && list != null && list.id != null && list.id.equals(service.pendingPlaylistId))
				{
					int index = findTrack(list, service.pendingIndex, service.pendingTitle);
					// a list without that track yet (one still to be expanded) is not the awaited one
					if (list.isValidIndex(index))
					{
						// Cleared before playing, so a second hand-over of the same list does not
						// restart the track.
						service.pendingPlaylistId = null;
						service.setPlaylist(list);
						service.play(index);
					}
				}
			}
		});
	}

	/** Starts the track at index from its beginning (or resumePosition with auto resume). */
	private void play(int index)
	{
		// With no item at the index nothing changes and the old player keeps going.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}
		// The old player is released before the new one is made, so only one ever exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		setState(State.Preparing);
		// Track-changed and now-playing text follow the Preparing state, before any audio plays.
		send(new Intent(BROADCAST_TRACK_CHANGED));
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
		send(text);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// An asset track is opened at folder/uri inside the app's assets; the descriptor's
				// offset and length pick the file out of the package.
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// The descriptor is closed once setDataSource has taken it, even if that call
					// threw.
					afd.close();
				}
			}
			else
			{
				// Any other item is handed to the player by its uri.
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A failure to open or set the source stops playback and broadcasts the error message.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that has since been replaced are ignored.
		if (mp != player)
		{
			return;
		}
		prepared = true;
		// A saved position applies only with auto resume on: paused at 42000 ms,
		// setAutoResume(true), then a new play starts at 42000.
		if (autoResume && resumePosition > 0)
		{
			mp.seekTo(resumePosition);
		}
		resumePosition = 0;
		autoResume = false;
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player)
		{
			return;
		}
		// TRACK_ENDED lets the repeat mode decide: ONE_TRACK gives the same index, which play()
		// restarts from the beginning, and OFF at the last track gives -1.
		int next = playlist != null ? playlist.next(Playlist.AdvanceTrigger.TRACK_ENDED) : -1;
		if (next < 0)
		{
			stop();
		}
		else
		{
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
		{
			fail();
		}
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/** Stops the player, then tells what could not be played (after Stopped, so the message stays shown). */
	private void fail()
	{
		// The title is read before stop() clears currentItem; afterwards it would be the no-track
		// text.
		String message = getString(R.string.error_playing_track, getTrackTitle());
		stop();
		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(error);
	}

	private void pause()
	{
		// Only a playing track pauses; in Preparing, Paused or Stopped the action is ignored.
		if (state == State.Playing)
		{
			player.pause();
			// Kept so a later start with auto resume can seek back here.
			resumePosition = player.getCurrentPosition();
			setState(State.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		resumePosition = 0;
		autoResume = false;
		setState(State.Stopped);
		// Ends the started service; it stays alive while a client is still bound.
		stopSelf();
	}

	private void releasePlayer()
	{
		// Cleared first, so the getters stop reading the player from here on.
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			// Mirrored into the playlist, so whoever holds the playlist sees the player's state.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
	}

	private void send(Intent intent)
	{
		// CATEGORY_DEFAULT lets receivers whose filters list that category match; local broadcasts
		// stay inside the app's process.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public State getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		if (playlist != null)
		{
			// The new playlist takes on the service's state; its current index and modes are kept.
			playlist.playerState = state;
		}
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/** Whether the current track comes by address rather than from the app's assets. */
	public boolean isStreaming()
	{
		return currentItem != null && !currentItem.isAsset();
	}

	public int getPosition()
	{
		// -1 while nothing is prepared; the same holds for getDuration.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis)
	{
		// Ignored before preparation; the broadcast carries the requested position in
		// milliseconds.
		if (prepared)
		{
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			send(intent);
		}
	}

	public String getTrackTitle()
	{
		if (currentItem == null)
		{
			// Stock texts stand in when there is no track or the track's title is null or empty.
			return getString(R.string.no_track);
		}
		if (currentItem.title == null || currentItem.title.length() == 0)
		{
			return getString(R.string.track_has_no_title);
		}
		return currentItem.title;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// OFF without a playlist; setRepeatMode is likewise lost when none is held.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
