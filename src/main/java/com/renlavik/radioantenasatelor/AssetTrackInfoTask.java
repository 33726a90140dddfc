/*
 * Reads the tags of one asset in the background. The asset's descriptor range goes to a
 * MediaMetadataRetriever, and readMetadata turns that retriever into a TrackInfo.
 */
package com.renlavik.radioantenasatelor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags; the descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(Radio152740.TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		try (AssetFileDescriptor afd = params[0]) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				return readMetadata(retriever);
			} finally {
				// Released in finally, so a failed setDataSource or read does not leak the
				// retriever.
				retriever.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a missing params[0] included, gives null instead of throwing.
			return null;
		}
	}
}
