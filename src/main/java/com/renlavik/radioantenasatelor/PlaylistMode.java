/*
 * Chooses how Playlist.advance picks the next track: in list order or by shuffling.
 */
package com.renlavik.radioantenasatelor;

public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
