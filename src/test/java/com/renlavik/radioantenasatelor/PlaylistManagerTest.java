/*
 * Runs the two playlist manager IntentServices with LOAD, EXPAND, SAVE and CANCEL intents built as
 * the screen builds them. It checks the broadcasts each service sends, the status that readStatus
 * returns, the static current playlist and the saved file. A receiver registered in setUp collects
 * every manager broadcast for both stations. run() clears it, handles one intent on a new
 * instance, idles the main looper and renders the result as "STATION.ACTION/STATUS" strings. Both
 * managers' static current playlists are cleared before and after each test, so no playlist
 * carries into another test.
 */
package com.renlavik.radioantenasatelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** JOBS 9: the playlist managers, driven with the intents Radio152740 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix of every action and extra; broadcasts() strips it off the action.
	 */
	static final String P = "com.renlavik.radioantenasatelor.";
	/**
	 * Prefix of the managers' extras, such as FILENAME, STATUS and PLAYLIST_ID.
	 */
	static final String X = P + "PlaylistManager.extra.";
	static final String FILE = "Radio152740_playlist.json";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in the order they arrive; run() clears the list before each intent.
	 */
	final List<Intent> got = new ArrayList<Intent>();

	@Before
	@After
	public void reset() {
		Radio152740_PlaylistManager.setCurrentPlaylist(null);
		Radio152739_PlaylistManager.setCurrentPlaylist(null);
	}

	@Before
	public void setUp() {
		IntentFilter f = new IntentFilter();
		// The filter takes all five actions for both stations, ten in all, so a broadcast sent
		// under the other station's action is still caught and shows up in the result.
		for (String s : new String[] {"Radio152740", "Radio152739"}) {
			for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR"}) {
				f.addAction(P + s + ".PlaylistManager.broadcast." + a);
			}
		}
		// An intent matches only if the filter holds each of its categories, so broadcasts that
		// carry DEFAULT need this.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, f, Context.RECEIVER_NOT_EXPORTED);
	}

	// Radio152740.loadPlaylist
	static Intent load(String station, String file, long maxAge) {
		// maxAge is in milliseconds: 86400000 is one day, and 0 is used as no limit.
		return new Intent(P + station + ".PlaylistManager.action.LOAD").putExtra(X + "FILENAME", file)
				.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	// Radio152740.expandPlaylist (the playlist itself goes through setCurrentPlaylist)
	static Intent expand(String station, String file) {
		// Both stations use Radio152740's resource arrays here; SAVE_AFTER_EXPANDING makes EXPAND
		// send SAVED after EXPANDED.
		return new Intent(P + station + ".PlaylistManager.action.EXPAND")
				.putExtra(X + "FILES_RES_ID", R.array.Radio152740_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Radio152740_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio152740_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio152740_track_types)
				.putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * No tracks are given; EXPAND fills them from the arrays, giving one track in
	 * firstStartThenReload.
	 */
	Playlist built() {
		return new PlaylistBuilder(app).setName("Radio152740/radio_playlist_387869_389039_152740")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF).setOwner(Radio152740.class.getName()).build();
	}

	/** Runs the intent on a new instance; returns the broadcasts as "STATION.ACTION/STATUS". */
	String run(Class<? extends IntentService> cls, Intent intent) {
		got.clear();
		// A new instance each time, so a CANCEL seen by another instance has no effect here.
		Robolectric.buildIntentService(cls, intent).create().handleIntent();
		return broadcasts();
	}

	String broadcasts() {
		// Broadcasts are delivered on the main looper, so without this idle the got list could
		// still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder s = new StringBuilder();
		for (Intent i : got) {
			String status = i.getStringExtra(X + "STATUS");
			// A PLAYLIST_NOT_LOADED broadcast from Radio152740 with STATUS NOT_FOUND becomes
			// "Radio152740.PLAYLIST_NOT_LOADED/NOT_FOUND"; entries are separated by one space.
			s.append(s.length() == 0 ? "" : " ").append(i.getAction().replace(P, "")
					.replace(".PlaylistManager.broadcast", "")).append(status == null ? "" : "/" + status);
		}
		return s.toString();
	}

	// JOBS 1, 9: first start LOAD -> NOT_FOUND -> EXPAND -> EXPANDED + SAVED; next start LOADs the same list.
	@Test
	public void firstStartThenReload() {
		Class<Radio152740_PlaylistManager> m = Radio152740_PlaylistManager.class;
		assertEquals("Radio152740.PLAYLIST_NOT_LOADED/NOT_FOUND", run(m, load("Radio152740", FILE, 86400000L)));
		assertEquals(FILE, got.get(0).getStringExtra(X + "FILENAME"));
		assertEquals(PlaylistStatus.NOT_FOUND, Radio152740_PlaylistManager.readStatus(app));

		// EXPAND works on the playlist held by the static setter, not on anything in the intent.
		Radio152740_PlaylistManager.setCurrentPlaylist(built());
		assertEquals("Radio152740.PLAYLIST_EXPANDED Radio152740.PLAYLIST_SAVED", run(m, expand("Radio152740", FILE)));
		Playlist expanded = Radio152740_PlaylistManager.getCurrentPlaylist();
		// EXPANDED carries the playlist id and SAVED carries the file name.
		assertEquals(expanded.getId(), got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(FILE, got.get(1).getStringExtra(X + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Radio152740_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals("Radio152740", expanded.getFolder());
		assertEquals(1, expanded.getTracks().size());
		assertEquals("http://localhost:18000/stream", expanded.getItemUri(0));

		// Cleared so the result must come from reading the file.
		Radio152740_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("Radio152740.PLAYLIST_LOADED", run(m, load("Radio152740", FILE, 86400000L)));
		assertEquals(PlaylistStatus.FRESH, Radio152740_PlaylistManager.readStatus(app));
		Playlist loaded = Radio152740_PlaylistManager.getCurrentPlaylist();
		// isSameAs checks only the id and the order, so the title and the item fields are compared
		// separately.
		assertTrue(loaded.isSameAs(expanded));
		assertEquals(expanded.getTitle(), loaded.getTitle());
		AudioItem a = expanded.getItem(0), b = loaded.getItem(0);
		assertEquals(a.getTitle() + a.getDescription() + a.getSource(), b.getTitle() + b.getDescription() + b.getSource());
	}

	// LOAD rules: older than MAX_AGE -> STALE (0 = no limit); bad content -> ERROR_LOADING; nothing replaced.
	@Test
	public void staleAndCorrupt() throws Exception {
		Class<Radio152740_PlaylistManager> m = Radio152740_PlaylistManager.class;
		Radio152740_PlaylistManager.setCurrentPlaylist(built());
		assertEquals("Radio152740.PLAYLIST_SAVED",
				run(m, new Intent(P + "Radio152740.PlaylistManager.action.SAVE").putExtra(X + "FILENAME", FILE)));
		Radio152740_PlaylistManager.setCurrentPlaylist(null);
		// 50 ms of sleep makes the file older than the 10 ms limit below.
		Thread.sleep(50);
		assertEquals("Radio152740.PLAYLIST_NOT_LOADED/STALE", run(m, load("Radio152740", FILE, 10)));
		assertEquals(PlaylistStatus.STALE, Radio152740_PlaylistManager.readStatus(app));
		// A STALE load leaves the current playlist null.
		assertNull(Radio152740_PlaylistManager.getCurrentPlaylist());
		assertEquals("Radio152740.PLAYLIST_LOADED", run(m, load("Radio152740", FILE, 0)));

		Playlist kept = Radio152740_PlaylistManager.getCurrentPlaylist();
		// Malformed JSON and valid JSON holding only a timestamp must both fail, and each must
		// leave the same playlist object in place.
		for (String bad : new String[] {"{not json", "{\"timestamp\":1}"}) {
			// MODE_PRIVATE truncates, so each pass replaces the whole file.
			try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
				out.write(bad.getBytes("UTF-8"));
			}
			assertEquals(bad, "Radio152740.PLAYLIST_NOT_LOADED/ERROR_LOADING", run(m, load("Radio152740", FILE, 0)));
			assertEquals(PlaylistStatus.ERROR_LOADING, Radio152740_PlaylistManager.readStatus(app));
			assertSame(kept, Radio152740_PlaylistManager.getCurrentPlaylist());
		}
	}

	// EXPAND without a current playlist -> ERROR/ERROR_EXPANDING (the screen hides its progress on it).
	@Test
	public void expandWithoutPlaylist() {
		// A failed EXPAND uses the ERROR action, not PLAYLIST_NOT_LOADED.
		assertEquals("Radio152740.ERROR/ERROR_EXPANDING",
				run(Radio152740_PlaylistManager.class, expand("Radio152740", FILE)));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio152740_PlaylistManager.readStatus(app));
		// The failure clears the busy flag that isLoadingOrExpanding reads.
		assertFalse(Radio152740_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	// CANCEL (seen in onStartCommand) stops later LOAD and EXPAND on that instance; nothing replaced.
	@Test
	public void cancel() {
		Intent cancel = new Intent(P + "Radio152740.PlaylistManager.action.CANCEL");
		// The controller is kept so that one instance gets the CANCEL and then both later intents.
		IntentServiceController<Radio152740_PlaylistManager> c = Robolectric
				.buildIntentService(Radio152740_PlaylistManager.class, cancel).create();
		// Calling onStartCommand with start id 1 records the cancel without queuing it for
		// handleIntent.
		c.get().onStartCommand(cancel, 0, 1);
		Playlist list = built();
		Radio152740_PlaylistManager.setCurrentPlaylist(list);
		got.clear();
		// Called directly, so the request runs on this instance at once.
		c.get().onHandleIntent(expand("Radio152740", FILE));
		assertEquals("Radio152740.ERROR/CANCELLED_EXPANDING", broadcasts());
		// A cancelled EXPAND still reports the id of the playlist it would have expanded.
		assertEquals(list.getId(), got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio152740_PlaylistManager.readStatus(app));
		got.clear();
		c.get().onHandleIntent(load("Radio152740", FILE, 0));
		assertEquals("Radio152740.ERROR/CANCELLED_LOADING", broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio152740_PlaylistManager.readStatus(app));
		assertSame(list, Radio152740_PlaylistManager.getCurrentPlaylist());
		// Neither cancelled request wrote the file.
		assertFalse(app.getFileStreamPath(FILE).exists());
		c.destroy();
	}

	// Radio152739_PlaylistManager: its own actions and status file, apart from Radio152740's.
	@Test
	public void radio152739RoundTrip() {
		Class<Radio152739_PlaylistManager> m = Radio152739_PlaylistManager.class;
		String file = "Radio152739_playlist.json";
		// The Radio152739 manager answers nothing to Radio152740's actions.
		assertEquals("", run(m, load("Radio152740", file, 0)));
		assertEquals("Radio152739.PLAYLIST_NOT_LOADED/NOT_FOUND", run(m, load("Radio152739", file, 0)));
		// The name that built() gives lies in Radio152740's folder, yet this manager expands and
		// saves it.
		Radio152739_PlaylistManager.setCurrentPlaylist(built());
		assertEquals("Radio152739.PLAYLIST_EXPANDED Radio152739.PLAYLIST_SAVED", run(m, expand("Radio152739", file)));
		Playlist expanded = Radio152739_PlaylistManager.getCurrentPlaylist();
		assertEquals("Radio152739.PLAYLIST_LOADED", run(m, load("Radio152739", file, 86400000L)));
		assertTrue(Radio152739_PlaylistManager.getCurrentPlaylist().isSameAs(expanded));
		assertEquals(PlaylistStatus.FRESH, Radio152739_PlaylistManager.readStatus(app));
		// Radio152739's work leaves Radio152740's status at UNKNOWN, so each manager keeps its own
		// status.
		assertEquals(PlaylistStatus.UNKNOWN, Radio152740_PlaylistManager.readStatus(app));
		assertNull(Radio152740_PlaylistManager.getCurrentPlaylist());
	}
}
