package com.renlavik.radioantenasatelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules that AudioService's NEXT/PREVIOUS/track end and the screen's reload rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Before
	public void setUp() {
		Playlist.reset();
	}

	// Built as the managers' EXPAND builds it.
	static Playlist list(String id, String... uris) {
		int n = uris.length;
		String[] titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			titles[i] = "T" + uris[i];
			types[i] = "REMOTE";
		}
		return new PlaylistExpander(id, id).setTracks(new ArrayList<AudioItem>())
				.setResources(uris, titles, titles, types).expand();
	}

	// NEXT / PREVIOUS / track end on an empty playlist: nothing to move to, even with ALL_TRACKS.
	@Test
	public void advanceAndPrevious() {
		Playlist empty = list("R/e");
		empty.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertFalse(empty.advance(AdvanceReason.TRACK_ENDED));
		assertFalse(empty.previous());
		assertNull(empty.getCurrentItem());
	}

	// Shuffle: every track once, then OFF stops; ALL_TRACKS starts a new round away from the current track.
	@Test
	public void shuffle() {
		Playlist p = list("R/p", "a", "b", "c", "d", "e");
		p.setPlaylistMode(PlaylistMode.SHUFFLE);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 5; i++) {
			assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
			seen.add(p.getCurrentIndex());
		}
		assertEquals(5, seen.size());
		int last = p.getCurrentIndex();
		assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(last, p.getCurrentIndex());
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertTrue(p.getCurrentIndex() != last && p.isValidIndex(p.getCurrentIndex()));
	}

	// The screen's reload checks: contains (same id, all items by URI), isSameAs (same id, same order).
	@Test
	public void containsAndSameAs() {
		Playlist abc = list("R/p", "a", "b", "c");
		assertTrue(abc.contains(list("R/p", "c", "a")));
		assertFalse(list("R/p", "c", "a").contains(abc));
		assertFalse(abc.contains(list("R/q", "a")));
		assertFalse(abc.contains(null));
		assertTrue(abc.isSameAs(list("R/p", "a", "b", "c")));
		assertFalse(abc.isSameAs(list("R/p", "a", "c", "b")));
		assertFalse(abc.isSameAs(list("R/p", "a", "b")));
		assertFalse(abc.isSameAs(list("R/q", "a", "b", "c")));
		assertFalse(abc.isSameAs(null));
	}
}
