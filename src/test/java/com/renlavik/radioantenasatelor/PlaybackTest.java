/*
 * Drives the station screen and AudioService under Robolectric and checks playback: autoplay on
 * start, stop and replay from the list, the pause, play and stop buttons, errors shown in the
 * title, and how NEXT, PREVIOUS and track end move through a three-track playlist under each
 * repeat mode. A MediaPlayer create listener records every player, and the helpers inspect the
 * newest one. Each action is followed by host.run(), so started services and broadcasts finish
 * before the assertions. now() and track() fold the service state, player state, visible button
 * and title into one string that the tests compare.
 */
package com.renlavik.radioantenasatelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Title text the screen shows while the station is current; now() puts it after the "|"
	 * separator.
	 */
	private static final String T = "Radio Antena Satelor";
	/**
	 * Players in creation order; the size shows whether an action reused a player or built a new
	 * one.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private RadioHost host;
	private Radio152740 screen;

	@Before
	public void setUp() {
		// Registered before RadioHost and the screen exist, so the player that autoplay creates is
		// recorded too.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		host = new RadioHost();
	}

	// JOBS 2: a fresh start with an idle service plays the station by itself, and the time runs.
	@Test
	public void autoplay() {
		screen = host.start();
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(RadioHost.STREAM), player().getDataSource());
		assertEquals("Playing STARTED pause|" + T, now());
		// Moves the main looper clock on three seconds, so the elapsed label reads 0:03.
		idle(3);
		assertEquals("0:03", text(R.id.time_current));
	}

	// JOBS 2, 3: the Stop menu item stops; a tap on the row plays again, Preparing then Playing.
	@Test
	public void stopMenuThenTap() {
		screen = host.start();
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals("Stopped END play|", now());
		// The next prepare takes one second, so the new player can be seen in PREPARING until
		// idle(1) completes it.
		delay(1000);
		ListView list = screen.getListView();
		// The tap builds a second player instead of reusing the ended one, so there are two
		// players.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run();
		assertEquals(2, players.size());
		assertEquals("Preparing PREPARING pause|" + T, now());
		assertEquals("0:00", text(R.id.time_current));
		idle(1);
		assertEquals("Playing STARTED pause|" + T, now());
	}

	// JOBS 3: pause (also while preparing) keeps the title; play resumes the same player; stop ends it.
	@Test
	public void pausePlayStop() {
		// Set before start, so autoplay itself is caught while preparing.
		delay(1000);
		screen = host.start();
		assertEquals("Preparing PREPARING pause|" + T, now());
		click(R.id.pause);
		// Preparation finishes during these two seconds, but the earlier pause leaves the player
		// PREPARED with the play button shown.
		idle(2);
		assertEquals("Paused PREPARED play|" + T, now());
		click(R.id.play);
		assertEquals("Playing STARTED pause|" + T, now());
		click(R.id.pause);
		assertEquals("Paused PAUSED play|" + T, now());
		click(R.id.play);
		assertEquals("Playing STARTED pause|" + T, now());
		assertEquals(1, players.size());
		click(R.id.stop);
		assertEquals("Stopped END play|", now());
	}

	// JOBS 2, 8: a MediaPlayer error stops playback and its ERROR message stays in the title.
	@Test
	public void errorInTitle() {
		screen = host.start();
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		host.run();
		idle(2);
		assertEquals("Stopped END play|Unable to play " + T, now());
	}

	// JOBS 8: NEXT/PREVIOUS intents and a track's end follow the playlist's repeat mode.
	@Test
	public void repeatModes() {
		List<AudioItem> tracks = new ArrayList<>();
		for (String name : new String[] {"a", "b", "c"}) {
			String uri = "http://localhost/" + name;
			// One-hour tracks with no prepare delay, so each player reaches STARTED at once.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(3600000, 0));
			tracks.add(new AudioItem(uri, name, "", AudioSource.REMOTE));
		}
		AudioService s = host.audioService;
		s.setPlaylist(new Playlist("T/t", "T", "", "", 0, tracks));
		send(s.getPlayAction(), 0);
		assertEquals("a Playing", track());
		// With repeat off, PREVIOUS on the first track keeps a.
		send(s.getPreviousAction(), -1);
		assertEquals("a Playing", track());
		send(s.getNextAction(), -1);
		send(s.getNextAction(), -1);
		assertEquals("c Playing", track());
		// NEXT on the last track keeps c; the count of 3 shows that neither edge move built a
		// player.
		send(s.getNextAction(), -1);
		assertEquals("c Playing", track());
		assertEquals(3, players.size());
		end();
		assertEquals("c Stopped", track());
		s.setRepeatMode(RepeatMode.ONE_TRACK);
		// Play at index 1 builds player 4 for b; under ONE_TRACK its end replays b on player 5.
		send(s.getPlayAction(), 1);
		end();
		assertEquals("b Playing", track());
		assertEquals(5, players.size());
		send(s.getNextAction(), -1);
		assertEquals("c Playing", track());
		s.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps c's end to a, and PREVIOUS from a wraps back to c.
		end();
		assertEquals("a Playing", track());
		send(s.getPreviousAction(), -1);
		assertEquals("c Playing", track());
	}

	private ShadowMediaPlayer player() {
		// Throws IndexOutOfBoundsException if no player was created yet.
		return shadowOf(players.get(players.size() - 1));
	}

	/** Service state, newest player's state, the button shown and the title. */
	private String now() {
		boolean pause = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
		boolean play = screen.findViewById(R.id.play).getVisibility() == View.VISIBLE;
		// Gives "both" when pause and play have the same visibility, whether both are shown or
		// both are hidden.
		return host.audioService.getState() + " " + player().getState() + " "
				+ (pause == play ? "both" : pause ? "pause" : "play") + "|" + text(R.id.track_title);
	}

	/** The service's item and state; the newest player holds that item and plays while it does. */
	private String track() {
		AudioService s = host.audioService;
		assertEquals(DataSource.toDataSource(s.getCurrentItem().getUri()), player().getDataSource());
		// A stopped service expects the newest player in END, not PAUSED.
		assertEquals(s.isPlaying() ? State.STARTED : State.END, player().getState());
		return s.getCurrentItem().getTitle() + " " + s.getState();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void send(String action, int index) {
		// Starts AudioService directly with the index extra; -1 is passed where the action works
		// from the current position.
		host.app.startService(new Intent(action, null, host.app, AudioService.class)
				.putExtra("com.renlavik.radioantenasatelor.extra.TRACK_INDEX", index));
		host.run();
	}

	private void end() {
		player().invokeCompletionListener();
		host.run();
	}

	/** The stream now takes ms to prepare. */
	private void delay(int ms) {
		// Replaces RadioHost's zero-delay entry for the stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioHost.STREAM), new MediaInfo(3600000, ms));
	}

	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.run();
	}
}
