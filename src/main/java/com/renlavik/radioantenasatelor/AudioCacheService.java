/*
 * Runs an Android service that holds an in-memory audio cache and exposes it through the cache
 * interface, while loading, saving and downloading happen in separate helper services. Requests
 * arrive either as start intents in onStartCommand or as direct calls through the binder, and each
 * one starts a helper service with a filename or URI. Results come back as broadcasts to three
 * nested receivers, which update item state or swap in a new cache and then send this service's
 * own AudioCache broadcasts. Save and load each track one pending filename, and a requestLoad that
 * switches caches queues its target until the current cache's save ends. The cache accessors
 * forward to cache and fall back to empty defaults when it is null, as after onDestroy.
 */
package com.renlavik.radioantenasatelor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The AudioCacheService gives asynchronous access to an AudioCache: it loads and saves the cache
 * and downloads or deletes its items through helper services.
 */
public class AudioCacheService extends Service implements AudioCache {
	/**
	 * The cache that every delegating method forwards to; the loader receiver replaces it whole
	 * when a load completes, and onDestroy sets it to null.
	 */
	AudioCache					 cache			 = new AudioCacheMap();
	AudioCacheListener			 listener		 = null;
	/**
	 * Name of the file the current cache came from, empty until the first load completes;
	 * requestLoad compares against it to decide whether to save first, and onDestroy saves back to
	 * it.
	 */
	String						 loadedFileName  = "";
	/**
	 * Set to true when a save is started and back to false when the saver receiver gets a result
	 * for pendingSaveName; isLoading does the same for loads.
	 */
	boolean						 isSaving;
	boolean						 isLoading;
	/**
	 * Filename of the save in flight, or empty; startSave drops a second request for the same
	 * name, and the saver receiver ignores results for any other name, so a stale broadcast cannot
	 * clear the current state.
	 */
	String						 pendingSaveName;
	/**
	 * Filename of the load in flight, or empty, guarded the same way by startLoad and the loader
	 * receiver.
	 */
	String						 pendingLoadName;
	/**
	 * Holds the file to load once the current save finishes. The saver receiver starts that load
	 * after SAVED, CANCELLED or ERROR.
	 */
	String						 queuedLoadName  = "";
	/**
	 * Created and registered in onCreate, unregistered and nulled in onDestroy; the null checks
	 * keep a receiver from being registered twice.
	 */
	private AudioCacheSaverReceiver  saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler  handler = new Handler();


	/**
	 * set a notification listener
	 *
	 * @param l
	 */
	@Override
	public final void setListener(AudioCacheListener l) {
		listener = l;
	}


