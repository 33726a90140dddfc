package com.renlavik.radioantenasatelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The station screen: JOBS 1, 4, 5, 6, 7 (issue 6), with the stand-in stream server on 18000. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	static final String PM = "com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.";
	StationStreamServer server;
	HttpServer bad;
	RadioHost host;
	Radio152740 s;
	final List<String> got = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new StationStreamServer(18000, "Morning, live");
		host = new RadioHost();
		IntentFilter f = new IntentFilter();
		for (String a : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			f.addAction(PM + a);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i.getAction().substring(PM.length()));
			}
		}, f);
		s = host.start();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		if (bad != null) {
			bad.stop(0);
		}
	}

	/** Long-presses the row and picks the context menu entry at index. */
	private void menu(int index) {
		assertTrue(s.getListView().getChildAt(0).performLongClick());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
	}

	/** Track info from the context menu: the progress dialog first, then the track info dialog. */
	private AlertDialog trackInfo() throws InterruptedException {
		menu(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.runUntil(() -> s.showingTrackInfo);
		assertNull(shadowOf(s).getDialogById(3));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Replaces the stand-in with a server answering 7.html with body, after gate opens. */
	private AtomicInteger own(String body, CountDownLatch gate) throws Exception {
		server.stop();
		server = null;
		AtomicInteger hits = new AtomicInteger();
		bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18000), 0);
		bad.createContext("/7.html", x -> {
			hits.incrementAndGet();
			try {
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answer anyway
			}
			byte[] b = body.getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		bad.start();
		return hits;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private View refreshView() throws Exception {
		java.lang.reflect.Field f = Radio152740.class.getDeclaredField("refreshMenuItem");
		f.setAccessible(true);
		return ((com.actionbarsherlock.view.MenuItem) f.get(s)).getActionView();
	}

	// Job 1: a first start expands the station's arrays into the list and saves it; a later start loads the file
	@Test
	public void opens() {
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
		assertEquals(1, s.getListAdapter().getCount());
		AudioItem row = (AudioItem) s.getListAdapter().getItem(0);
		assertEquals("Radio Antena Satelor", row.getTitle());
		assertEquals(RadioHost.STREAM, row.getUri());
		assertEquals("Radio Antena Satelor", s.getSupportActionBar().getTitle());
		assertTrue(s.getFileStreamPath("Radio152740_playlist.json").exists());
		got.clear();
		host.start();
		assertTrue(got.toString(), got.contains("PLAYLIST_LOADED"));
	}

	// Job 5: Track info shows a progress dialog, then the server's /7.html figures and song title
	@Test
	public void trackInfoFromServer() throws Exception {
		AlertDialog d;
		try (InputStream a = new URL(RadioHost.STREAM).openStream();
				InputStream b = new URL(RadioHost.STREAM).openStream()) {
			a.read();
			b.read();
			d = trackInfo();
		}
		assertTrue(d.isShowing());
		assertTrue(text(d, R.id.title_text).endsWith("Morning, live"));
		String stats = text(d, R.id.shoutcast_text);
		assertTrue(stats, stats.contains("Server is online"));
		assertTrue(stats, stats.contains("Listeners: 2 (1 unique)"));
		assertTrue(stats, stats.contains("Peak listeners: 2"));
		assertTrue(stats, stats.contains("Max listeners: 32"));
		assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
		assertEquals("Live stream", text(d, R.id.description_text));
		assertNull(s.lastBadPageUri);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertFalse(s.showingTrackInfo);
	}

	// Job 5: a page that is not 7.html gives no stats and is remembered, so a second try fetches nothing
	@Test
	public void trackInfoBadPage() throws Exception {
		AtomicInteger hits = own("<html><body>Not here</body></html>", new CountDownLatch(0));
		AlertDialog d = trackInfo();
		assertEquals(1, hits.get());
		assertEquals(RadioHost.STREAM, s.lastBadPageUri);
		assertEquals("Radio Antena Satelor", text(d, R.id.title_text));
		assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertFalse(s.showingTrackInfo);
		d = trackInfo();
		assertTrue(d.isShowing());
		assertEquals(1, hits.get());
	}

	// Job 5: cancelling the progress dialog stops the fetch, so no track info is shown
	@Test
	public void trackInfoCancelled() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		own("<html><body>1,1,1,32,1,128,Song</body></html>", gate);
		menu(0);
		TrackInfoTask<?> task = s.trackInfoTask;
		assertNotNull(task);
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		assertNull(s.trackInfoTask);
		gate.countDown();
		host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task.isCancelled());
		assertFalse(s.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	// Job 5: Share in the context menu sends ACTION_SEND with the "listening to" text
	@Test
	public void share() {
		shadowOf(s).getNextStartedActivity();
		menu(1);
		host.run();
		Intent i = shadowOf(s).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
			i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("text/plain", i.getType());
		assertEquals("Listening to Radio Antena Satelor " + RadioHost.STREAM, i.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Job 4: Refresh expands again with progress in the action bar until PLAYLIST_EXPANDED
	@Test
	public void refresh() throws Exception {
		assertNull(refreshView());
		got.clear();
		assertTrue(shadowOf(s).clickMenuItem(R.id.refresh));
		assertNotNull(refreshView());
		host.run();
		assertTrue(got.toString(), got.contains("PLAYLIST_EXPANDED"));
		assertNull(refreshView());
	}

	// Job 4: shuffle and repeat items and boxes store their modes; Go to current track answers with a toast
	@Test
	public void modes() {
		SharedPreferences p = s.getSharedPreferences("com.renlavik.radioantenasatelor.AudioActivity", 0);
		shadowOf(s).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", p.getString("PLAYLIST_MODE", null));
		assertEquals(PlaylistMode.SHUFFLE, s.playlist.getPlaylistMode());
		shadowOf(s).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", p.getString("PLAYLIST_MODE", null));
		shadowOf(s).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", p.getString("REPEAT_MODE", null));
		shadowOf(s).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", p.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ALL_TRACKS, s.playlist.getRepeatMode());
		shadowOf(s).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", p.getString("REPEAT_MODE", null));
		// The shuffle box turns shuffle on and off; the repeat box cycles one, all, off
		View box = new View(s);
		box.setId(R.id.indicator_shuffle_box);
		s.onClick(box);
		s.onClick(box);
		assertEquals("SEQUENTIAL", p.getString("PLAYLIST_MODE", null));
		box.setId(R.id.indicator_repeat_box);
		for (String mode : new String[] { "ONE_TRACK", "ALL_TRACKS", "OFF" }) {
			s.onClick(box);
			assertEquals(mode, p.getString("REPEAT_MODE", null));
		}
		assertTrue(shadowOf(s).clickMenuItem(R.id.goto_current_track));
		assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
	}

	/** Clicks a control and runs what it starts; the row's now_playing mark must show. */
	private void control(Radio152740 screen, int id) {
		screen.findViewById(id).performClick();
		host.run();
		assertEquals(View.VISIBLE, screen.getListView().getChildAt(0).findViewById(R.id.now_playing).getVisibility());
	}

	// Job 6: recreation keeps the track-info dialog and the status text; Pause then Play resumes the station
	@Test
	public void recreation() throws Exception {
		trackInfo();
		Intent e = new Intent("com.renlavik.radioantenasatelor.broadcast.ERROR");
		e.addCategory(Intent.CATEGORY_DEFAULT);
		e.putExtra("com.renlavik.radioantenasatelor.extra.ERROR_MESSAGE", "Stream lost");
		host.app.sendBroadcast(e);
		host.run();
		assertEquals("Stream lost", s.statusText);
		host.controller.recreate();
		host.run();
		Radio152740 n = host.controller.get();
		assertNotSame(s, n);
		assertTrue(n.showingTrackInfo);
		assertEquals("Stream lost", ((TextView) n.findViewById(R.id.track_title)).getText().toString());
		control(n, R.id.pause);
		control(n, R.id.play);
		assertEquals(PlayerState.Playing, host.audioService.getState());
		// Robolectric does not restore managed dialogs on recreate, so dialog 2 is reopened here.
		n.showDialog(2);
		Dialog d = shadowOf(n).getDialogById(2);
		assertTrue(d.isShowing());
		assertTrue(text(d, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		assertTrue(text(d, R.id.title_text).endsWith("Morning, live"));
	}

	// Job 7: leaving saves the playlist file and the list position; coming back with SAVED loads the file,
	// and Stop then Play starts the station again
	@Test
	public void leaveAndReturn() {
		File file = s.getFileStreamPath("Radio152740_playlist.json");
		assertTrue(file.delete());
		got.clear();
		host.controller.pause().stop();
		host.run();
		assertTrue(file.exists());
		assertEquals(List.of("PLAYLIST_SAVED"), got);
		assertTrue(s.getPreferences(0).contains("listIndex"));
		assertEquals(PlaylistStatus.SAVED, Radio152740_PlaylistManager.readStatus(s));
		got.clear();
		host.controller.restart().resume();
		host.run();
		assertTrue(got.toString(), got.contains("PLAYLIST_LOADED"));
		assertEquals(1, s.getListAdapter().getCount());
		control(s, R.id.stop);
		control(s, R.id.play);
		assertEquals(PlayerState.Playing, host.audioService.getState());
	}
}
