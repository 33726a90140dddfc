package com.renlavik.radioantenasatelor;

/**
 * States of the AudioService player; the names travel in STATE_CHANGED broadcasts.
 */
public enum PlayerState {
	Idle, Preparing, Playing, Paused, Stopped
}
