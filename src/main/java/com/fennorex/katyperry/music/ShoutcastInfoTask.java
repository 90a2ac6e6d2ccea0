/*
 * Fetches the Shoutcast status page from the same host and port as a stream and turns its one
 * comma-separated line into a StreamInfo. doInBackground does the network work on the task's
 * worker thread, with a size cap and cancel checks, and then hands the text to parse. parse is
 * static and needs no connection. Every failure, from a bad URL to a bad number, becomes null,
 * which the listener receives as a failed lookup.
 */
package com.fennorex.katyperry.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Reads the Shoutcast status page (7.html) of a live stream's server; answers null when it cannot. */
final class ShoutcastInfoTask
extends TrackInfoTask<String>
{
	private static final int TIMEOUT_MILLIS = 15000;
	/** The page is one short line; a server that sends its stream instead is not read on. */
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	
	ShoutcastInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}
	
	@Override
	protected StreamInfo doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(uris[0]);
			URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast gives the status page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any answer other than 200, redirects included, gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The cap is checked before each read, so up to 16384 + 4095 = 20479 bytes can be
			// kept. A cancelled task stops reading early.
			while (!isCancelled() && content.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
			{
				content.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return parse(content.toString("UTF-8"));
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	/**
	 * The body of 7.html is "current listeners,status,peak,max,unique listeners,bitrate,song title"
	 * (the title may hold commas). Null when the line is short or a number is not one.
	 */
	static StreamInfo parse(String html)
	{
		if (html == null)
		{
			return null;
		}
		String body = html;
		// Tags are found without regard to case; when there is no "<body" tag, the whole text is
		// taken as the line.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");
		if (start >= 0)
		{
			start = lower.indexOf('>', start) + 1;
			int end = lower.indexOf("</body", start);
			// When "</body" is missing, the slice runs to the end of the text.
			body = html.substring(start, (end >= 0) ? end : html.length());
		}
		// The limit of 7 keeps any further commas inside the title, e.g. "5,1,10,100,4,128,Song,
		// Live" gives the title "Song, Live".
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			StreamInfo info = new StreamInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
