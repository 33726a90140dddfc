package com.renlavik.radioantenasatelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts and notifies clients
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;


	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService s) {
		service = s;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		String extra;//temp var
		if ("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			extra =
					intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			// Only the result of the pending save counts; late results for other names are
			// ignored.
			if (extra != null && extra.equals(service.pendingSaveName)) {
				service.broadcastSaved(extra);
				service.isSaving = false;
				service.pendingSaveName = "";

				//check if there's a load queued
				if (service.queuedSaveName != null && service.queuedSaveName.length() > 0) {
					service.startLoad(service.queuedSaveName);
					service.queuedSaveName = "";
				}

			}
		} else if ("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			extra =
					intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			if (extra != null && extra
					.equals(service.pendingSaveName)) {
				service.broadcastCancelled(extra);
				service.isSaving = false;
				service.pendingSaveName = "";

				//check if there's a load queued
				if (service.queuedSaveName != null && service.queuedSaveName.length() > 0) {
					service.startLoad(service.queuedSaveName);
					service.queuedSaveName = "";
				}

			}
		} else if ("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			extra =
					intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			if (extra != null && extra
					.equals(service.pendingSaveName)) {
				// The ERROR broadcast carries an empty FILE extra, so listeners cannot tell which
				// save failed.
				service.broadcastError();
				service.isSaving = false;
				service.pendingSaveName = "";

				//check if there's a load queued
				if (service.queuedSaveName != null && service.queuedSaveName.length() > 0) {
					service.startLoad(service.queuedSaveName);
					service.queuedSaveName = "";
				}
			}
		}
	}
}
