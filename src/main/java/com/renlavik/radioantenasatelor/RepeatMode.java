/*
 * Decides what Playlist.advance and previous do when a track ends or the list runs out.
 */
package com.renlavik.radioantenasatelor;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
