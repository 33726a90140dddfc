/*
 * The only player type; PodcastPreferences stores it by name and falls back to it.
 */
package com.renlavik.radioantenasatelor;

public enum PlayerType {
	STREAM
}
