/*
 * Runs each request on the IntentService worker thread. It copies an asset or a downloaded track
 * into the public folder for the requested sound type, registers the copy with MediaStore, makes
 * it the system default and reports by local broadcast. onHandleIntent runs these steps in order
 * and records the file and the MediaStore row as each one is created, so a failure at any later
 * step removes exactly what this attempt made before ERROR is sent. copy moves the bytes through a
 * ".part" file and takes the MIME type from the HTTP answer or from the file name.
 */
package com.fennorex.katyperry.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with nothing set.
 */
public class SetRingtoneService
extends IntentService
{
	/**
	 * Serves as both the worker thread name and the log tag.
	 */
	private static final String CLASS_NAME = SetRingtoneService.class.getSimpleName();
	private static final String PREFIX = "com.devstudio.katyperry.music.SetRingtoneService.";
	
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/**
	 * Optional asset subfolder; when it is absent or empty, the item's uri is an asset path from
	 * the assets root.
	 */
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/**
	 * Takes a RingtoneManager.TYPE_* value; when it is missing, TYPE_RINGTONE is used.
	 */
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * Every request ends in one of these two actions, and neither carries extras.
	 */
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	
	/**
	 * Applies to both the connect and the read of an HTTP copy, so a silent server fails the
	 * request after 30 s instead of holding the worker thread.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	
	public SetRingtoneService()
	{
		super(CLASS_NAME);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		ContentResolver resolver = getContentResolver();
		File file = null;
		// Set once MediaStore accepts the row; the catch block deletes a row only when this
		// attempt inserted one.
		Uri uri = null;
		try
		{
			// The folder follows the type, e.g. TYPE_ALARM gives Alarms. A missing folder is
			// created with its parents, and if that fails the request stops before anything is
			// written.
			File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("cannot create " + dir);
			}
			// The same source address always gives the same name, so setting a track again
			// replaces the earlier copy.
			File target = new File(dir, getFileName(item));
			String mimeType = copy(item, folder, target);
			// only now is the file this attempt's own copy, to remove should a later step fail
			file = target;
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Uses the file name when the item has no title or an empty one.
			values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			// For the three known types exactly one flag is true; any other type value sets all
			// three false, and the file still goes to Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// a row left by an earlier copy of the same file is replaced
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
			// A null answer from insert is handled like an exception, so the copied file is
			// removed.
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
			{
				throw new IOException("MediaStore did not take " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// the system ignores a sound it cannot read, without telling
			if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			{
				throw new IOException("the system did not take " + uri);
			}
			broadcast(RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			Log.w(CLASS_NAME, "unable to set sound type " + type, e);
			// The row is deleted before the file, so MediaStore is never left pointing at a path
			// that is gone.
			if (uri != null)
			{
				resolver.delete(uri, null, null);
			}
			if (file != null)
			{
				file.delete();
			}
			broadcast(ERROR);
		}
	}
	
	/**
	 * Every type other than notification or alarm, including TYPE_ALL or an unknown value, maps to
	 * Ringtones.
	 */
	private static String getDirectory(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
	
	/** The last part of the item's address, with characters unsafe in a file name replaced. */
	private static String getFileName(AudioItem item)
	{
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "sound";
		}
		// Every other character becomes "_", e.g. "my song (1).mp3" → "my song _1_.mp3", so the
		// name can hold no path separator.
		return name.replaceAll("[^A-Za-z0-9._ -]", "_");
	}
	
	/** Copies the item's audio to file (first to a temporary file beside it); returns its MIME type. */
	private String copy(AudioItem item, String folder, File file)
	throws IOException
	{
		String mimeType = null;
		InputStream in;
		HttpURLConnection connection = null;
		if (item.isAsset())
		{
			in = getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
		}
		else if (item.isShareableUrl())
		{
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Only 2xx answers pass: 404 / 100 = 4 fails, while 204 / 100 = 2 passes.
			if (connection.getResponseCode() / 100 != 2)
			{
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
			}
			String contentType = connection.getContentType();
			// The server's type is kept only when it is an audio type, with its parameters
			// dropped, e.g. "audio/mpeg; charset=x" → "audio/mpeg". Any other type leaves the
			// choice to the file name.
			if (contentType != null && contentType.startsWith("audio/"))
			{
				mimeType = contentType.split(";")[0].trim();
			}
			in = connection.getInputStream();
		}
		else
		{
			throw new IOException("no audio to copy at " + item.uri);
		}
		// Bytes go to a sibling ".part" file, so the target appears only as a whole file, after
		// the rename below.
		File part = new File(file.getPath() + ".part");
		try
		{
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			// A failed transfer leaves no partial file, and the exception still reaches
			// onHandleIntent.
			part.delete();
			throw e;
		}
		finally
		{
			// Runs on success and on failure alike.
			in.close();
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		// An earlier copy at the target is removed first, so the rename never has to replace an
		// existing file; if either step fails, the ".part" file is dropped.
		if ((file.exists() && !file.delete()) || !part.renameTo(file))
		{
			part.delete();
			throw new IOException("cannot write " + file);
		}
		if (mimeType == null)
		{
			// Guessed from the extension of the cleaned name when the server sent no audio type or
			// the item is an asset.
			mimeType = URLConnection.guessContentTypeFromName(file.getName());
		}
		return (mimeType != null) ? mimeType : "audio/*";
	}
	
	private void broadcast(String action)
	{
		Intent intent = new Intent(action);
		// LocalBroadcastManager matches categories, so a receiver's filter must list
		// CATEGORY_DEFAULT to hear these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
