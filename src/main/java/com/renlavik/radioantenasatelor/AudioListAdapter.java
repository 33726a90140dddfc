/*
 * Adapts a Playlist to a list view. The count and items read the playlist each time, so
 * setPlaylist only swaps the reference and asks the view to redraw. Rows are reused when the view
 * offers one and are refilled on every call.
 */
package com.renlavik.radioantenasatelor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist track, showing its title and description; the playlist's current track
 * shows the now_playing mark. Positions are playlist indexes.
 */
public class AudioListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows as an empty list.
		return (playlist != null) ? playlist.getTracks().size() : 0;
	}

	/**
	 * The AudioItem at a playlist index, or null.
	 */
	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given. Otherwise it inflates rowLayout without
		// attaching it, because the list view attaches rows itself.
		View row = (convertView != null) ? convertView : inflater.inflate(
				rowLayout, parent, false);
		AudioItem item = (AudioItem) getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.description)).setText(item
				.getDescription());
		// INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not they
		// hold the current track.
		row.findViewById(R.id.now_playing).setVisibility(
				position == playlist.getCurrentIndex() ? View.VISIBLE
						: View.INVISIBLE);
		return row;
	}
}
