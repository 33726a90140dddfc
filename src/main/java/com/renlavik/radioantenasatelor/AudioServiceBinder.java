/*
 * Holds one AudioService and returns it from getService, so a bound client can call it directly.
 */
package com.renlavik.radioantenasatelor;

import android.os.Binder;

/**
 * Gives bound clients the AudioService itself.
 */
public class AudioServiceBinder extends Binder {
	private final AudioService service;

	public AudioServiceBinder(AudioService s) {
		service = s;
	}

	public AudioService getService() {
		return service;
	}
}
