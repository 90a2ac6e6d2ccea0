/*
 * Carries lookup results from the info tasks to their listener. The title is fixed at construction
 * and is never null; the numbers are filled in afterwards and stay 0 when unknown.
 */
package com.fennorex.katyperry.music;

/** What a lookup found about a track or stream: title, bitrate and, for a Shoutcast stream, status and listeners. */
final class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo("");
	
	/** 1 when the stream is online. */
	int status;
	int currentListeners, uniqueListeners, peakListeners, maxListeners;
	/** In kbps. */
	int bitrate;
	private final String streamTitle;
	
	StreamInfo(String streamTitle)
	{
		this.streamTitle = (streamTitle != null) ? streamTitle : "";
	}
	
	/** The song or track title; "" when unknown. */
	String getStreamTitle()
	{
		return streamTitle;
	}
	
	/** The one shared instance that stands for "nothing found". */
	static StreamInfo empty()
	{
		return EMPTY;
	}
}
