/*
 * Holds one playlist's tracks, the index of the current track and its repeat and shuffle modes,
 * and works out which track comes next. previous and next step through the play order, which is
 * the track order or shuffleOrder, and shuffling() rebuilds shuffleOrder whenever its size no
 * longer matches the tracks. Builder makes a playlist from four parallel arrays, Expander fills a
 * Builder the same way with cancel checks for the playlist manager, and Storage saves a playlist
 * to a private JSON file and loads it back. The public constructor copies the playlist a Storage
 * has loaded.
 */
package com.fennorex.katyperry.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The tracks of one player screen, with the current track and the repeat and shuffle modes. */
public class Playlist
{
	/** Version of the playlists built here; a playlist is the same list when id and version match. */
	private static final int VERSION = 1;

	/**
	 * Shared by all playlists; init() creates it lazily under the class lock.
	 */
	private static Random random;

	public List<AudioItem> items = new ArrayList<AudioItem>();
	/** Track indices in the order they play while shuffle is on. */
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	public String id;
	public int version;
	public String title, description, category, imageUrl;
	/** Asset folder of the tracks, e.g. "Audio619854/playlist_1067251_872899_619854". */
	public String folder;
	/**
	 * Kept in step by AudioService.setState and setPlaylist.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	/**
	 * -1 means no track is chosen; setCurrentIndex stores any value without checking it.
	 */
	private int currentIndex = -1;

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** AUTOMATIC: the manager expands a stale list by itself; MANUAL: only on refresh. */
	public enum UpdateMode
	{
		AUTOMATIC, MANUAL
	}

	/** Why the next track is wanted: the user asked, or the playing track ended. */
	public enum AdvanceTrigger
	{
		MANUAL, TRACK_ENDED
	}

	private Playlist()
	{
	}

	/** The playlist that a Storage has loaded. */
	public Playlist(Storage loaded, Context ctx)
	{
		Playlist src = loaded.playlist;
		// A new list holding the same items, so later changes to the list itself do not reach the
		// loaded one.
		items = new ArrayList<AudioItem>(src.items);
		id = src.id;
		version = src.version;
		title = src.title;
		description = src.description;
		category = src.category;
		imageUrl = src.imageUrl;
		folder = src.folder;
		repeatMode = src.repeatMode;
		shuffleMode = src.shuffleMode;
		// A saved index out of range becomes -1.
		currentIndex = isValidIndex(src.currentIndex) ? src.currentIndex : -1;
		// shuffleOrder is not saved, so it is rebuilt here: a fresh random order when shuffling,
		// 0..n-1 otherwise.
		resetOrder();
	}

	/** Makes the random source that shuffle() uses. */
	static synchronized void init()
	{
		if (random == null)
		{
			random = new Random();
		}
	}

