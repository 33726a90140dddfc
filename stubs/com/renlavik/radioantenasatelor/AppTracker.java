package com.renlavik.radioantenasatelor;

import android.app.Activity;

/**
 * Stand-in for the analytics service (an outside service that is not rebuilt here): it records
 * nothing.
 */
public class AppTracker {

	public static void start(Activity activity) {
	}
}
