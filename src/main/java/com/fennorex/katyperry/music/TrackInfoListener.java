package com.fennorex.katyperry.music;

/** Receives the result of a track information lookup on the main thread. */
interface TrackInfoListener
{
	/** info is null when the lookup failed, StreamInfo.empty() when it found nothing. */
	void onTrackInfo(StreamInfo info);
}
