package com.renlavik.radioantenasatelor;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URI.
 */
public class NetworkTrackInfoTask extends TrackInfoTask<String> {
	public NetworkTrackInfoTask(Radio152740.TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// The headers form treats the string as a URL, not a file path.
				retriever.setDataSource(params[0], new HashMap<String, String>());
				return readMetadata(retriever);
			} finally {
				retriever.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
