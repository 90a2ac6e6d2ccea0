/*
 * Reads the player type stored under "player_type" in the default shared preferences, and falls
 * back to STREAM when nothing is stored.
 */
package com.fennorex.katyperry.music;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}
	
	static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
