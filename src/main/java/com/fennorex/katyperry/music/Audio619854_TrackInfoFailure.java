/*
 * Failure path for a track-info lookup. It removes dialog 3 and shows unable_to_get_track_info as
 * a long toast; it clears no pending item or info task.
 */
package com.fennorex.katyperry.music;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio619854_TrackInfoFailure implements Runnable
{
	final Audio619854 audio;
	
	Audio619854_TrackInfoFailure(Audio619854 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
