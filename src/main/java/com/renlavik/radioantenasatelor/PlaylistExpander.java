package com.renlavik.radioantenasatelor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new playlist from a given one's data and tracks plus the entries of four parallel
 * resource arrays. cancel() may come from another thread.
 */
public class PlaylistExpander {

	private final String id;
	private final String title;
	private String description;
	private String type;
	private List<AudioItem> tracks;
	private int position;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] types;
	private volatile TaskState state = TaskState.IDLE;

	public PlaylistExpander(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setType(String type) {
		this.type = type;
		return this;
	}

	public PlaylistExpander setTracks(List<AudioItem> tracks) {
		this.tracks = tracks;
		return this;
	}

	public PlaylistExpander setPosition(int position) {
		this.position = position;
		return this;
	}

	/** Parallel arrays: file URI, title, description and AudioSource name of each track. */
	public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	/**
	 * A new playlist with the given tracks, then one item per resource entry. Null when the arrays
	 * differ in length or the expander was cancelled.
	 */
	public Playlist expand() {
		if (!moveTo(TaskState.RUNNING) || (titles.length != files.length)
				|| (descriptions.length != files.length) || (types.length != files.length)) {
			moveTo(TaskState.IDLE);
			return null;
		}
		List<AudioItem> items = new ArrayList<AudioItem>(tracks);
		moveTo(TaskState.EXPANDING);
		for (int i = 0; (i < files.length) && !isCancelled(); i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioSource.valueOf(types[i])));
		}
		return moveTo(TaskState.IDLE) ? new Playlist(id, title, description, type, position, items) : null;
	}

	// Keeps CANCELLED once set.
	private boolean moveTo(TaskState next) {
		if (state == TaskState.CANCELLED) {
			return false;
		}
		state = next;
		return true;
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isExpanding() {
		return state == TaskState.EXPANDING;
	}
}
