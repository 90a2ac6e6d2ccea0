/*
 * Downloads files over HTTP on one worker thread, one after another, as asked by start intents
 * that carry a source address and a target path. Each request becomes a Download, kept by address
 * in downloads and queued on the executor. The worker broadcasts DOWNLOADING, throttled PROGRESS,
 * then one of DOWNLOADED, CANCELLED or ERROR, each carrying the address, the path and the cache
 * filename. A CANCEL intent only sets a flag that the worker checks between reads. When a download
 * ends the worker posts back to the main thread, which drops the entry and stops the service once
 * none remain.
 */
package com.fennorex.katyperry.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and broadcasts how it goes.
 */
public class FileDownloader
extends Service
{
	private static final String PREFIX = "com.example.katyperry.music.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	
	/**
	 * Progress goes out at most once per 250 ms: a fast link reading many 8 KB buffers a second
	 * still gives about four progress broadcasts a second.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;
	
	/** Queued and running downloads by address; touched on the main thread only. */
	private final Map<String, Download> downloads = new HashMap<>();
	private ExecutorService executor;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	/**
	 * stopSelf(lastStartId) stops only when no newer start has arrived since, so a request that
	 * comes in late keeps the service running.
	 */
	private int lastStartId;
	
	/** One download; cancelled is checked between reads. */
	private final class Download
	implements Runnable
	{
		final Intent request;
		final String from;
		final String to;
		/**
		 * Volatile because the main thread sets it and the worker reads it.
		 */
		volatile boolean cancelled;
		
		Download(Intent request)
		{
			this.request = request;
			from = request.getStringExtra(EXTRA_FROM_URI);
			to = request.getStringExtra(EXTRA_TO_PATH);
		}
		
		@Override
		public void run()
		{
			try
			{
				// A download cancelled while still queued opens no connection.
				if (cancelled)
				{
					send(this, BROADCAST_CANCELLED);
				}
				else
				{
					send(this, BROADCAST_DOWNLOADING);
					fetch(this);
				}
			}
			finally
			{
				// Posted back even when the fetch throws, because downloads may be touched only on
				// the main thread.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						finished(Download.this);
					}
				});
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		// A cancel for an unknown address with nothing queued stops the service, since this start
		// would otherwise leave it running.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			Download download = downloads.get(from);
			if (download != null)
			{
				download.cancelled = true;
			}
			else if (downloads.isEmpty())
			{
				stopSelf(startId);
			}
		}
		else if (from != null && intent.getStringExtra(EXTRA_TO_PATH) != null)
		{
			Download download = new Download(intent);
			// A second request for the same address replaces the map entry, but both still run in
			// turn on the worker.
			downloads.put(from, download);
			executor.execute(download);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		// Every download is flagged, and shutdown still lets queued tasks run, so each one ends
		// with a CANCELLED broadcast.
		for (Download download : downloads.values())
		{
			download.cancelled = true;
		}
		executor.shutdown();
		super.onDestroy();
	}
	
	private void finished(Download download)
	{
		// Removes the entry only while it still holds this very download, not a newer one for the
		// same address.
		if (downloads.get(download.from) == download)
		{
			downloads.remove(download.from);
		}
		if (downloads.isEmpty())
		{
			stopSelf(lastStartId);
		}
	}
	
	/** Runs on the worker: fetches the address into the file and broadcasts the outcome. */
	private void fetch(Download download)
	{
		File file = new File(download.to);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(download.from).openConnection();
			// Connecting may take 15 s and each read 30 s; a timeout surfaces as an IOException
			// and ends in an ERROR broadcast.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = download.request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 is an error: a 404 gives "HTTP 404" followed by the
			// server's message.
			if (code / 100 != 2)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = download.request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null)
			{
				// "audio/MPEG; charset=x" becomes "audio/mpeg", which is compared
				// case-insensitively with each refused type.
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				for (String r : refused)
				{
					if (mime.equals(r.toLowerCase(Locale.US)))
					{
						throw new IOException("Unacceptable content type " + mime);
					}
				}
			}
			// -1 when the server gives no length; progress broadcasts pass it on unchanged.
			long total = connection.getContentLength();
			File parent = file.getParentFile();
			if (parent != null)
			{
				// A directory that cannot be made makes the FileOutputStream below fail, which is
				// reported as an ERROR.
				parent.mkdirs();
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			long done = 0;
			try
			{
				byte[] buffer = new byte[8192];
				long lastProgress = 0;
				int n;
				// Cancel is checked before every read, so it takes effect at the next 8 KB buffer.
				while (!download.cancelled && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgress = now;
						sendProgress(download, done, total);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			if (download.cancelled)
			{
				// The partial file is removed before CANCELLED goes out.
				file.delete();
				send(download, BROADCAST_CANCELLED);
			}
			else
			{
				// A last progress with the full count, since the throttle may have skipped the
				// latest one.
				sendProgress(download, done, total);
				send(download, BROADCAST_DOWNLOADED);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// The partial file goes on any failure, and a failure after a cancel is reported as
			// CANCELLED, not ERROR.
			file.delete();
			if (download.cancelled)
			{
				send(download, BROADCAST_CANCELLED);
			}
			else
			{
				Intent broadcast = broadcast(download, BROADCAST_ERROR);
				// Falls back to the exception's toString when it has no message.
				broadcast.putExtra(EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	private Intent broadcast(Download download, String action)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, download.from);
		broadcast.putExtra(EXTRA_TO_PATH, download.to);
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, download.request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return broadcast;
	}
	
	private void send(Download download, String action)
	{
		Intent broadcast = broadcast(download, action);
		// Only DOWNLOADED carries the autoplay flag (false when absent) and the autoplay intent
		// along to the receiver.
		if (BROADCAST_DOWNLOADED.equals(action))
		{
			broadcast.putExtra(EXTRA_AUTOPLAY, download.request.getBooleanExtra(EXTRA_AUTOPLAY, false));
			PendingIntent pi = download.request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			if (pi != null)
			{
				broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
			}
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendProgress(Download download, long done, long total)
	{
		Intent broadcast = broadcast(download, BROADCAST_PROGRESS);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, done);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(broadcast);
	}
}
