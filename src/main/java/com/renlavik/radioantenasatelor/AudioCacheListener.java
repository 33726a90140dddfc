package com.renlavik.radioantenasatelor;

/**
 * Told by an AudioCache whenever an item's status is set.
 */
public interface AudioCacheListener {
	void onStatusChanged(String file, CacheStatus status);
}
