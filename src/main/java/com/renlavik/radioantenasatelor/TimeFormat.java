package com.renlavik.radioantenasatelor;

import java.util.Locale;

public class TimeFormat {
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours,
					seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
