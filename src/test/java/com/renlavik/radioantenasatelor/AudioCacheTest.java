/*
 * Exercises the audio cache against a local HttpServer and collects every cache broadcast in got.
 * Tests queue service intents through send or startService, call host.run or host.runUntil, and
 * only then assert on broadcasts and on the service's item state. Each test registers its own
 * paths with serve, and tearDown stops the server. The cancel test builds FileDownloader by hand
 * to control when its worker runs and when CANCEL arrives.
 */
package com.renlavik.radioantenasatelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService, FileDownloader, AudioCacheSaver/Loader and DeleteFileTask (JOBS.md 10, 11). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Names are built from these prefixes: extras are X + name and cache broadcasts are B + name,
	 * e.g. B + "DELETED".
	 */
	static final String P = "com.renlavik.radioantenasatelor.", X = P + "extra.", B = P + "AudioCache.broadcast.";
	/**
	 * Kept in arrival order, so indexOf can show that DOWNLOADING came before DOWNLOADED.
	 */
	final List<Intent> got = new ArrayList<>();
	HttpServer server;
	RadioHost host;
	String base;
	/**
	 * Written on the server's handler thread and read by the test thread, so it is volatile. It
	 * holds the Accept header of the latest request.
	 */
	volatile String accept;

	@Before
	public void setUp() throws Exception {
		// Environment now reports MEDIA_MOUNTED, the state StorageHelper.isStorageWritable
		// requires.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new RadioHost();
		IntentFilter f = new IntentFilter();
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
				"STATUS_CHANGE", "SAVED", "LOADED"}) {
			f.addAction(B + a);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, f, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * A content length of -1 tells HttpServer there is no body, which is how the 404 with an empty
	 * body is sent. A null type sends no Content-Type header.
	 */
	void serve(String path, String type, int code, byte[] body) {
		server.createContext("/" + path, ex -> {
			if (type != null) {
				ex.getResponseHeaders().set("Content-Type", type);
			}
			accept = ex.getRequestHeaders().getFirst("Accept");
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(body);
			}
		});
	}

	/** Sends an intent to AudioCacheService as Radio152740's context menu does. */
	void send(String action, String extra, String value, boolean autoplay) {
		Intent i = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
		i.putExtra(X + extra, value);
		i.putExtra(X + "AUTOPLAY", autoplay);
		host.app.startService(i);
	}

	/**
	 * A null extra matches any intent with the action. Otherwise value.equals compares it with the
	 * string extra, so an intent lacking the extra simply fails to match.
	 */
	List<Intent> got(String action, String extra, String value) {
		List<Intent> r = new ArrayList<>();
		for (Intent i : got) {
			if (i.getAction().equals(B + action) && (extra == null || value.equals(i.getStringExtra(X + extra)))) {
				r.add(i);
			}
		}
		return r;
	}

	/**
	 * A fixed seed gives the same bytes on every run, so the downloaded files can be compared byte
	 * for byte.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	// Job 10/11: DOWNLOAD fetches with Accept audio/*, repeat is ALREADY_IN_CACHE, DELETE removes the file.
	@Test
	public void downloadAndDelete() throws Exception {
		byte[] a = bytes(50000, 1), b = bytes(3000, 2);
		serve("a.mp3", "audio/mpeg", 200, a);
		serve("b.ogg", "audio/ogg", 200, b);
		String ua = base + "a.mp3", ub = base + "b.ogg";
		send("DOWNLOAD", "FROM_URI", ua, true);
		send("DOWNLOAD", "FROM_URI", ub, true);
		host.run();
		AudioCacheService s = host.cacheService;
		String[] ext = {".mp3", ".ogg"};
		byte[][] body = {a, b};
		String[] uri = {ua, ub};
		for (int k = 0; k < 2; k++) {
			// get(0) throws if the broadcast never arrived, which fails the test.
			Intent ing = got("DOWNLOADING", "FROM_URI", uri[k]).get(0), done = got("DOWNLOADED", "FROM_URI", uri[k]).get(0);
			assertTrue(got.indexOf(ing) < got.indexOf(done));
			assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
			String path = done.getStringExtra(X + "TO_PATH");
			assertTrue(path, path.endsWith(ext[k]));
			assertEquals(path, s.getItemPath(uri[k]));
			assertArrayEquals(body[k], Files.readAllBytes(new File(path).toPath()));
			assertEquals(CacheStatus.DOWNLOADED, s.getItemStatus(uri[k]));
			assertTrue(s.isCached(uri[k]));
		}
		assertEquals("audio/*", accept);
		String pa = s.getItemPath(ua);

		got.clear();
		send("DOWNLOAD", "FROM_URI", ua, false);
		host.run();
		Intent again = got("ALREADY_IN_CACHE", "FROM_URI", ua).get(0);
		assertEquals(pa, again.getStringExtra(X + "TO_PATH"));
		// The repeat is answered from the cache with no new download.
		assertTrue(got("DOWNLOADING", null, null).isEmpty());

		got.clear();
		send("DELETE", "FROM_URI", ua, false);
		// Keeps running until the DELETED broadcast for ua is in got.
		host.runUntil(() -> !got("DELETED", "FROM_URI", ua).isEmpty());
		assertEquals(pa, got("DELETED", "FROM_URI", ua).get(0).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(pa).exists());
		assertFalse(s.isCached(ua));
		// The deleted item stays known with status READY, while b's file is untouched.
		assertEquals(CacheStatus.READY, s.getItemStatus(ua));
		assertTrue(new File(s.getItemPath(ub)).exists());

		got.clear();
		send("DELETE", "FROM_URI", base + "none.mp3", false);
		host.run();
		// Deleting an unknown URI broadcasts nothing and creates no item.
		assertTrue(got.isEmpty());
		assertFalse(s.hasItem(base + "none.mp3"));

		// a folder TO_PATH takes the file name guessed from FROM_URI
		serve("one.mp3", "audio/mpeg", 200, b);
		File dir = new File(host.app.getFilesDir(), "svc11");
		assertTrue(dir.mkdirs());
		// FileDownloader is started directly with a folder as TO_PATH.
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", base + "one.mp3")
				.putExtra(X + "TO_PATH", dir.getPath()));
		host.run();
		assertArrayEquals(b, Files.readAllBytes(new File(dir, "one.mp3").toPath()));
	}

	// Job 11: an HTML answer is refused and an HTTP error fails: ERROR with a message, status ERROR.
	@Test
	public void downloadErrors() throws Exception {
		serve("page.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes());
		serve("gone.mp3", null, 404, new byte[0]);
		String uh = base + "page.mp3", u404 = base + "gone.mp3";
		send("DOWNLOAD", "FROM_URI", uh, false);
		send("DOWNLOAD", "FROM_URI", u404, false);
		host.run();
		AudioCacheService s = host.cacheService;
		List<Intent> errors = got("ERROR", null, null);
		assertEquals(2, errors.size());
		for (Intent e : errors) {
			assertFalse(e.getStringExtra(X + "FILE").isEmpty());
		}
		// The second error belongs to the 404 request, sent second, and its message names the
		// code.
		assertTrue(errors.get(1).getStringExtra(X + "FILE").contains("404"));
		assertEquals(CacheStatus.ERROR, s.getItemStatus(uh));
		assertEquals(CacheStatus.ERROR, s.getItemStatus(u404));
		assertFalse(s.isCached(uh));
		// The refused HTML answer leaves no file at the item's path.
		assertFalse(new File(s.getItemPath(uh)).exists());
		assertTrue(got("DOWNLOADED", null, null).isEmpty());
	}

	// Job 10/11: cancelDownload stops a running download: CANCELLED, not complete, the body not read to its end.
	@Test
	public void cancel() throws Exception {
		// sent opens once the first chunk is out, and release holds back the other 499 chunks
		// until after the cancel.
		CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
		int chunk = 8192, chunks = 500;
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length is 8192 × 500 = 4,096,000 bytes, so the client expects far more
			// than the first chunk.
			ex.sendResponseHeaders(200, (long) chunk * chunks);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(new byte[chunk]);
				o.flush();
				sent.countDown();
				release.await(10, TimeUnit.SECONDS);
				for (int k = 1; k < chunks; k++) {
					o.write(new byte[chunk]);
				}
			} catch (Exception e) {
				// the client hung up
			}
		});
		String u = base + "slow.mp3";
		host.app.startService(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class));
		host.run();
		AudioCacheService s = host.cacheService;
		// the bound screen's "download" entry; the host starts FileDownloader, whose worker thread runs it
		s.downloadItem(u, false, false);
		// The intent downloadItem started; the service is built from it by hand instead of by the
		// host.
		Intent dl = shadowOf(host.app).getNextStartedService();
		ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, dl).create();
		FileDownloader fd = c.get();
		// The start ids 1 and 2 keep the download and the later CANCEL apart.
		fd.onStartCommand(dl, 0, 1);
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		host.runUntil(() -> s.getItemStatus(u) == CacheStatus.DOWNLOADING);
		assertEquals(CacheStatus.DOWNLOADING, s.getItemStatus(u));

		s.cancelDownload(u);
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertNotNull(cancel);
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		fd.onStartCommand(cancel, 0, 2);
		assertTrue(shadowOf(fd).isStoppedBySelf());
		// the worker may end the download and take the queued CANCEL before the system destroys it
		release.countDown();
		// Idling IntentService's private worker looper runs any work still queued there before
		// destroy.
		shadowOf((Looper) ReflectionHelpers.getField(fd, "mServiceLooper")).idle();
		c.destroy();
		host.run();
		// Exactly two final statuses are expected, both CANCELLED: one on the cancel and one when
		// the worker ends.
		assertEquals(2, ends(u));
		assertEquals(CacheStatus.CANCELLED, s.getItemStatus(u));
		assertTrue(got("DOWNLOADED", null, null).isEmpty());
		assertTrue(got("ERROR", null, null).isEmpty());
		assertFalse(s.isCached(u));
		// The partial file must be shorter than the full 4,096,000 bytes.
		assertTrue(new File(s.getItemPath(u)).length() < (long) chunk * chunks);
	}

	/** STATUS_CHANGEs of u to a final status: FileDownloader's CANCELLED on the cancel and at the end. */
	int ends(String u) {
		int n = 0;
		for (Intent i : got("STATUS_CHANGE", "FILE", u)) {
			// matches needs the whole status to be one of the three names.
			n += i.getStringExtra(X + "STATUS").matches("CANCELLED|DOWNLOADED|ERROR") ? 1 : 0;
		}
		return n;
	}

	// Job 10: SAVE_CACHE/LOAD_CACHE keep the items; requestLoad of another file saves the current one, then loads.
	@Test
	public void saveAndLoad() throws Exception {
		host.app.startService(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class));
		host.run();
		AudioCacheService s = host.cacheService;
		String u = base + "x.mp3";
		s.setItemPath(u, "/cache/x.mp3");
		s.setItemComplete(u, true);
		s.setItemProgressStatus(u, 42, CacheStatus.DOWNLOADED);
		send("SAVE_CACHE", "FILENAME", "one.dat", false);
		host.run();
		assertEquals(1, got("SAVED", "FILENAME", "one.dat").size());
		// The progress changes after saving, so loading must bring back 42.
		s.setItemProgress(u, 7);
		send("LOAD_CACHE", "FILENAME", "one.dat", false);
		host.run();
		assertEquals(1, got("LOADED", "FILENAME", "one.dat").size());
		CacheItem it = s.getItem(u);
		assertEquals(42, it.progress);
		assertEquals("/cache/x.mp3", it.path);
		assertTrue(it.complete);
		assertEquals(CacheStatus.DOWNLOADED, it.status);

		s.setItemProgress(u, 77);
		got.clear();
		s.requestLoad("two.dat");
		host.run();
		// Exactly two broadcasts: SAVED of the current file one.dat, then LOADED of two.dat, whose
		// map lacks u.
		assertEquals(2, got.size());
		assertEquals(B + "SAVED", got.get(0).getAction());
		assertEquals("one.dat", got.get(0).getStringExtra(X + "FILENAME"));
		assertEquals(B + "LOADED", got.get(1).getAction());
		assertEquals("two.dat", got.get(1).getStringExtra(X + "FILENAME"));
		assertFalse(s.hasItem(u));

		// Switching back saves two.dat and loads one.dat. one.dat was saved on the way out with
		// progress 77, not 42.
		s.requestLoad("one.dat");
		host.run();
		assertEquals(1, got("SAVED", "FILENAME", "two.dat").size());
		assertEquals(77, s.getItem(u).progress);
		// the loaded map reports its changes too
		got.clear();
		// The loaded map still broadcasts STATUS_CHANGE, so the listener follows a load.
		s.setItemStatus(u, CacheStatus.READY);
		host.run();
		assertEquals(1, got("STATUS_CHANGE", "STATUS", "READY").size());
	}
}
