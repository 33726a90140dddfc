/*
 * As an IntentService, it handles one request at a time on a worker thread. The ringtone type
 * picks both the public folder and the MediaStore flag column. The audio is then streamed into a
 * file named after the URI's last path segment, and any MediaStore row for that path is swapped
 * for a new one that becomes the default. Any exception in these steps leaves the ERROR action, so
 * a broadcast goes out on success and on failure alike.
 */
package com.renlavik.radioantenasatelor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio into the public Ringtones, Notifications or Alarms folder, registers it
 * in the MediaStore and makes it the default sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET or
 * ERROR.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Replaced only after the default sound is set, so any earlier exception makes the final
		// broadcast report ERROR.
		String action = "com.renlavik.radioantenasatelor.SetRingtoneService.ERROR";
		try {
			AudioItem item = intent.getParcelableExtra("com.renlavik.radioantenasatelor.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.renlavik.radioantenasatelor.SetRingtoneService.AUDIO_FOLDER");
			// A missing extra means TYPE_RINGTONE, and any type other than NOTIFICATION or ALARM
			// keeps the Ringtones folder and the IS_RINGTONE column.
			int type = intent.getIntExtra("com.renlavik.radioantenasatelor.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String directory = Environment.DIRECTORY_RINGTONES;
			String column = MediaStore.Audio.Media.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.Media.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.Media.IS_ALARM;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, Uri.parse(item.getUri()).getLastPathSegment());
			// Assets are opened as folder/uri like the screen does; other items are downloaded.
			String assetName = (folder == null || folder.length() == 0) ? item.getUri()
					: folder + '/' + item.getUri();
			try (InputStream in = item.isAsset() ? getAssets().open(assetName)
					: new URL(item.getUri()).openStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			// A row left from an earlier copy of the same file is replaced.
			String path = file.getAbsolutePath();
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(column, true);
			Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null insert throws, which skips setting the default and leaves the ERROR
			// broadcast.
			if (uri == null) {
				throw new IOException("Not added to the MediaStore: " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = "com.renlavik.radioantenasatelor.SetRingtoneService.RINGTONE_SET";
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent(action);
		// An intent carrying CATEGORY_DEFAULT matches only receivers whose filter lists that
		// category.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}
}
