/*
 * Reads an asset's metadata on TrackInfoTask's background thread. The retriever is pointed at the
 * asset's part of its file by offset and length, and readMetadata builds the result. Any runtime
 * failure gives null, and the retriever and descriptor are released in every case.
 */
package com.fennorex.katyperry.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads title and bitrate of an asset file; closes the descriptor when done. */
final class AssetTrackInfoTask
extends TrackInfoTask<AssetFileDescriptor>
{
	AssetTrackInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}
	
	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset descriptor can cover only a slice of a larger file, so the start offset and
			// length are passed along with the descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException | RuntimeException e)
			{
				// closing is best effort
			}
		}
	}
}
