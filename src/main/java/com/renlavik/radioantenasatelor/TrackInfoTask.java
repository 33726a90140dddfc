package com.renlavik.radioantenasatelor;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a TrackInfo in the background and hands it, or null for no info, to the callback on the
 * main thread. A cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
	private final Radio152740.TrackInfoCallback callback;

	protected TrackInfoTask(Radio152740.TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}

	/**
	 * Title, artist and album, one a line, as details; null when none was read.
	 */
	static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
		StringBuilder details = new StringBuilder();
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE,
				MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM };
		for (int key : keys) {
			String value = retriever.extractMetadata(key);
			if (value != null && value.length() > 0) {
				if (details.length() > 0) {
					details.append(System.getProperty("line.separator"));
				}
				details.append(value);
			}
		}
		return (details.length() > 0) ? new TrackInfo(details.toString())
				: null;
	}
}
