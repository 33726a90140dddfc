package com.renlavik.radioantenasatelor;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * An AudioCache holding its CacheItems in a map by URI. It travels in intents as a Parcelable;
 * the items map is what gets serialized.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	/** Shared empty sentinel; never give it items or a listener. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(items);
	}

	/**
	 * The item for this URI, created when absent: setting anything on a new URI adds it.
	 */
	private CacheItem item(String file) {
		CacheItem item = items.get(file);
		if (item == null) {
			item = new CacheItem();
			items.put(file, item);
		}
		return item;
	}

	@Override
	public void setListener(AudioCacheListener l) {
		listener = l;
	}

	@Override
	public boolean hasItem(String file) {
		return items.containsKey(file);
	}

	@Override
	public boolean isCached(String file) {
		CacheItem item = items.get(file);
		return item != null && item.complete;
	}

	@Override
	public void setItemComplete(String file, boolean isComplete) {
		item(file).complete = isComplete;
	}

	@Override
	public CacheItem getItem(String file) {
		CacheItem item = items.get(file);
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public CacheStatus getItemStatus(String file) {
		return getItem(file).status;
	}

	@Override
	public String getItemTag(String file) {
		return getItem(file).tag;
	}

	@Override
	public void setItemProgress(String file, int progress) {
		item(file).progress = progress;
	}

	@Override
	public void setItemStatus(String file, CacheStatus status) {
		item(file).status = status;
		if (listener != null) {
			listener.onStatusChanged(file, status);
		}
	}

	@Override
	public void setItemPath(String file, String path) {
		item(file).path = path;
	}

	@Override
	public void setItemProgressStatus(String file, int progress, CacheStatus status) {
		setItemProgress(file, progress);
		setItemStatus(file, status);
	}

	@Override
	public String getItemPath(String file) {
		return getItem(file).path;
	}

	/**
	 * This app's cache folder on external storage.
	 */
	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(),
						"Android/data/com.renlavik.radioantenasatelor/cache").getAbsolutePath();
	}

	/**
	 * A random new name in the cache folder with the extension of the URI's last path segment.
	 * The file is not created.
	 */
	@Override
	public String generatePath(String file) {
		String name = Uri.parse(file).getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return new File(getCacheFolder(), UUID.randomUUID() + (dot < 0 ? "" : name.substring(dot))).getAbsolutePath();
	}
}
