package com.renlavik.radioantenasatelor;

/**
 * What a track info task found: details text and, for a live stream, the server's stats.
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo("");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String details;

	/**
	 * Arguments in the order of the fields of a server's /7.html.
	 */
	public TrackInfo(int currentListeners, int status, int peakListeners,
			int maxListeners, int uniqueListeners, int bitrate, String details) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.details = details;
	}

	public TrackInfo(String details) {
		this(0, 0, 0, 0, 0, 0, details);
	}

	/**
	 * The one "no info" instance; callers compare it by reference.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getDetails() {
		return details;
	}

	public int getStatus() {
		return status;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getBitrate() {
		return bitrate;
	}
}