	/** Whether the list can go through the playlist manager: the device has a network connection. */
	static boolean isExpandable(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public int size()
	{
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	/** The item at the index, or null when there is none. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** The index of the current track, -1 when there is none. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// False for -1 even while currentIndex is -1.
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** Makes a new random shuffleOrder of all tracks. */
	public void shuffle()
	{
		init();
		List<Integer> order = naturalOrder();
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/** Same list: same id and version. */
	public boolean isSame(Playlist other)
	{
		return other != null && version == other.version && (id == null ? other.id == null : id.equals(other.id));
	}

	/** Moves to the track before the current one (in shuffle order when shuffling), from the first to the last. */
	public int previous()
	{
		int n = size();
		if (n == 0)
		{
			return -1;
		}
		// With no current track position gives -1, so pos is -2 and wraps to the last place; from
		// the first place it also wraps to the last.
		int pos = position(currentIndex) - 1;
		if (pos < 0)
		{
			pos = n - 1;
		}
		currentIndex = indexAt(pos);
		return currentIndex;
	}

	/**
	 * Moves to the next track (in shuffle order when shuffling). A user's request wraps from the last
	 * track to the first. At a track's end ONE_TRACK stays, ALL_TRACKS wraps, and OFF at the last
	 * track gives -1 and keeps the index.
	 */
	public int next(AdvanceTrigger trigger)
	{
		int n = size();
		if (n == 0)
		{
			return -1;
		}
		boolean ended = trigger == AdvanceTrigger.TRACK_ENDED;
		// ONE_TRACK holds only at a track's end with a valid current track; a user's next still
		// moves on.
		if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		// With no current track pos becomes 0, the first place. With 3 tracks in order at index 2,
		// pos 3 wraps to 0 for MANUAL or ALL_TRACKS, and TRACK_ENDED with OFF gives -1 and leaves
		// the index at 2.
		int pos = position(currentIndex) + 1;
		if (pos >= n)
		{
			if (ended && repeatMode == RepeatMode.OFF)
			{
				return -1;
			}
			pos = 0;
		}
		currentIndex = indexAt(pos);
		return currentIndex;
	}

	/** Where the track is in the playing order, -1 when it is not in the list. */
	private int position(int index)
	{
		if (!isValidIndex(index))
		{
			return -1;
		}
		// Shuffled, the place is found by searching shuffleOrder: with order [2, 0, 1], index 0 is
		// at place 1.
		return shuffling() ? shuffleOrder.indexOf(index) : index;
	}

	/** The track at a place in the playing order. */
	private int indexAt(int pos)
	{
		return shuffling() ? shuffleOrder.get(pos) : pos;
	}

	/** Whether shuffle is on; a shuffleOrder that no longer fits the tracks is made again. */
	private boolean shuffling()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return false;
		}
		// After the number of tracks changes, a new random order replaces the old, so the next
		// track is chosen from the new order.
		if (shuffleOrder == null || shuffleOrder.size() != size())
		{
			shuffle();
		}
		return true;
	}

	private List<Integer> naturalOrder()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++)
		{
			order.add(i);
		}
		return order;
	}

	private void resetOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			shuffle();
		}
		else
		{
			// Sequential play keeps shuffleOrder as 0..n-1.
			shuffleOrder = naturalOrder();
		}
	}

	/** Makes a playlist from the track arrays, or an empty one that the manager expands. */
	public static class Builder
	{
		/** The asset folder of the tracks; it is also the playlist's id. */
		public String path;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public SourceType sourceType = SourceType.MANAGER;

		private String id, title, description, category, imageUrl;
		private int version;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/** RESOURCES: the tracks come from the resource arrays; MANAGER: the playlist manager fills them in. */
		public enum SourceType
		{
			RESOURCES, MANAGER
		}

		/** Nothing is read from the context: the tracks come through setTracks or the manager. */
		public Builder(Context ctx)
		{
			// This builder has no id, so build() uses path as the id and the version is VERSION.
			this(null, VERSION);
		}

		/** A builder for the expander: the id is the asset folder. */
		private Builder(String id, int version)
		{
			this.id = id;
			this.version = version;
			path = id;
		}

		/** Takes the tracks from the four parallel arrays (types "asset", "url", "stream"). */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			tracks.clear();
			// files sets the number of tracks; shorter titles, descriptions or types arrays give
			// null for the missing entries.
			for (int i = 0; i < files.length; i++)
			{
				addTrack(i, files, titles, descriptions, types);
			}
		}

		private void addTrack(int i, String[] files, String[] titles, String[] descriptions, String[] types)
		{
			tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
		}

		private static String at(String[] values, int i)
		{
			return values != null && i < values.length ? values[i] : null;
		}

		public Playlist build()
		{
			Playlist p = new Playlist();
			// Falls back to path when no id was given; the folder is always path.
			p.id = id != null ? id : path;
			p.version = version;
			p.folder = path;
			p.title = title;
			p.description = description;
			p.category = category;
			p.imageUrl = imageUrl;
			// A copy, so a later setTracks does not change a playlist already built.
			p.items = new ArrayList<AudioItem>(tracks);
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			p.resetOrder();
			return p;
		}
	}

	/** Saves a playlist to, and loads one from, a JSON file in the app's private files. */
	public static class Storage
	{
		/**
		 * Volatile so another thread can cancel while load or save runs.
		 */
		public volatile State state = State.QUEUED;
		/** When the file was saved (milliseconds since 1970). */
		public long timestamp;
		private Playlist playlist;

		public enum State
		{
			QUEUED, RUNNING, DONE, CANCELLED, FAILED
		}

		/** A storage to load into. */
		public Storage()
		{
		}

		/** A storage that saves the given playlist. */
		public Storage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		private void moveTo(State next)
		{
			// Once CANCELLED the state is never changed to RUNNING or DONE.
			if (!isCancelled())
			{
				state = next;
			}
		}

		/** Reads the file; throws FileNotFoundException when there is none. Stops when cancelled. */
		public void load(Context ctx, String filename) throws IOException
		{
			moveTo(State.RUNNING);
			try
			{
				JSONObject o = new JSONObject(read(ctx.openFileInput(filename)));
				Playlist p = new Playlist();
				// Optional fields read back as null when missing from the file.
				p.id = o.optString("id", null);
				// version, currentIndex, the two modes, items and timestamp are required: a
				// missing one throws JSONException, which ends as FAILED and an IOException.
				p.version = o.getInt("version");
				p.title = o.optString("title", null);
				p.description = o.optString("description", null);
				p.category = o.optString("category", null);
				p.imageUrl = o.optString("imageUrl", null);
				p.folder = o.optString("folder", null);
				p.currentIndex = o.getInt("currentIndex");
				// An unknown mode or type name throws IllegalArgumentException, which is also
				// turned into FAILED and an IOException.
				p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
				JSONArray a = o.getJSONArray("items");
				for (int i = 0; i < a.length(); i++)
				{
					if (isCancelled())
					{
						// Cancelled partway: returns without setting playlist or timestamp, so
						// nothing half-read is kept.
						return;
					}
					JSONObject t = a.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.items.add(item);
				}
				timestamp = o.getLong("timestamp");
				// The playlist is kept only after every field has been read.
				playlist = p;
				moveTo(State.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = State.FAILED;
				throw new IOException("bad playlist file " + filename, e);
			}
			catch (IOException e)
			{
				state = State.FAILED;
				throw e;
			}
		}

		/** Writes the playlist, stamped with the time now. */
		public void save(Context ctx, String filename) throws IOException
		{
			moveTo(State.RUNNING);
			try
			{
				long now = System.currentTimeMillis();
				JSONObject o = new JSONObject();
				o.put("id", playlist.id);
				o.put("version", playlist.version);
				o.put("title", playlist.title);
				o.put("description", playlist.description);
				o.put("category", playlist.category);
				o.put("imageUrl", playlist.imageUrl);
				o.put("folder", playlist.folder);
				o.put("currentIndex", playlist.currentIndex);
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("timestamp", now);
				JSONArray a = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					t.put("description", item.description);
					t.put("type", item.type.name());
					a.put(t);
				}
				o.put("items", a);
				OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					// Written as UTF-8, which read decodes again.
					out.write(o.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				// The same time that was written into the file.
				timestamp = now;
				moveTo(State.DONE);
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException("cannot write playlist " + filename, e);
			}
			catch (IOException e)
			{
				state = State.FAILED;
				throw e;
			}
		}

		private static String read(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					bytes.write(buffer, 0, n);
				}
				return bytes.toString("UTF-8");
			}
			finally
			{
				// The stream is closed even when a read fails.
				in.close();
			}
		}
	}

	/** Builds a playlist's tracks from the resource arrays for the playlist manager; can be cancelled between rows. */
	public static class Expander
	{
		public String title, description, category, imageUrl;
		/**
		 * Volatile so cancel from another thread is seen between rows.
		 */
		public volatile State state = State.QUEUED;
		private final String id;
		private final int version;

		public enum State
		{
			QUEUED, RUNNING, DONE, CANCELLED
		}

		public Expander(String id, int version)
		{
			this.id = id;
			this.version = version;
		}

		/** A builder holding the rows made before any cancel; build() gives the playlist with this id and version. */
		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancel made before expand keeps CANCELLED, and an empty builder is still returned.
			if (!isCancelled())
			{
				state = State.RUNNING;
			}
			// The builder carries the expander's id and version, so build() gives a list that
			// isSame finds equal to one built with the same id and version, with the folder set to
			// that id.
			Builder builder = new Builder(id, version);
			builder.sourceType = Builder.SourceType.RESOURCES;
			builder.title = title;
			builder.description = description;
			builder.category = category;
			builder.imageUrl = imageUrl;
			// Cancel is checked before each row, so a cancel leaves the rows added so far.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				builder.addTrack(i, files, titles, descriptions, types);
			}
			if (!isCancelled())
			{
				state = State.DONE;
			}
			return builder;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
