/*
 * Reads the player type from private preferences, STREAM when unset; a stored name that isn't a
 * PlayerType constant makes valueOf throw.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.Context;

/** The user's player settings, kept in the app's preferences. */
final class PodcastPreferences
{
	private PodcastPreferences() {}

	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(context.getSharedPreferences("com.evteza.ringtonemobilelegendskill.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