	/**
	 * Dispatches on the intent action: SAVE_CACHE and LOAD_CACHE read a filename, DOWNLOAD reads a
	 * URI and two flags, DELETE reads a URI, and START or SET_ITEM do nothing beyond keeping the
	 * service started. START_NOT_STICKY means the system does not recreate the service after
	 * killing it unless start intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		String extra; //temp var

		if (action.equals("com.renlavik.radioantenasatelor.AudioCache.action.START")) {
			//nothing to do, the service only has to be running
		} else if (action.equals("com.renlavik.radioantenasatelor.AudioCache.action.SAVE_CACHE")) {
			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default data file, so a bare
			// SAVE_CACHE or LOAD_CACHE still names a file; startSave or startLoad then drop it if
			// that name is already pending.
			startSave(extra == null || extra.length() == 0 ?
					  "com.renlavik.radioantenasatelor_cache.dat" :
					  extra);
		} else if (action.equals("com.renlavik.radioantenasatelor.AudioCache.action.LOAD_CACHE")) {
			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
			startLoad(extra == null || extra.length() == 0 ?
					  "com.renlavik.radioantenasatelor_cache.dat" :
					  extra);
		} else if (action.equals("com.renlavik.radioantenasatelor.AudioCache.action.SET_ITEM")) {
			//not handled
		} else if (action.equals("com.renlavik.radioantenasatelor.AudioCache.action.DOWNLOAD")) { //single file
			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.renlavik.radioantenasatelor.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", false);
			downloadItem(extra, overwrite, autoplay);
		} else if (action.equals("com.renlavik.radioantenasatelor.AudioCache.action.DELETE")) { //single deleted file

			extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
			deleteItem(extra);
		}
		return START_NOT_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, through which clients call the
		// AudioCache methods directly.
		return new AudioCacheBinder(this);
	}





	/**
	 * Android 13 added the export flag to receiver registration; these receivers are registered as
	 * not exported, and older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}


	@Override
	public void onCreate() {
		// A null cache or the shared EMPTY instance is replaced with a new map before a listener
		// is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renlavik.radioantenasatelor.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save and load state is reset only together with registering the matching
				// receiver.
				isSaving = false;
				pendingSaveName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				isLoading = false;
				pendingLoadName = "";
			}
		}
	}


	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			pendingLoadName = "";
		}
		//save references
		startSave(loadedFileName);
		if(cache != null)
		cache.setListener(null);
		// From here on every delegating method returns its empty default and the download, delete
		// and save entry points return early.
		cache = null;
	}





	/**
	 * Starts the download of an item, or reports it as already cached.
	 *
	 * @param file
	 * @return
	 */
	public final boolean downloadItem(String file, boolean overwrite, boolean autoPlay) {
		// Returns false without touching the cache when there is no cache or the URI is null or
		// empty.
		if (cache == null || file == null || file.length() <= 0) {
			return false;
		}
		//if this is already downloaded, no need to download it again
		if (!overwrite && cache.isCached(file)) {
			final String toPath = cache.getItemPath(file);
			// A cached entry whose file no longer exists on disk falls through to a fresh
			// download.
			if (new File(toPath).exists()) {
				//file was already downloaded
				cache.setItemStatus(file, CacheStatus.READY);
				// Carries the existing path and the autoplay flag so the receiver can play the file
				// at once.
				final Intent alreadyInCache = new Intent();
				alreadyInCache.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyInCache.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", file);
				alreadyInCache.putExtra("com.renlavik.radioantenasatelor.extra.TO_PATH", toPath);
				alreadyInCache.putExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", autoPlay);
				sendBroadcast(alreadyInCache);
				return true;
			}
		}
		// When storage is not writable the request fails before any status or path is changed.
		if (!StorageHelper.isStorageWritable()) {
			return false;
		}
		// The item is QUEUED until the downloader reports DOWNLOADING; cancelDownload ignores
		// items in this state.
		cache.setItemStatus(file, CacheStatus.QUEUED);
		//set download path for this file
		File dir = new File(cache.getCacheFolder());
		// Creates the cache folder and any missing parents; the result is not checked, and an
		// existing folder is left as is.
		dir.mkdirs();
		// A fresh path is generated and stored on the item, so the downloader writes to a new
		// location even when an older path was recorded.
		final String toPath = cache.generatePath(file);
		cache.setItemPath(file, toPath);

		//download the file and store in the specified cache
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", file);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.TO_PATH", cache.getItemPath(file));
		intent.putExtra("com.renlavik.radioantenasatelor.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", autoPlay);
		// The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
		// whether the existing cached copy above is reused.
		intent.putExtra("com.renlavik.radioantenasatelor.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>(1);
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.renlavik.radioantenasatelor.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// True means the download was requested; the outcome arrives later through
		// FileDownloaderReceiver.
		startService(intent);
		return true;
	}


	/**
	 * cancel item download
	 * @param file
	 */
	public final void cancelDownload(String file) {
		if (cache == null || file == null || file.length() <= 0)
			return;
		final CacheStatus status = cache.getItemStatus(file);
		//only a running download is cancelled
		if (status != CacheStatus.QUEUED) {
			if (status == CacheStatus.DOWNLOADING) {
				Intent cancelDownload = new Intent("com.renlavik.radioantenasatelor.FileDownloader.action.CANCEL",
												   null,
												   getApplicationContext(),
												   FileDownloader.class);
				cancelDownload.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", file);
				startService(cancelDownload);
			}
		}
	}

	/**
	 * Returns false when there is no cache, the URI is empty, storage is not writable or the item
	 * is not cached, and true otherwise, including when the stored path is empty and nothing is
	 * done. An existing file is deleted by a background task whose callback gets this service, the
	 * URI and the path.
	 */
	public final boolean deleteItem(String file) {
		if (cache == null || file == null || file.length() <= 0 ||
				!StorageHelper.isStorageWritable() ||
				!cache.isCached(file)) {
			return false;
		} else {
			final String path = cache.getItemPath(file);
			if (path != null && path.length() > 0) {
				//delete this file, a missing file only resets the item
				final File del = new File(path);
				if (del.exists()) {
					new DeleteFileTask(new DeleteFileCallback(this, file, path)).execute(path);
				} else {
					// A missing file only resets the item to not complete and READY, with no task
					// run.
					cache.setItemComplete(file, false);
					cache.setItemStatus(file, CacheStatus.READY);
				}
			}
		}
		return true;
	}
	/**
	 * Each broadcast method sends an AudioCache action with the default category; save, load and
	 * cancel results carry the filename in the FILENAME extra.
	 */
	final void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	final void broadcastErrorFile(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILE", filename);
		sendBroadcast(intent);

	}
	/**
	 * Same ERROR action as the others, with an empty FILE extra; the saver and loader receivers
	 * use it, as do download errors without a message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILE",
						"");
		sendBroadcast(intent);

	}

	final void broadcastStatusChange(String file, CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, so a receiver can turn it back with
		// CacheStatus.valueOf.
		intent.putExtra("com.renlavik.radioantenasatelor.extra.STATUS", status.name());
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILE", file);
		sendBroadcast(intent);
	}
	final void broadcastDeleted(String file, String mp3Path) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", file);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.TO_PATH", mp3Path);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String file, String mp3Path) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", file);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.TO_PATH", mp3Path);
		sendBroadcast(intent);
	}
	final void broadcastDownloaded(String file, String mp3Path, boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI", file);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.TO_PATH", mp3Path);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String err_msg) {
		final Intent intent = new Intent();
		intent.setAction("com.renlavik.radioantenasatelor.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.ERROR_MESSAGE", err_msg);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILE", file);
		sendBroadcast(intent);
	}

	/**
	 *
	 * @param filename The filename of the CacheMap to load from.
	 */
	final void startLoad(String filename) {
		// Ignores an empty name, a missing cache, or a repeat of the load already pending.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(pendingLoadName))
			return;
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILENAME", filename);
		isLoading = true;
		pendingLoadName = filename;
		startService(intent);
		// Starting the queued name consumes the queue entry, so a later save result does not start
		// the same load again.
		if (filename.equals(queuedLoadName)) {
			queuedLoadName = "";
		}
	}

