/*
 * Opens the URL with MediaMetadataRetriever on the worker thread and returns readMetadata's
 * result. A failure to open or read gives null, and the retriever is always released.
 */
package com.fennorex.katyperry.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads title and bitrate of a track at a URL. */
final class UrlTrackInfoTask
extends TrackInfoTask<String>
{
	UrlTrackInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}
	
	@Override
	protected StreamInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The overload with a header map is the one for network sources; here the map adds no
			// headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// Null tells the listener the lookup failed, which is different from
			// StreamInfo.empty(), meaning nothing was found.
			return null;
		}
		finally
		{
			release(retriever);
		}
	}
}
