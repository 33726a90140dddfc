package com.renlavik.radioantenasatelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the AudioCacheLoader Service
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;


	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService s) {
		service = s;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String loadedFileName =
					intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			// Only the pending load may replace the cache, so the result of a superseded load is
			// dropped.
			if (loadedFileName != null && loadedFileName.equals(service.pendingLoadName)) {
				//out with the old
				service.loadedFileName = loadedFileName;
				//in with the new
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.renlavik.radioantenasatelor.extra.AUDIO_CACHE");
				//this file no longer has to wait in the queue
				if (loadedFileName
						.equals(service.queuedSaveName)) {
					service.queuedSaveName = "";
				}

				// The loaded map needs its own listener; the one set in onCreate belongs to the
				// map just replaced.
				service.cache.setListener(new LoadedCacheListener(this));


				// LOADED is sent before the loading state is cleared, so a listener that calls
				// requestLoad for this same file is still deduplicated.
				service
						.broadcastLoaded(loadedFileName);

				service.isLoading = false;
				service.pendingLoadName = "";
			}

		} else if ("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String file =
					intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			// On cancel or error, the previous cache and loadedFileName stay in place.
			if (file != null && file.equals(service.pendingLoadName)) {
				service.broadcastCancelled(file);
				service.isLoading = false;
				service.pendingLoadName = "";
			}
		} else if ("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String file =
					intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			if (file != null && file.equals(service.pendingLoadName)) {
				// This broadcast carries an empty FILE extra, not the file name.
				service.broadcastError();
				service.isLoading = false;
				service.pendingLoadName = "";
			}

		}
	}
}
