/*
 * Holds one AudioCacheService and returns it from getService, so a bound client can call it
 * directly.
 */
package com.renlavik.radioantenasatelor;

import android.os.Binder;

/**
 * Gives bound clients the AudioCacheService itself.
 */
public class AudioCacheBinder extends Binder {
	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService s) {
		service = s;
	}

	public AudioCacheService getService() {
		return service;
	}
}