	/**
	 *
	 * @param filename The filename to save current cache into.
	 */
	final void startSave(String filename) {
		// Ignores an empty name, a missing cache, or a repeat of the save already pending; a save
		// to a different name starts even while another is in flight.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(pendingSaveName))
			return;
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast holds as long as cache is only ever assigned AudioCacheMap instances, as in
		// every assignment in this class.
		intent.putExtra("com.renlavik.radioantenasatelor.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.renlavik.radioantenasatelor.extra.FILENAME", filename);
		isSaving = true;
		pendingSaveName = filename;
		startService(intent);
	}

	/**
	 * Example: with loadedFileName "a", requestLoad("b") sets queuedLoadName to "b" and saves "a";
	 * when SAVED for "a" arrives the saver receiver calls startLoad("b"), and when LOADED for "b"
	 * arrives the cache is swapped and loadedFileName becomes "b". requestLoad("a") only clears
	 * the queue.
	 */
	public final void requestLoad(String file) {
		if(file ==null || file.length() <= 0) return;

		//case 0 - no cache loaded
		if(loadedFileName == null || loadedFileName.length() == 0) {
			startLoad(file);
		}
		//case 1- switching between caches, need to save first, THEN load
		else if(!(file.equals(loadedFileName))) {
			queuedLoadName = file;
			startSave(loadedFileName);
		}
		//case 2 - no request need to be made, cache is loaded
		else {
			queuedLoadName = "";
		}
	}

	/**
	 * The AudioCache methods below forward to cache; with no cache, queries return false, an empty
	 * item, NONE or an empty string, and setters do nothing.
	 */
	@Override
	public final boolean hasItem(String file) {
		return cache == null ? false : cache.hasItem(file);
	}

	@Override
	public final boolean isCached(String file) {
		return cache == null ? false : cache.isCached(file);
	}

	@Override
	public final void setItemComplete(String file, boolean isComplete) {
		if (cache != null) {
			cache.setItemComplete(file, isComplete);
		}
	}

	@Override
	public final CacheItem getItem(String file) {
		return cache == null ? CacheItem.empty() : cache.getItem(file);
	}

	@Override
	public final CacheStatus getItemStatus(String file) {
		return cache == null ? CacheStatus.NONE : cache.getItemStatus(file);
	}

	@Override
	public final String getItemTag(String file) {
		return cache == null ? "" : cache.getItemTag(file);
	}

	@Override
	public final void setItemProgress(String file, int progress) {
		if (cache != null) {
			cache.setItemProgress(file, progress);
		}
	}

	@Override
	public final void setItemStatus(String file, CacheStatus status) {
		if (cache != null) {
			cache.setItemStatus(file, status);
		}
	}

	@Override
	public final void setItemPath(String track, String path) {
		if (cache != null) {
			cache.setItemPath(track, path);
		}
	}

