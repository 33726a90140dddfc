package com.renlavik.radioantenasatelor;

/**
 * Phases of PlaylistLoader and PlaylistExpander. IDLE: not started or done. CANCELLED, set from
 * another thread, stops the task and stays.
 */
public enum TaskState {
	IDLE, RUNNING, LOADING, EXTRACTING, EXPANDING, CANCELLED
}
