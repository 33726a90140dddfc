/*
 * Downloads one URL per queued intent to a local path on the worker thread and reports each stage
 * as a broadcast. onHandleIntent reads the extras and calls download, which holds a Wi-Fi lock,
 * opens the connection through HttpDownloader, rejects listed content types and saves through a
 * DownloadTask. A CANCEL intent is acted on in onStartCommand on the main thread, and onDestroy
 * does the same: both set the shared cancelled flag and the current task's flag. onHandleIntent
 * checks that flag after download returns, before reporting completion.
 */
package com.renlavik.radioantenasatelor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

// Class that downloads a file to local file system in background

public class FileDownloader extends IntentService {
	/**
	 * Written on the worker thread that runs onHandleIntent and read from onStartCommand on the
	 * main thread, so these fields are volatile.
	 */
	private volatile String currentUrl;
	private volatile boolean cancelled;
	/**
	 * Replaced by each download; the cancel paths set its cancelled flag, which goes with it into
	 * saveToFile.
	 */
	volatile DownloadTask downloadTask;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null for null inputs, or after broadcasting ERROR on an IOException. Otherwise it
	 * returns the target file, including when an existing file is kept without any network access.
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwriteIfExists) {
		if (fromUri == null || toPath == null)
			return null;

		File outFile = new File(toPath);

		// if toPath is a directory then guess a file name to put inside it
		if (outFile.isDirectory()) {
			// The name comes from the URL, so ".../show.mp3" into a directory gives
			// "<dir>/show.mp3". The exception thrown below is not an IOException, so it escapes
			// this method and onHandleIntent.
			String finalFileName = URLUtil.guessFileName(fromUri, null, null);
			if (finalFileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				outFile = new File(outFile, finalFileName);
			}
		}

		// With overwrite false and the file already present, nothing is fetched and the old file
		// is returned, so onHandleIntent still broadcasts DOWNLOADED.
		if (overwriteIfExists || !outFile.exists()) {
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so the single release in finally frees the lock
					// however it was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						// A failed acquire is only logged and the download continues without the
						// lock.
						wifiLock.acquire();
					} catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}
				broadcastDownloading(fromUri, outFile.getAbsolutePath());
				downloadTask = new DownloadTask(this, fromUri);
				// Saving uses this local reference, so the task created here is used even if the
				// field is later replaced.
				DownloadTask task = downloadTask;
				HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						// FileNotFoundException is an IOException, so the catch below turns this
						// into an ERROR broadcast and a null result.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpDownloader.saveToFile(connection, outFile, task);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				broadcastError(fromUri, ex.getMessage());
				return null;
			} finally {
				// Runs on success, on failure and on early return alike, so the lock is never left
				// held after a download.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return outFile;
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", fromUri);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Not called in this class; it is package-visible so other code in the package can send
	 * PROGRESS for a URL.
	 */
	final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// Also flags the running task, so a download still in progress when the service is
		// destroyed sees the cancellation.
		cancelled = true;
		if (downloadTask != null)
			downloadTask.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; queued behind the download it cancelled, it is
		// no download request (it has no TO_PATH) and must not end in an ERROR.
		if ("com.renlavik.radioantenasatelor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		currentUrl = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.renlavik.radioantenasatelor.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.renlavik.radioantenasatelor.extra.OVERWRITE", true);
		if (currentUrl != null && toPath != null) {
			File outFile = download(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Checked before outFile, so a cancelled run reports CANCELLED even when download
			// returned a file. A null outFile without cancellation already produced an ERROR
			// inside download.
			if (cancelled) {
				broadcastCancelled(currentUrl);
			} else if (outFile != null) {
				boolean autoplay = intent.getBooleanExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", false);
				broadcastDownloadComplete(currentUrl, outFile.getAbsolutePath(), autoplay);
			}
		} else {
			// currentUrl may be null here, and the ERROR then carries a null FROM_URI.
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
		}
	}

	private void broadcastDownloadComplete(String fromUri, String toPath, boolean autoplay) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.renlavik.radioantenasatelor.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
				// A null FROM_URI cancels whatever is running. An empty string never matches. A
				// URL cancels only the download now in progress, not one still queued.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl))) {
					cancelled = true;
					if (downloadTask != null)
						downloadTask.cancelled = true;
					broadcastCancelled(currentUrl);
					// Stops the service after flagging the cancellation, which leads to onDestroy.
					stopSelf();
				}
			}
		}
		// The base class queues every intent, CANCEL included, which is why onHandleIntent must
		// ignore CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