	@Override
	public final void setItemProgressStatus(String track, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setItemProgressStatus(track, progress, status);
		}
	}

	@Override
	public final String getItemPath(String file) {
		return cache == null ? "" : cache.getItemPath(file);
	}

	@Override
	public final String getCacheFolder() {
		return cache == null ? "" : cache.getCacheFolder();
	}

	@Override
	public final String generatePath(String file) {
		return cache == null ? "" : cache.generatePath(file);
	}

	/**
	 * Returning true makes the system call onRebind, instead of onBind, when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	/**
	 * Receives broadcasts and notifies clients
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;


		public AudioCacheSaverReceiver(AudioCacheService s) {
			service = s;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String extra;//temp var
			if ("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				extra =
						intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
				// Only the result for the save in flight is acted on; results for any other
				// filename are ignored and leave the queue untouched.
				if (extra != null && extra.equals(service.pendingSaveName)) {
					service.broadcastSaved(extra);
					service.isSaving = false;
					service.pendingSaveName = "";

					//check if there's a load queued
					if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
						service.startLoad(service.queuedLoadName);
						service.queuedLoadName = "";
					}

				}
			} else if ("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				extra =
						intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
				if (extra != null && extra
						.equals(service.pendingSaveName)) {
					service.broadcastCancelled(extra);
					service.isSaving = false;
					service.pendingSaveName = "";

					//check if there's a load queued
					if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
						service.startLoad(service.queuedLoadName);
						service.queuedLoadName = "";
					}

				}
			} else if ("com.renlavik.radioantenasatelor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				extra =
						intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
				if (extra != null && extra
						.equals(service.pendingSaveName)) {
					// The error broadcast does not say which file failed to save; it carries an
					// empty FILE extra.
					service.broadcastError();
					service.isSaving = false;
					service.pendingSaveName = "";

					//check if there's a load queued
					if (service.queuedLoadName != null && service.queuedLoadName.length() > 0) {
						service.startLoad(service.queuedLoadName);
						service.queuedLoadName = "";
					}
				}
			}
		}
	}


	/**
	 * Receives messages from the AudioCacheLoader Service
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;


		public AudioCacheLoaderReceiver(AudioCacheService s) {
			service = s;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFileName =
						intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
				// A LOADED result for the pending name replaces the whole cache with the map
				// carried in the broadcast, so the previous in-memory cache is no longer reachable
				// through this service.
				if (loadedFileName != null && loadedFileName.equals(service.pendingLoadName)) {
					//out with the old
					service.loadedFileName = loadedFileName;
					//in with the new
					service.cache = (AudioCacheMap) intent.getParcelableExtra("com.renlavik.radioantenasatelor.extra.AUDIO_CACHE");
					//this file no longer has to wait in the queue
					if (loadedFileName
							.equals(service.queuedLoadName)) {
						service.queuedLoadName = "";
					}

					// The listener is attached to the new cache before clients hear LOADED, so
					// changes they make in response are reported.
					service.cache.setListener(new LoadedCacheListener(this));


					service
							.broadcastLoaded(loadedFileName);

					// Load state is cleared last, after clients have been told, which frees
					// startLoad to accept the same name again.
					service.isLoading = false;
					service.pendingLoadName = "";
				}

			} else if ("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file =
						intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
				// A cancelled or failed load leaves the current cache and loadedFileName
				// unchanged.
				if (file != null && file.equals(service.pendingLoadName)) {
					service.broadcastCancelled(file);
					service.isLoading = false;
					service.pendingLoadName = "";
				}
			} else if ("com.renlavik.radioantenasatelor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file =
						intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FILENAME");
				if (file != null && file.equals(service.pendingLoadName)) {
					service.broadcastError();
					service.isLoading = false;
					service.pendingLoadName = "";
				}

			}
		}
	}


	/**
	 * Receives messages from the FileDownloader Service
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;


		public FileDownloaderReceiver(AudioCacheService s) {
			service = s;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String extra; //temp var
			if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
				// URIs the current cache does not hold are ignored, for instance downloads started
				// before a different cache was loaded.
				if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
					final String filePath = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.TO_PATH");
					service.cache.setItemStatus(extra, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(extra, filePath);
				}
			}
			if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
				if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
					final String filePath = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.TO_PATH");
					// The item is marked complete and DOWNLOADED before clients hear of it; the
					// autoplay flag set in downloadItem comes back through the downloader's
					// broadcast unchanged.
					service.cache.setItemComplete(extra, true);
					service.cache.setItemStatus(extra, CacheStatus.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY", false);
					service.broadcastDownloaded(extra, filePath, autoPlay);
				}
			} else if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.CANCELLED".equals(action)) {
				extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
				if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
					// Only the item's status changes here; this receiver sends no AudioCache
					// broadcast for a cancelled download.
					service.cache.setItemStatus(extra, CacheStatus.CANCELLED);
				}
			} else if ("com.renlavik.radioantenasatelor.FileDownloader.broadcast.ERROR".equals(action)) {
				extra = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.FROM_URI");
				if (extra != null && extra.length() > 0 && service.cache.hasItem(extra)) {
					service.cache.setItemStatus(extra, CacheStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.ERROR_MESSAGE");
					// A non-empty message is sent through broadcastErrorFile, which puts it in the
					// FILE extra; otherwise the generic ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						service.broadcastErrorFile(errorMessage);
					} else
						service.broadcastError();
				}
			}
		}
	}
}
