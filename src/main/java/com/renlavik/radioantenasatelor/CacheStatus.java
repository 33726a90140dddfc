package com.renlavik.radioantenasatelor;

/**
 * Download state of a cached item.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
