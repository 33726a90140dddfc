package com.renlavik.radioantenasatelor;

import android.content.Context;

public class PodcastPreferences {
	/**
	 * The player type stored by enum name under PLAYER_TYPE, beside the screen's playlist and
	 * repeat modes; STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences(
				"com.renlavik.radioantenasatelor.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
