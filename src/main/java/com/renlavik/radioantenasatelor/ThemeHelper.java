package com.renlavik.radioantenasatelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar look of the station's screens: its name as the title and the theme's colour.
 */
public final class ThemeHelper {
	/**
	 * The application theme from the manifest.
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * Every theme shows the same station name.
	 */
	public static String getStationName(Context context, int theme) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Paints the bar in a colour from ThemeProvider. homeAsUp shows the up arrow that
	 * handleMenuItem answers.
	 */
	public static void applyTheme(ActionBar actionBar, boolean homeAsUp,
			int color) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	public static void applyActionBarTheme(Activity activity,
			ActionBar actionBar, int theme) {
		actionBar.setTitle(getStationName(activity, theme));
	}

	/**
	 * Shows the title. Called from onStart without a null check, so a missing bar is skipped.
	 */
	public static void applyActionBarStyle(ActionBar actionBar, int theme) {
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	/**
	 * Home (the up arrow) finishes the activity; any other item is not handled.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
