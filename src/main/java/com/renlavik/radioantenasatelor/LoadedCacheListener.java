package com.renlavik.radioantenasatelor;

/**
 * Passes status changes of a loaded cache on as the service's STATUS_CHANGE broadcasts.
 */
public class LoadedCacheListener implements AudioCacheListener {
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver r) {
		receiver = r;
	}

	@Override
	public void onStatusChanged(String file, CacheStatus status) {
		receiver.service.broadcastStatusChange(file, status);
	}
}
