package com.renlavik.radioantenasatelor;

import android.content.Context;

/**
 * Gives a named theme as the colour ThemeHelper.applyTheme paints the action bar with.
 */
public class ThemeProvider {
	/**
	 * "classic" is dark grey; any other name is black.
	 */
	public int getTheme(Context context, String name) {
		return "classic".equals(name) ? 0xFF333333 : 0xFF000000;
	}
}
