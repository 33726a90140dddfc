package com.renlavik.radioantenasatelor;

/**
 * One running download of FileDownloader: HttpDownloader stops once cancelled is set and reports
 * its progress here.
 */
public class DownloadTask {
	final FileDownloader downloader;
	final String uri;
	volatile boolean cancelled;

	public DownloadTask(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}

	void onProgress(long bytes, long total) {
		downloader.broadcastProgress(uri, bytes, total);
	}
}
