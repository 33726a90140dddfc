package com.renlavik.radioantenasatelor;

import android.os.Environment;

public class StorageHelper {
	/** True when external storage is mounted for reading and writing. */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
