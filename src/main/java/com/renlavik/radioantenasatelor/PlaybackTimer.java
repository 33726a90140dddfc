package com.renlavik.radioantenasatelor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread once a second, from a second after start() until stop().
 * Starting again restarts the count instead of adding a second timer.
 */
public class PlaybackTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public PlaybackTimer(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				// Rescheduled first, so a runnable that calls stop() ends the timer.
				handler.postDelayed(this, 1000);
				runnable.run();
			}
		};
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 1000);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
