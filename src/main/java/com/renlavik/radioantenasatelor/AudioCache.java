package com.renlavik.radioantenasatelor;

/**
 * Cached audio files, keyed by the URI they were downloaded from.
 */
public interface AudioCache {
	void setListener(AudioCacheListener l);

	boolean hasItem(String file);

	/** True when the item exists and its download completed. */
	boolean isCached(String file);

	void setItemComplete(String file, boolean isComplete);

	CacheItem getItem(String file);

	CacheStatus getItemStatus(String file);

	String getItemTag(String file);

	void setItemProgress(String file, int progress);

	void setItemStatus(String file, CacheStatus status);

	void setItemPath(String file, String path);

	void setItemProgressStatus(String file, int progress, CacheStatus status);

	String getItemPath(String file);

	/**
	 * The folder the downloaded files go into. Not getCacheDir: AudioCacheService is a Context,
	 * whose getCacheDir() returns a File.
	 */
	String getCacheFolder();

	/** A new file path in the cache folder, keeping the URI's extension. */
	String generatePath(String file);
}
