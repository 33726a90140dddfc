package com.renlavik.radioantenasatelor;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * An ordered list of tracks with a current index (-1 for none), its play modes and the player state
 * kept with it. The id names the list as "folder/name"; tracks of type ASSET lie in assets/folder.
 */
public class Playlist {

	// Indexes played in SHUFFLE mode, shared by all playlists; reset() clears it.
	private static final Set<Integer> shuffleHistory = new HashSet<Integer>();
	private static final Random random = new Random();

	private final String id;
	private final String title;
	private final String description;
	private final String type;
	private final int position;
	private final List<AudioItem> tracks;
	private int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState state = PlayerState.Idle;

	Playlist(String id, String title, String description, String type, int position, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.type = type;
		this.position = position;
		this.tracks = tracks;
	}

	/** Forgets which tracks shuffling has played. */
	public static void reset() {
		shuffleHistory.clear();
	}

	/** True when both arrays exist with the same, non-zero length. */
	public static boolean isBuiltIn(Context context, int typesId, int filesId) {
		try {
			Resources resources = context.getResources();
			int count = resources.getStringArray(typesId).length;
			return (count > 0) && (count == resources.getStringArray(filesId).length);
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}

	/** The part of the id before '/', e.g. "Radio152740"; "" without one. */
	public String getFolder() {
		int slash = id.indexOf('/');
		return (slash == -1) ? "" : id.substring(0, slash);
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < tracks.size());
	}

	/** Every listed track can be played. */
	public boolean isEnabled(int index) {
		return isValidIndex(index);
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (Objects.equals(tracks.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The other list has this id and all its tracks (by URI) are in this one. */
	public boolean contains(Playlist other) {
		if ((other == null) || !Objects.equals(id, other.id)) {
			return false;
		}
		for (AudioItem item : other.tracks) {
			if (indexOfUri(item.getUri()) == -1) {
				return false;
			}
		}
		return true;
	}

	/** Same id and the same tracks in the same order. */
	public boolean isSameAs(Playlist other) {
		if ((other == null) || !Objects.equals(id, other.id) || (other.tracks.size() != tracks.size())) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!AudioItem.isSameTrack(tracks.get(i), other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next track, in order or shuffled by the playlist mode. Returns false, with the
	 * index unchanged, when there is none: at the end OFF stops and ALL_TRACKS wraps. ONE_TRACK
	 * stays on a track that ended by itself; a MANUAL move goes on as with OFF.
	 */
	public boolean advance(AdvanceReason reason) {
		int count = tracks.size();
		if (count == 0) {
			return false;
		}
		if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.TRACK_ENDED) && isValidIndex(currentIndex)) {
			return true;
		}
		int next;
		if (playlistMode == PlaylistMode.SHUFFLE) {
			next = nextShuffled(count);
		} else {
			next = currentIndex + 1;
			if (next >= count) {
				next = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
			}
		}
		if (next == -1) {
			return false;
		}
		currentIndex = next;
		return true;
	}

	/**
	 * A random index not played yet, or -1 when all were. Under ALL_TRACKS a new round then starts,
	 * avoiding the current track unless it is the only one.
	 */
	private int nextShuffled(int count) {
		if (isValidIndex(currentIndex)) {
			shuffleHistory.add(currentIndex);
		}
		List<Integer> left = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			if (!shuffleHistory.contains(i)) {
				left.add(i);
			}
		}
		if (left.isEmpty()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			shuffleHistory.clear();
			for (int i = 0; i < count; i++) {
				if ((i != currentIndex) || (count == 1)) {
					left.add(i);
				}
			}
		}
		int next = left.get(random.nextInt(left.size()));
		shuffleHistory.add(next);
		return next;
	}

	/** Moves back one track; false at the start unless ALL_TRACKS wraps to the last. */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if ((repeatMode == RepeatMode.ALL_TRACKS) && !tracks.isEmpty()) {
			currentIndex = tracks.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public PlayerState getState() {
		return state;
	}

	public void setPlayerState(PlayerState state) {
		this.state = state;
	}
}
