package com.renlavik.radioantenasatelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part, as Android does it for this app (here Robolectric): starts the screen
 * with one real AudioService bound to it, and runs each service the app starts by its real class,
 * delivering broadcasts on the main looper, until nothing is pending. No app logic.
 */
final class RadioHost {
	static final String STREAM = "http://localhost:18000/stream";
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	AudioCacheService cacheService;
	ActivityController<Radio152740> controller;
	private int startId;

	RadioHost() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
				new ShadowMediaPlayer.MediaInfo(3600000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Launches the screen as the launcher does and runs what it starts. */
	Radio152740 start() {
		controller = Robolectric.buildActivity(Radio152740.class).setup();
		run();
		return controller.get();
	}

	/** Runs every started service by its class, with broadcasts delivered, until none is pending. */
	@SuppressWarnings("unchecked")
	void run() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, ++startId);
			} else if (name.equals(AudioCacheService.class.getName())) {
				if (cacheService == null) {
					cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
				}
				cacheService.onStartCommand(intent, 0, ++startId);
			} else {
				try {
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
							.create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Runs services and waits for background tasks until done holds, for ten seconds at most. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			run();
			Thread.sleep(10);
		}
		run();
	}
}
