package com.renlavik.radioantenasatelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the FileDownloader Service
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;


	public AudioCacheService$FileDownloaderReceiver(AudioCacheService s) {
		service = s;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		String extra; //temp var
		if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
			// Only URIs already in the cache are tracked. Broadcasts for other downloads, or
			// arriving after a new cache without the item was loaded, are ignored.
			if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
				final String filePath = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.TO_PATH");
				service.cache.setItemStatus(extra, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(extra, filePath);
			}
		}
		// The actions differ, so this separate if never runs after the DOWNLOADING branch above.
		if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
			if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
				final String filePath = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.TO_PATH");
				// The item is marked complete before its status changes, so it is already complete
				// once it shows DOWNLOADED.
				service.cache.setItemComplete(extra, true);
				service.cache.setItemStatus(extra, CacheStatus.DOWNLOADED);
				final boolean autoPlay = intent.getBooleanExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", false);
				service.broadcastDownloaded(extra, filePath, autoPlay);
			}
		} else if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.CANCELLED".equals(action)) {
			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
			if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
				// Only the status changes here; no AudioCache CANCELLED broadcast is sent.
				service.cache.setItemStatus(extra, CacheStatus.CANCELLED);
			}
		} else if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.ERROR".equals(action)) {
			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
			if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
				service.cache.setItemStatus(extra, CacheStatus.ERROR);
				final String errorMessage = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.ERROR_MESSAGE");
				// Both error broadcasts leave out the URI. With a message, the message itself goes
				// under the FILE extra; without one, FILE is empty.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorFile(errorMessage);
				} else
					service.broadcastError();
			}
		}
	}
}
