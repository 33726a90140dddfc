package com.renlavik.radioantenasatelor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the station's stream server (a SHOUTcast-style server, which can't be had here).
 * It streams silent MP3 frames at /stream for as long as a client reads, and answers /7.html with
 * its own live figures: current,status,peak,max,unique,bitrate,song title, where current counts
 * the open stream connections, peak the most at once and unique the distinct client addresses.
 */
public class StationStreamServer {
	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128;
	/** One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, with no sound in it. */
	private static final byte[] SILENT_FRAME = new byte[417];
	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0x64;
	}
	private final HttpServer server;
	private final String songTitle;
	/** Open stream connections by client address. */
	private final Map<String, Integer> listeners = new HashMap<String, Integer>();
	private int current;
	private int peak;

	public StationStreamServer(int port, String songTitle) throws IOException {
		this.songTitle = songTitle;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void stream(HttpExchange exchange) throws IOException {
		String client = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			listeners.merge(client, 1, Integer::sum);
			peak = Math.max(peak, ++current);
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				out.write(SILENT_FRAME);
				out.flush();
				Thread.sleep(26);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away or the server stopped
		} finally {
			synchronized (this) {
				current--;
				listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String figures;
		synchronized (this) {
			figures = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
					+ BITRATE + "," + songTitle;
		}
		byte[] body = ("<html><body>" + figures + "</body></html>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
