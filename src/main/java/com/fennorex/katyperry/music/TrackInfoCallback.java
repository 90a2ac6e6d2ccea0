/*
 * The callback that delivers a track's tags, where null means there are none.
 */
package com.fennorex.katyperry.music;

/** Receives a track's tags; info is null when there are none. */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
