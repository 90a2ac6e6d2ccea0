/*
 * Base of the lookup tasks. A subclass works in doInBackground and returns a StreamInfo, which
 * onPostExecute passes to the listener on the main thread. readMetadata and release are shared
 * helpers for subclasses that use MediaMetadataRetriever.
 */
package com.fennorex.katyperry.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background lookup of track information that hands its result to a listener on the main thread. */
abstract class TrackInfoTask<Params>
extends AsyncTask<Params, Void, StreamInfo>
{
	private final TrackInfoListener listener;
	
	TrackInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}
	
	/** Not called once the task was cancelled. */
	@Override
	protected void onPostExecute(StreamInfo info)
	{
		listener.onTrackInfo(info);
	}
	
	/** Title and bitrate (kbps) of the retriever's source, or StreamInfo.empty() when it has neither. */
	static StreamInfo readMetadata(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		int bitsPerSecond = 0;
		try
		{
			if (bitrate != null)
			{
				// e.g. "128000" bits per second becomes 128 kbps at the division below.
				bitsPerSecond = Integer.parseInt(bitrate.trim());
			}
		}
		catch (NumberFormatException e)
		{
			// an unreadable bitrate counts as unknown
		}
		// Empty only when there is neither a non-blank title nor a positive bitrate.
		if ((title == null || title.trim().length() == 0) && bitsPerSecond <= 0)
		{
			return StreamInfo.empty();
		}
		StreamInfo info = new StreamInfo(title != null ? title.trim() : "");
		// Integer division truncates, so 127999 gives 127.
		info.bitrate = bitsPerSecond / 1000;
		return info;
	}
	
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// Any exception from release is ignored, so a finally block that calls this cannot
			// replace the result.
			retriever.release();
		}
		catch (Exception e)
		{
			// nothing more to free
		}
	}
}
