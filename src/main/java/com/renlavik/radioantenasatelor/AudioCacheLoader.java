package com.renlavik.radioantenasatelor;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads an AudioCacheMap from the app-private file named by FILENAME and broadcasts it with
 * LOADED, or broadcasts ERROR when the file cannot be read. A file not written yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String FILENAME = "com.renlavik.radioantenasatelor.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(FILENAME);
		final Intent result = new Intent("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(FILENAME, filename);
		// Always a new map: the service sets a listener on the loaded one.
		final AudioCacheMap map = new AudioCacheMap();
		try {
			if (getFileStreamPath(filename).exists()) {
				ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
				try {
					map.items = (HashMap<String, CacheItem>) in.readObject();
				} finally {
					in.close();
				}
			}
			result.putExtra("com.renlavik.radioantenasatelor.extra.AUDIO_CACHE", map);
		} catch (Exception e) {
			e.printStackTrace();
			result.setAction("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
