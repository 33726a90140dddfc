package com.renlavik.radioantenasatelor;

/**
 * Where a track comes from; the names are the strings of R.array.Radio152740_track_types.
 * ASSET: a file under the playlist's folder in assets/; REMOTE: a file on a server; LIVE: a stream.
 */
public enum AudioSource {
	ASSET, REMOTE, LIVE;

	public boolean isLive() {
		return this == LIVE;
	}
}
