package com.renlavik.radioantenasatelor;

/**
 * Updates the cache and tells clients once DeleteFileTask has deleted a cached file.
 */
public class DeleteFileCallback {
	final AudioCacheService service;
	final String uri;
	final String path;

	public DeleteFileCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * A deleted file leaves the item in the cache, no longer complete and READY to download again.
	 */
	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setItemComplete(uri, false);
			service.setItemStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(uri, service.getString(R.string.unable_to_delete_file));
		}
	}
}
