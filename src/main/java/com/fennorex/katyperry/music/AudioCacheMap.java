/*
 * Holds one cache's state: a CacheItem per URL key, giving the downloaded file's path, a pinned
 * flag, a status and the time of the last change in seconds. All access to the items goes through
 * this object's lock. Every change creates the key's item when needed and then calls trim. trim
 * drops the oldest unpinned items until the count is within maxSize, deleting their files outside
 * the lock. save and load turn the items into a JSON array, and back, in the app's private
 * storage.
 */
package com.fennorex.katyperry.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by URL, kept in a JSON file of the app's private files.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String key, String filename, boolean result);
	}
	
	/**
	 * With maxSize 0, every trim removes all unpinned items except the one being changed.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	/** The app's files folder, given once by the cache service; the downloads go below it. */
	private static File baseDirectory;
	
	public DeleteListener deleteListener;
	public CacheStatusListener statusListener;
	
	/**
	 * The most items kept before trim starts dropping them. It counts items, not bytes.
	 */
	private final int maxSize;
	/** In the order the keys were added, so the oldest unpinned item is dropped first. */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	
	public AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}
	
	static synchronized void init(Context context)
	{
		baseDirectory = context.getFilesDir();
	}
	
	/** Takes every item of other, except where this map holds a later change of the same key. */
	public void merge(AudioCacheMap other)
	{
		// The other map is copied under its own lock and merged under this lock afterwards, so the
		// two locks are never held at the same time.
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
			{
				copy.put(e.getKey(), copyOf(e.getValue()));
			}
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : copy.entrySet())
			{
				CacheItem mine = items.get(e.getKey());
				// On equal timestamps the other map wins. For example, mine at 100 against theirs
				// at 100 takes theirs; mine at 120 against theirs at 100 keeps mine.
				if (mine == null || mine.timestamp <= e.getValue().timestamp)
				{
					items.put(e.getKey(), e.getValue());
				}
			}
		}
		// A null keep exempts no key, so only pinned items survive a trim past maxSize.
		trim(null);
	}
	
	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}
	
	/** The item itself, or an empty one when there is none. */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item == null) ? CacheItem.empty() : item;
	}
	
	/** True when the item has a file recorded (whether it is still on disk is the caller's check). */
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.filename.length() > 0;
	}
	
	public synchronized String getFileName(String key)
	{
		CacheItem item = items.get(key);
		// Only the file's last path segment is returned, for example "x.mp3" from
		// "/data/.../audio_cache/x.mp3".
		return (item == null || item.filename.length() == 0) ? "" : new File(item.filename).getName();
	}
	
	/** The path of the key's file; a string that is no key (an item's filename) is given back as it is. */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		return (item == null) ? key : item.filename;
	}
	
	public synchronized CacheItem.Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		return (item == null) ? CacheItem.Status.NONE : item.status;
	}
	
	public void setItemStatus(String key, CacheItem.Status status)
	{
		// Seconds since the epoch, narrowed to int to match the stored timestamp.
		setItemStatus(key, (int) (System.currentTimeMillis() / 1000), status);
	}
	
	/** Sets the status as of timestamp (seconds); a change older than the item's last one is dropped. */
	public void setItemStatus(String key, int timestamp, CacheItem.Status status)
	{
		boolean changed = false;
		synchronized (this)
		{
			CacheItem item = obtain(key);
			// Stale updates are ignored. For example, with the item at 1000, a change stamped 990
			// is dropped, while one stamped 1000 applies.
			if (item != null && timestamp >= item.timestamp)
			{
				item.timestamp = timestamp;
				changed = (item.status != status);
				item.status = status;
			}
		}
		// The listener is told outside the lock, and only when the status actually changed, not on
		// a repeat of the same status.
		if (changed && statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
		trim(key);
	}
	
	/** A download's progress: DOWNLOADING below 100 percent, DOWNLOADED at 100. */
	public void setItemProgress(String key, int percentage)
	{
		// For example, 99 gives DOWNLOADING, while 100 or more gives DOWNLOADED.
		setItemStatus(key, (percentage < 100) ? CacheItem.Status.DOWNLOADING : CacheItem.Status.DOWNLOADED);
	}
	
	public void setPinned(String key, boolean pinned)
	{
		synchronized (this)
		{
			CacheItem item = obtain(key);
			if (item != null)
			{
				item.pinned = pinned;
			}
		}
		trim(key);
	}
	
	public void setItemFilename(String key, String filename)
	{
		synchronized (this)
		{
			CacheItem item = obtain(key);
			if (item != null)
			{
				// Null is stored as "" so isCached and getFileName can call length() without a
				// null check.
				item.filename = (filename == null) ? "" : filename;
			}
		}
		trim(key);
	}
	
	/** The folder the downloads are written to. */
	public String getDirectory()
	{
		return new File(baseDirectory, "audio_cache").getPath();
	}
	
	/** The path a download of key is written to, in the cache folder: a hash of the key and its last path segment. */
	public String getTempPath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0)
		{
			name = name.substring(0, query);
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// The key's hash, as eight hex digits, keeps equal last segments from different URLs
		// apart; a negative hash prints its two's-complement digits.
		return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
	}
	
	/** Writes the items to the app's private file of that name. */
	synchronized void save(Context context, String filename) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, CacheItem> e : items.entrySet())
			{
				CacheItem item = e.getValue();
				JSONObject o = new JSONObject();
				o.put("key", e.getKey());
				o.put("filename", item.filename);
				o.put("pinned", item.pinned);
				o.put("status", item.status.name());
				o.put("timestamp", item.timestamp);
				array.put(o);
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier contents of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
	
	/** Adds the items of the app's private file of that name; FileNotFoundException when there is none. */
	void load(Context context, String filename) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// openFileInput throws FileNotFoundException when the file is missing, which callers tell
		// apart from other failures.
		InputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		try
		{
			// The whole file is read before parsing, and the items are added under the lock in one
			// pass.
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			synchronized (this)
			{
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject o = array.getJSONObject(i);
					CacheItem item = new CacheItem();
					item.filename = o.getString("filename");
					item.pinned = o.getBoolean("pinned");
					// An unknown status name makes valueOf throw IllegalArgumentException, which
					// is reported as an IOException like a JSON error.
					item.status = CacheItem.Status.valueOf(o.getString("status"));
					item.timestamp = o.getInt("timestamp");
					// A key already present is overwritten but keeps its place in the order. load
					// does not trim, so the map can exceed maxSize until the next change.
					items.put(o.getString("key"), item);
				}
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
	
	/** The key's item, made when missing; null for no key. */
	private CacheItem obtain(String key)
	{
		if (key == null || key.length() == 0)
		{
			return null;
		}
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			// A new key goes to the end of the insertion order, so it is the last candidate for
			// trimming.
			items.put(key, item);
		}
		return item;
	}
	
	/** Past maxSize, drops the oldest unpinned items other than keep, deleting their files. */
	private void trim(String keep)
	{
		// Each pass removes at most one item under the lock and then deletes its file outside the
		// lock, until the size is within maxSize.
		while (true)
		{
			String key = null;
			String path = "";
			synchronized (this)
			{
				if (items.size() <= maxSize)
				{
					return;
				}
				Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
				while (key == null && it.hasNext())
				{
					Map.Entry<String, CacheItem> e = it.next();
					// Pinned items and the key just changed are skipped. The first remaining entry
					// in insertion order is the oldest candidate.
					if (!e.getValue().pinned && !e.getKey().equals(keep))
					{
						key = e.getKey();
						path = e.getValue().filename;
						it.remove();
					}
				}
			}
			// When every item is pinned or is keep, the map is left above maxSize.
			if (key == null)
			{
				return;
			}
			// The listener hears only of files that existed; an item with no file, or a missing
			// file, is dropped silently.
			if (path.length() > 0 && new File(path).exists())
			{
				boolean result = new File(path).delete();
				if (deleteListener != null)
				{
					deleteListener.onDelete(key, path, result);
				}
			}
		}
	}
	
	private static CacheItem copyOf(CacheItem item)
	{
		// A field-by-field copy, so the merged maps never share a mutable CacheItem.
		CacheItem copy = new CacheItem();
		copy.filename = item.filename;
		copy.pinned = item.pinned;
		copy.status = item.status;
		copy.timestamp = item.timestamp;
		return copy;
	}
}
