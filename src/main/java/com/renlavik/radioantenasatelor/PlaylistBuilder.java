package com.renlavik.radioantenasatelor;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

/**
 * Makes a playlist from its name (the playlist id, also its title) and, optionally, the station's
 * four resource arrays. Without them the list is empty, waiting for a manager's EXPAND.
 */
public class PlaylistBuilder {

	private static final String[] NONE = new String[0];
	private String name;
	private String[] files = NONE;
	private String[] titles = NONE;
	private String[] descriptions = NONE;
	private String[] types = NONE;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;

	public PlaylistBuilder(Context context) {
	}

	public PlaylistBuilder setName(String name) {
		this.name = name;
		return this;
	}

	/** Reads the four arrays; a missing one leaves nothing to build. */
	public PlaylistBuilder setResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources resources = context.getResources();
		try {
			String[] resFiles = resources.getStringArray(filesId);
			titles = resources.getStringArray(titlesId);
			descriptions = resources.getStringArray(descriptionsId);
			types = resources.getStringArray(typesId);
			files = resFiles;
		} catch (Resources.NotFoundException e) {
			files = null;
		}
		return this;
	}

	/** AUTOMATIC is the only mode: the managers expand the list; nothing is kept. */
	public PlaylistBuilder setExpandMode(ExpandMode mode) {
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	/** Nothing reads the owner; nothing is kept. */
	public PlaylistBuilder setOwner(String owner) {
		return this;
	}

	/** The playlist, or null when the arrays are missing or differ in length. */
	public Playlist build() {
		Playlist playlist = (files == null) ? null : new PlaylistExpander(name, name)
				.setTracks(new ArrayList<AudioItem>())
				.setResources(files, titles, descriptions, types).expand();
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			playlist.setRepeatMode(repeatMode);
		}
		return playlist;
	}
}
