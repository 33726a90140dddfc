package com.renlavik.radioantenasatelor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in app-private storage and reads it back: loadFromFile reads the file
 * and its timestamp, toPlaylist then builds the playlist.
 */
public class PlaylistLoader {

	/** Set to CANCELLED from another thread to stop loading or extracting. */
	public volatile TaskState state = TaskState.IDLE;
	/** When the loaded playlist was saved, in ms since the epoch. */
	public long timestamp;
	private Playlist playlist;
	private JSONObject json;

	public PlaylistLoader() {
	}

	/** For saving the given playlist. */
	public PlaylistLoader(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Reads the file saved under name; FileNotFoundException when there is none. */
	public void loadFromFile(Context context, String name) throws IOException {
		if (!moveTo(TaskState.LOADING)) {
			return;
		}
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8)) {
			char[] buffer = new char[4096];
			int count;
			while (!isCancelled() && ((count = reader.read(buffer)) != -1)) {
				text.append(buffer, 0, count);
			}
		}
		if (isCancelled()) {
			return;
		}
		try {
			json = new JSONObject(text.toString());
			timestamp = json.getLong("timestamp");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		moveTo(TaskState.IDLE);
	}

	/** The playlist read by loadFromFile; null when cancelled. */
	public Playlist toPlaylist(Context context) throws IOException {
		if (!moveTo(TaskState.EXTRACTING)) {
			return null;
		}
		try {
			JSONArray items = json.getJSONArray("tracks");
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; (i < items.length()) && !isCancelled(); i++) {
				JSONObject item = items.getJSONObject(i);
				tracks.add(new AudioItem(item.getString("uri"), item.optString("title", null),
						item.optString("description", null), AudioSource.valueOf(item.getString("source"))));
			}
			playlist = new Playlist(json.getString("id"), json.optString("title", null),
					json.optString("description", null), json.optString("type", null), json.optInt("position"), tracks);
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return moveTo(TaskState.IDLE) ? playlist : null;
	}

	/** Writes the playlist under name, stamped with the current time. Null values are left out. */
	public void saveToFile(Context context, String name) throws IOException {
		state = TaskState.RUNNING;
		JSONObject out = new JSONObject();
		try {
			JSONArray items = new JSONArray();
			for (AudioItem track : playlist.getTracks()) {
				items.put(new JSONObject().put("uri", track.getUri()).put("title", track.getTitle())
						.put("description", track.getDescription()).put("source", track.getSource().name()));
			}
			out.put("timestamp", System.currentTimeMillis()).put("id", playlist.getId())
					.put("title", playlist.getTitle()).put("description", playlist.getDescription())
					.put("type", playlist.getType()).put("position", playlist.getPosition()).put("tracks", items);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
		}
		moveTo(TaskState.IDLE);
	}

	// Keeps CANCELLED once set.
	private boolean moveTo(TaskState next) {
		if (state == TaskState.CANCELLED) {
			return false;
		}
		state = next;
		return true;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isLoading() {
		return state == TaskState.LOADING;
	}

	public boolean isExtracting() {
		return state == TaskState.EXTRACTING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}
}
