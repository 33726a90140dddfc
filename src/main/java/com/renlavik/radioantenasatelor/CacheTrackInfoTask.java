package com.renlavik.radioantenasatelor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's stats from its server's /7.html.
 */
public class CacheTrackInfoTask extends TrackInfoTask<String> {
	public CacheTrackInfoTask(Radio152740.CacheTrackInfoCallback callback) {
		super(callback);
	}

	/**
	 * Fetches /7.html from the stream's scheme, host and port; null when that fails.
	 */
	@Override
	protected TrackInfo doInBackground(String... params) {
		try {
			URL stream = new URL(params[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(
					stream.getProtocol(), stream.getHost(), stream.getPort(),
					"/7.html").openConnection();
			// SHOUTcast serves the page, not the stream, only to a browser agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return parse(out.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses the body of a /7.html page,
	 * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas). Anything
	 * else gives null.
	 */
	static TrackInfo parse(String html) {
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>", start);
		if (start == -1 || end == -1) {
			return null;
		}
		String[] fields = html.substring(start + 6, end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new TrackInfo(Integer.parseInt(fields[0]),
					Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
					Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
					Integer.parseInt(fields[5]), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
