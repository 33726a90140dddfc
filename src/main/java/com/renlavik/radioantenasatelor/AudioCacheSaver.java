/*
 * Saves a cache map in a background IntentService. The map arrives as a Parcelable extra, and its
 * items HashMap is Java-serialized into the named private file, replacing what was there. A
 * broadcast that carries the filename then reports the outcome.
 */
package com.renlavik.radioantenasatelor;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap from AUDIO_CACHE to the app-private file named by FILENAME and
 * broadcasts SAVED, or ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService {
	private static final String FILENAME = "com.renlavik.radioantenasatelor.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(FILENAME);
		final AudioCacheMap map = intent.getParcelableExtra("com.renlavik.radioantenasatelor.extra.AUDIO_CACHE");
		// The action starts as SAVED and switches to ERROR only on an IOException, so the same
		// intent, filename included, goes out either way.
		final Intent result = new Intent("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(FILENAME, filename);
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				out.writeObject(map.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.setAction("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
