/*
 * Bridges a StreamMetadataReader to the activity for one item. Each metadata update is handed to
 * showStreamTitle together with that item, while header text is kept in lastHtml only for header
 * types -3 and -1.
 */
package com.fennorex.katyperry.music;

/**
 * Passes stream metadata on to the activity and keeps the header text for some header types.
 */
final class Audio619854_StreamMetadataListener implements StreamMetadataReader.Listener
{
	final Audio619854 audio;
	final AudioItem item;
	
	Audio619854_StreamMetadataListener(Audio619854 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata info)
	{
		Audio619854.showStreamTitle(audio, item, info);
	}
	
	@Override
	public final void onHeader(String shoutcastHeader, int headerItemType)
	{
		// Only types -3 and -1 store the header; every other type is ignored.
		switch (headerItemType)
		{
		case -3:
		case -1:
			audio.lastHtml = shoutcastHeader;
			break;
		}
	}
}
