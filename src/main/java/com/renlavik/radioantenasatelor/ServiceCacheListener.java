package com.renlavik.radioantenasatelor;

/**
 * Passes status changes of the service's first cache on as STATUS_CHANGE broadcasts.
 */
public class ServiceCacheListener implements AudioCacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService s) {
		service = s;
	}

	@Override
	public void onStatusChanged(String file, CacheStatus status) {
		service.broadcastStatusChange(file, status);
	}
}
