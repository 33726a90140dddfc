package com.renlavik.radioantenasatelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	// NEXT / PREVIOUS / track end: OFF stops at both ends, ONE_TRACK repeats only an ended track, ALL_TRACKS wraps.
	@Test
	public void advanceAndPrevious() {
		Playlist p = list("R/p", "a", "b", "c");
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.advance(AdvanceReason.MANUAL));
		assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertTrue(p.previous());
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ONE_TRACK);
		assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.advance(AdvanceReason.MANUAL));
		p.setCurrentIndex(0);
		assertFalse(p.previous());

		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());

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

	// JOBS 1: the station's arrays make it built in (LOAD -> EXPAND path); missing or unequal arrays do not.
	@Test
	public void builtIn() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isBuiltIn(app, R.array.Radio152740_track_types, R.array.Radio152740_track_files));
		assertFalse(Playlist.isBuiltIn(app, R.array.Radio152740_track_types, 0));
		assertFalse(Playlist.isBuiltIn(app, R.array.Radio152740_track_types, android.R.array.phoneTypes));
	}

	// JOBS 6: an AudioItem survives the saved instance state's parcel.
	@Test
	public void itemInSavedState() {
		Bundle state = new Bundle();
		state.putParcelable("GettingTrackInfo", new AudioItem("http://h/s", "Title", null, AudioSource.LIVE));
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
		parcel.recycle();
		AudioItem item = restored.getParcelable("GettingTrackInfo");
		assertEquals("http://h/s", item.getUri());
		assertEquals("Title", item.getTitle());
		assertNull(item.getDescription());
		assertNull(item.getArtist());
		assertTrue(item.getSource().isLive() && item.hasExtraText() && !item.isCacheable());
	}
}
