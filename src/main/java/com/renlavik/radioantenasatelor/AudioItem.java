package com.renlavik.radioantenasatelor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Parcelable, so it travels in saved instance state and intents.
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String description;
	private final AudioSource source;
	// Shown by the now-playing text when known; only a parcel fills them.
	private String album;
	private String artist;
	private String year;

	public AudioItem(String uri, String title, String description, AudioSource source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	private AudioItem(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), AudioSource.valueOf(in.readString()));
		album = in.readString();
		artist = in.readString();
		year = in.readString();
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public AudioSource getSource() {
		return source;
	}

	/** A file under the playlist's folder in assets/. */
	public boolean isAsset() {
		return source == AudioSource.ASSET;
	}

	/** A remote file that can be downloaded; live streams cannot. */
	public boolean isCacheable() {
		return source == AudioSource.REMOTE;
	}

	/** A live stream adds its URI to shared and now-playing text. */
	public boolean hasExtraText() {
		return source == AudioSource.LIVE;
	}

	/** True when both items exist and have the same URI. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && (b != null) && Objects.equals(a.uri, b.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(source.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
