package com.renlavik.radioantenasatelor;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (an outside service that is not rebuilt here): it takes the
 * calls Radio152740 makes at each step of its life and shows no ads.
 */
public class AdManager {

	public static void attachToLayout(Activity activity, LinearLayout layout) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}
}
