package com.renlavik.radioantenasatelor;

import android.graphics.Color;

public final class ColorUtils {
	/**
	 * Parses "#RRGGBB", "#AARRGGBB" or a colour name. Any bad input, null and "" included, throws
	 * IllegalArgumentException.
	 */
	public static int parseColor(String color) {
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Unknown color: " + color, e);
		}
	}
}
