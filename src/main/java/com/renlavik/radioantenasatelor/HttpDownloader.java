package com.renlavik.radioantenasatelor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection downloads for FileDownloader.
 */
public class HttpDownloader {
	/**
	 * Opens (without connecting) a connection to uri.
	 *
	 * @param acceptHeader the Accept header, or null for none
	 * @param userAgent    the User-Agent header, or null for the default
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
												   int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	/**
	 * True when the response's content type, without parameters such as charset, is one of
	 * types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<?> types) {
		String type = connection.getContentType();
		return type != null && types.contains(type.split(";")[0].trim());
	}

	/**
	 * Writes the response body to file, reporting progress to the task, and stops early when the
	 * task is cancelled. A status other than 2xx is an IOException.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				int n;
				while (!task.cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytes += n;
					task.onProgress(bytes, total);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
