/*
 * Shows one station's playlist in a list and drives playback through a bound AudioService, while
 * the Radio152740_PlaylistManager service loads the playlist, expands it from resource arrays and
 * saves it. onCreate either builds the playlist at once from resource arrays or starts a load. The
 * manager's broadcasts reach PlaylistManagerReceiver, which takes the manager's static current
 * playlist, hands it to the service through syncServicePlaylist and refreshes the list. Buttons,
 * list clicks and menus send action intents to AudioService, and AudioServiceReceiver turns the
 * service's broadcasts into title, time and button updates, but only while the service holds this
 * playlist. onStart binds the service and registers the receivers and onStop undoes both, so every
 * service and receiver field may be null outside that window.
 */
package com.renlavik.radioantenasatelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Radio152740 extends SherlockListActivity implements
		View.OnClickListener {
	
	private static boolean sAutoPlayEnabled = true;
	private LoadTask loadTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState reads it while
	 * the dialog is up, and ScrollToTopRunnable applies it again after the dialog is refilled.
	 */
	int trackInfoScrollY;
	/**
	 * Text for dialog 2. applyTrackInfo fills title, shoutcast and description and always blanks
	 * artist, album and year. The bundle carries all six across recreation, and onPrepareDialog
	 * hides each section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending; onSaveInstanceState
	 * stores it as "GettingTrackInfo" and onCreate reads it back as gettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task. It is cancelled in onDestroy and when the progress dialog is cancelled,
	 * and postTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose fetch gave no info. A later request for the same URI skips
	 * the fetch and posts empty info instead.
	 */
	volatile String lastBadPageUri;
	/**
	 * Set from Playlist.isBuiltIn. When true, the playlist goes through the manager service: it is
	 * loaded in onCreate, saved in onStop, and loaded or expanded again in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only for a creation without saved state. refreshList consumes it once, when both the
	 * playlist and the service are present, to decide whether to start track 0.
	 */
	boolean firstLaunch;
	private boolean retainingInstance;
	/**
	 * List scroll state passed from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	/**
	 * The refresh action item exists only after onCreateOptionsMenu. If it is still null,
	 * showRefreshProgress sets refreshPending instead, and onCreateOptionsMenu replays the
	 * request. The flag is also kept across recreation through the bundle.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * built in.
	 */
	private boolean needRefreshAction;
	private static ThemeProvider sThemeProvider = new ThemeProvider();
	/**
	 * True from the moment a result is posted until the info dialog is confirmed or cancelled.
	 * onPrepareDialog fills dialog 2 only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to every list position to get a playlist index, in list clicks and in both context
	 * menu callbacks.
	 */
	private int playlistOffset;
	Playlist playlist;
	AudioCache pendingLoad;
	/**
	 * Looked up lazily in the Stopped broadcast and dropped in onStop. While it is null, position
	 * broadcasts update only the time text.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved in the
	 * bundle, and the receiver compares it with the no_track string.
	 */
	String statusText;
	/**
	 * -1 marks a theme not yet resolved; onCreate looks the theme up only in that case.
	 */
	int theme = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each new message replaces the text of the previous one instead of
	 * queueing another.
	 */
	private Toast toast = null;
	/**
	 * bindRequested stops onStart from issuing a second bind while one is pending. serviceBound is
	 * set by the connection, and onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Context menu switches. Each one gates both adding the item in onCreateContextMenu and acting
	 * on it in onContextItemSelected. With these values only share is offered.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the share item becomes a ShareActionProvider; otherwise it is removed from the
	 * options menu.
	 */
	private boolean shareProviderEnabled = false;
	boolean loaded = false;
	/**
	 * Created with the activity on the main thread, so the posted track info runnables run there
	 * and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private static final String EMPTY_TIME = "0:00";
	AudioService audioService;
	/**
	 * Each receiver is non-null while registered. onStart registers only the null ones, and onStop
	 * unregisters and nulls them, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ServiceConnection audioConnection = new AudioServiceConnection(
			this);
	boolean cacheEnabled;
	/**
	 * Null while the cache service is not connected. Context menu download and delete then fall
	 * back to starting AudioCacheService with an intent.
	 */
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new CacheServiceConnection(
			this);

	
	/**
	 * Started on Playing or Preparing and stopped on Paused, Stopped, or a loaded playlist whose
	 * service is paused; each tick shows the service's position.
	 */
	PlaybackTimer playbackTimer = new PlaybackTimer(
			new PlaybackTickRunnable(this));
	/**
	 * updateNowPlaying reposts this one second later while playback runs, which makes a refresh
	 * loop.
	 */
	Runnable timeUpdater = new TimeUpdateRunnable(
			this);

	/**
	 * Builds the share text for one item. A title is followed by the non-empty album, artist and
	 * year in parentheses, separated by commas: title "Song", no album, artist "Band" and year
	 * "1999" give "Song (Band, 1999)". Without a title only the URI is used. The result always
	 * goes through the listening_to format, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String retValue = "";
		if (item != null) {
			retValue = item.getTitle();
			if (retValue != null && retValue.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					retValue += " (";
					if (hasAlbum) {
						retValue += album;
						if (hasArtist) {
							retValue += ", " + artist;
						}
						if (hasYear) {
							retValue += ", " + year;
						}
					} else if (hasArtist) {
						retValue += artist;
						if (hasYear) {
							retValue += ", " + year;
						}
					} else if (hasYear) {
						retValue += year;
					}
					retValue += ")";
				}
				// Items with extra text also carry their URI after the title block, separated by
				// one space.
				if (item.hasExtraText()) {
					if (retValue.length() > 0) {
						retValue += " ";
					}
					retValue += item.getUri();
				}
			} else {
				// No title: fall back to the URI, or to an empty string. The extra text rule is
				// not applied on this branch.
				String uri = item.getUri();
				boolean hasUri = (uri != null && uri.length() > 0);
				retValue = hasUri ? item.getUri() : "";
			}
		}
		retValue = getString(R.string.listening_to, retValue);
		return retValue;
	}

	/**
	 * Asks SetRingtoneService to install a playlist item as ringtone, notification or alarm sound.
	 * It checks, in order, mounted external storage, a playlist, a valid index, a non-live source,
	 * and a phone device for ringtones; the first check that fails shows a long toast instead.
	 * type must be one of the three types handled by getSoundTypeName, which throws for anything
	 * else.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		} else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist
					.getItem(position) : null;
			if (item != null) {
				if (item.getSource().isLive()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					boolean phoneDevice = isPhoneDevice();
					// Notification and alarm sounds are allowed on any device; only the ringtone
					// type needs telephony.
					if (phoneDevice || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						// The service gets the item, the playlist folder and the sound type as
						// extras.
						intent.putExtra("com.renlavik.radioantenasatelor.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renlavik.radioantenasatelor.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.renlavik.radioantenasatelor.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Asks the manager to load the playlist from its JSON file, passing the age limit. The answer
	 * comes back as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which
	 * makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.LOAD");
		intent.setClass(this, Radio152740_PlaylistManager.class);
		intent.putExtra(
				"com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME",
				"Radio152740_playlist.json");
		intent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Shows the current playlist: the first call creates the adapter, and later calls give it the
	 * new playlist. The scroll position comes from the preferences written by savePreferences. On
	 * a first launch it also decides autoplay, but only once both playlist and service exist. Both
	 * the service connection and the playlist receivers call it, so whichever arrives second makes
	 * the decision.
	 */
	private void refreshList(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new AudioListAdapter(this,
						playlist,
						R.layout.audio_list_row_radio152740));
			} else {
				AudioListAdapter contentAdapter = (AudioListAdapter) getListAdapter();
				if (contentAdapter != null) {
					contentAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				// Index and pixel offset of the first visible row; both default to 0, the top of
				// the list.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (firstLaunch && (playlist != null) && (audioService != null)) {
				boolean containsService = playlist.contains(audioService
						.getPlaylist());
				// Autoplay happens when the service is active, or when it is idle and holds a
				// playlist that this one does not contain. firstLaunch is cleared either way, so
				// the check runs at most once.
				if ((audioService.isActive())
						|| (audioService.isIdle() && (!containsService))) {
					playTrack(0);
				}
				firstLaunch = false;
			}
		}
	}


	/**
	 * Clears the pending fetch before posting, so a save or cancel that runs in between sees no
	 * fetch in progress. It then posts the display work to the handler.
	 */
	private void postTrackInfo(AudioItem item, TrackInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new TrackInfoPostRunnable(this, item,
					trackInfo));
		}
	}

	/**
	 * Turns a fetch result into dialog text. A null result, or the object returned by
	 * TrackInfo.empty() compared by reference, leaves only the item title and no stream block.
	 * Otherwise the details go under the title after a blank line. The stream block lists status,
	 * listeners, peak, maximum and bitrate, one per line, and a non-zero status counts as online.
	 */
	void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getDetails().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
						+ trackInfo.getDetails();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							trackInfo.getCurrentListeners(),
							trackInfo.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							trackInfo.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							trackInfo.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							trackInfo.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies a playlist mode to the activity's playlist and to the service's playlist, then
	 * stores its name under PLAYLIST_MODE in the shared preferences file. A null or empty message
	 * skips the toast, so the menu items stay silent while the shuffle box reports the change.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist serviceList = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlaylistMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences(
				"com.renlavik.radioantenasatelor.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously on the calling thread before the toast appears.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except that the service takes the repeat mode directly
	 * rather than through its playlist; the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences(
				"com.renlavik.radioantenasatelor.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows exactly one of play and pause. The service's playing flag counts only when it is
	 * playing this playlist, so the play button stays visible while it plays another one. The
	 * buttons are looked up lazily because onCreate may have found none.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isServicePlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a connected cache service, a non-empty URI and an existing file at the path
	 * the service gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * A null URI counts as not different, so a live item without a URI gets empty info instead of
	 * a fetch.
	 */
	private boolean differsFromLastBadPage(String uri) {
		return ((uri != null) && (!(uri.equals(lastBadPageUri))));
	}

	/**
	 * Plays the item at a playlist index. It moves the playlist cursor, hands the playlist to the
	 * service with autoplay off, and starts the play action with the index. The adapter must
	 * already exist. If the service is not bound yet, the same intent is used to bind, and the
	 * title appears when the connection calls updateNowPlaying.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The cursor has already moved even when the item is null or the service is missing; in
		// that case nothing is sent.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.renlavik.radioantenasatelor.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached view makes the next updateNowPlaying call setTrackTitle, which
			// it does only while this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// If changing tracks, reset the title.
				updateNowPlaying();
			}
		}
	}

	// Keeps the service's playback state when the freshly loaded playlist
	// replaces the one the service is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// When the service is on a different playlist object, its position is carried over
				// only if that playlist contains the new one. Otherwise the method returns without
				// touching the service.
				if (!(serviceList.isSameAs(playlist))) {
					if (!serviceList.contains(newPlaylist)) {
						return;
					}
					// Starts from the service playlist's index. If that is unset, or its item is
					// not the service's current item, it searches the new playlist for the current
					// item, first as an item and then by URI. Example: the service is at index 4,
					// and that item matches the current item, so the new playlist gets index 4.
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| (!(AudioItem.isSameTrack(
									serviceList.getItem(index),
									audioService.getCurrentItem())))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index still at -1 or out of range leaves the new playlist's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service had a playlist, including the
				// same-object case that skips the index search.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist; the service then simply gets the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.resetPlayer();
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. TYPE_ALL and unknown values throw
	 * IllegalArgumentException, so callers pass only the three single types.
	 */
	private String getSoundTypeName(int type) {
		String retValue = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			retValue = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			retValue = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			retValue = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALL:
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return retValue;
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so it survives a recreation even
	 * while no title view exists. The view is looked up again after onStop or playTrack drops it.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from resource arrays through the manager. An empty playlist with name
	 * and modes goes to the manager through its static current playlist. The EXPAND intent carries
	 * the array ids, the file name and SAVE_AFTER_EXPANDING, so the result is written to the file.
	 * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. If the builder
	 * returns null, a toast is shown and the existing playlist is redrawn.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(),
				Radio152740_PlaylistManager.class);
		Playlist list = new PlaylistBuilder(this)
				.setName("Radio152740/radio_playlist_387869_389039_152740")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName()).build();
		if (list != null) {
			Radio152740_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra(
					"com.renlavik.radioantenasatelor.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio152740_track_files);
			intent.putExtra(
					"com.renlavik.radioantenasatelor.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio152740_track_titles);
			intent.putExtra(
					"com.renlavik.radioantenasatelor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio152740_track_descriptions);
			intent.putExtra(
					"com.renlavik.radioantenasatelor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio152740_track_types);
			intent.putExtra(
					"com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME",
					"Radio152740_playlist.json");
			intent.putExtra(
					"com.renlavik.radioantenasatelor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Takes the mode from the activity's playlist, then from the service, and falls back to
	 * SEQUENTIAL; onCreate calls it before any playlist exists.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode;
		if (playlist != null) {
			mode = playlist.getPlaylistMode();
		} else {
			if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its top offset in the activity's private preferences, so
	 * refreshList can restore the scroll; a missing first row counts as offset 0. When a playlist
	 * exists, the player state and current track index are stored as well.
	 */
	private void savePreferences() {
		int index = getListView().getFirstVisiblePosition();
		View firstRow = getListView().getChildAt(0);
		int top = (firstRow == null) ? 0 : firstRow.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False when the service or the playlist is missing; otherwise it reports whether this
	 * playlist contains the service's. Most reactions to the service in this activity depend on
	 * it.
	 */
	final boolean isServicePlayingPlaylist() {
		boolean retValue = (audioService != null) && (playlist != null);
		if (retValue) {
			retValue = playlist.contains(audioService.getPlaylist());
		}
		return retValue;
	}

	/**
	 * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE turns
	 * ringtones off.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Builds the share text. If the service has a track, its title is used unless it is empty or
	 * equals the no_track text, and an item with extra text adds its URI. Otherwise the playlist's
	 * current item goes through buildNowPlayingText. An empty result falls back to the station
	 * name.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if ((audioService != null) && (audioService.hasTrack())) {
			String title = audioService.getTitle();
			if (title != null && title.length() > 0
					&& (!(title.equals(getString(R.string.no_track))))) {
				nowPlaying = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasExtraText()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			}
		} else if (playlist != null
				&& playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			nowPlaying = buildNowPlayingText(item);
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to,
					ThemeHelper.getStationName(this, theme));
		}
		Intent retValue = new Intent(Intent.ACTION_SEND);
		retValue.setType("text/plain");
		retValue.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return retValue;
	}

	/**
	 * With no menu item yet, the request is remembered so that onCreateOptionsMenu can apply it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Brings title, time and buttons in line with the service when it plays this playlist, and
	 * does nothing otherwise. A position of -1 shows 0:00. While playing, it reposts timeUpdater
	 * one second later on the time view, which calls this method again. The loop runs until
	 * playback stops or the view is gone.
	 */
	final void updateNowPlaying() {
		if ((audioService != null) && isServicePlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only after the view was dropped; otherwise
				// the broadcast receiver keeps it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText(EMPTY_TIME);
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(timeUpdater, 1000);
					}
				}
			} else {
				setTimeText(EMPTY_TIME);
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the playlist to the manager through its static field and asks it to write the JSON
	 * file; the PLAYLIST_SAVED answer needs no action here.
	 */
	final void savePlaylistFile() {
		Intent intent = new Intent(
				"com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.SAVE");
		intent.setClass(this, Radio152740_PlaylistManager.class);
		intent.putExtra(
				"com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME",
				"Radio152740_playlist.json");
		Radio152740_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and the shuffle and repeat boxes. Play hands the playlist to the
	 * service and starts the current track, or track 0 without a playlist. Previous and next go to
	 * the service when it plays this playlist. Otherwise they only move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resetPlayer();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex()
							: 0;
					intent.putExtra("com.renlavik.radioantenasatelor.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renlavik.radioantenasatelor.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
				// playlist the mode always reads as OFF, so every press sets ONE_TRACK.
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	/**
	 * Menu item ids are list positions, as added in onCreateContextMenu, and group ids select the
	 * action; the id plus playlistOffset gives the playlist index. An id of -1 or an unknown group
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retValue = false;
		int index = item.getItemId();
		if (index != -1) {
			retValue = true;
			index += playlistOffset;
			switch (item.getGroupId()) {
			// The enabling flags are checked again here, so a disabled action does nothing even if
			// an item with its group arrives.
			case 1: // Ringtone
				if (ringtoneMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification
				if (notificationMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm
				if (alarmMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String title = buildNowPlayingText(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										ThemeHelper.getStationName(this,
												theme));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Showing progress dialog 3 starts the fetch in onPrepareDialog, which
						// reads trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only cacheable, non-live items are downloaded. A bound cache service is
					// called directly; otherwise an intent starts the service with the URI and
					// AUTOPLAY set to true.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getSource().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(
									audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.renlavik.radioantenasatelor.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getSource().isLive()) {
						if (audioCacheService != null) {
							// Same as the download-and-play case, but with autoplay off.
							audioCacheService.downloadItem(
									audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.renlavik.radioantenasatelor.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.renlavik.radioantenasatelor.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancel
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14: // play
				playTrack(index);
				break;
			case 15: // play
				playTrack(index);
				break;
			case 16: // pause
				// Pause and stop act only when the service plays this playlist and the chosen item
				// is enabled.
				if (audioService != null && playlist != null
						&& (playlist.contains(audioService.getPlaylist()))
						&& playlist.isEnabled(index)) {
					audioService.resetPlayer();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& (playlist.contains(audioService.getPlaylist()))
						&& playlist.isEnabled(index)) {
					audioService.resetPlayer();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // clear progress
				if (audioService != null && playlist != null) {
					boolean modified = false;
					// If the service plays this playlist and the item is enabled, playback stops
					// before the saved progress is zeroed. Otherwise only the progress is reset,
					// which needs the cache service. The rows are redrawn only when something
					// changed.
					if ((playlist.contains(audioService.getPlaylist()))
							&& playlist.isEnabled(index)) {
						audioService.resetPlayer();
						audioService.setAutoPlay(false);
						audioService
								.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getItemUri(index), 0);
						}
						modified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getItemUri(index), 0);
						modified = true;
					}
					if (modified) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.renlavik.radioantenasatelor.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.renlavik.radioantenasatelor.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				retValue = super.onContextItemSelected(item);
				break;
			}
		} else {
			retValue = super.onContextItemSelected(item);
		}
		return retValue;
	}

	/**
	 * Builds the screen and obtains the playlist. It inflates the controls into the stub, wires
	 * the buttons, applies theme and background, and restores saved state. If the manager is idle,
	 * a built-in playlist loads asynchronously and any other is built at once from the resource
	 * arrays. If the manager is still busy, the activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView) inflated
						.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// A color that fails to parse leaves the default text color.
						title.setTextColor(ColorUtils.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// ignore
					}
				}
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		if (this.theme == -1) {
			this.theme = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.applyTheme(
					actionBar,
					false,
					sThemeProvider.getTheme(this, "classic"));
			ThemeHelper.applyActionBarTheme(this, actionBar, theme);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper
					.setDrawable(backgroundImage, getResources(),
							R.drawable.radio152740_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB value with alpha 0x7F, a roughly half-transparent grey laid over the background
			// image.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadPageUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		firstLaunch = (savedInstanceState == null);
		if (!Radio152740_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isBuiltIn(this,
					R.array.Radio152740_track_types,
					R.array.Radio152740_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The age limit is 86400000 ms, one day, or 0 while track info is shown or being
				// fetched.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L
						: 0);
			} else {
				playlist = new PlaylistBuilder(this)
						.setName("Radio152740/radio_playlist_387869_389039_152740")
						.setResources(
								this,
								R.array.Radio152740_track_files,
								R.array.Radio152740_track_titles,
								R.array.Radio152740_track_descriptions,
								R.array.Radio152740_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// During a recreation these flags come from the bundle; only a fresh start computes
			// them here while the manager is busy.
			if (savedInstanceState == null) {
				playlistIsExpandable = needRefreshAction = Playlist
						.isBuiltIn(this,
								R.array.Radio152740_track_types,
								R.array.Radio152740_track_files);
			}
			if (Radio152740_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachToLayout(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		AppTracker.start(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Adds the per-item actions. Each item's id is the list position, which onContextItemSelected
	 * turns back into a playlist index, and its group id names the action. Nothing is added for an
	 * invalid index, and the ringtone item also needs a phone device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean phoneDevice = isPhoneDevice();
			if (ringtoneMenuEnabled && phoneDevice) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialogs are managed: each is created once and reused until removeDialog, so content is
	 * filled in onPrepareDialog. Dialog 2 keeps its inflated view in trackInfoView for that
	 * purpose.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retValue = null;
		switch (id) {
		case 0:
			retValue = DialogFactory.createDialog(this);
			break;
		case 2: // trackInfo
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			retValue = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(
							new TrackInfoCancelListener(this)).create();
			break;
		case 3: // getting info
			ProgressDialog progress = new ProgressDialog(this);
			retValue = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new TrackInfoProgressCancelListener(
					this));
			break;
		default:
			retValue = super.onCreateDialog(id);
			break;
		}
		return retValue;
	}

	/**
	 * Inflates the list menu and then the default one. The share provider receives an intent built
	 * now, carrying the text at the time the menu was created. The refresh item is kept only when
	 * needRefreshAction is set, and a pending progress request is applied once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		MenuItem item = null;
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareProviderEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a pending fetch and releases the background drawable.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative indices are ignored; playTrack needs the adapter, which exists once refreshList has
	 * run.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + playlistOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Any item not claimed here, with retValue still false, is offered to ThemeHelper and then to
	 * the superclass. The shuffle items leave retValue false, and the repeat items set it only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		case R.id.stop:
			retValue = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			retValue = true;
			// The scroll position is saved first, so refreshList can restore it when the expanded
			// playlist arrives.
			savePreferences();
			expandPlaylist();
			break;
		case R.id.share:
			retValue = true;
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE,
					null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			retValue = (playlist != null);
			if (retValue) {
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			retValue = (playlist != null);
			if (retValue) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			retValue = (playlist != null);
			if (retValue) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			retValue = true;
			break;
		}
		if (!retValue) {
			if (ThemeHelper.handleMenuItem(this, item)) {
				retValue = true;
			} else {
				retValue = super.onOptionsItemSelected(item);
			}
		}
		return retValue;
	}

	@Override
	protected void onPause() {
		AdManager.onPause(this);
		super.onPause();
		// The list scroll position is saved on every pause, for refreshList to restore.
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each of the artist, album, year, stream and description sections (heading,
	 * line and text) is shown only when its text is non-empty. An empty title shows
	 * track_has_no_title instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so that the scroll runs after the new text is laid out,
							// restoring the saved offset.
							sv.post(new ScrollToTopRunnable(this,
									sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // getting info
			// Starts the fetch for trackInfoItem. A live stream uses CacheTrackInfoTask unless its
			// URI equals lastBadPageUri, in which case empty info is posted. Assets are read through
			// a file descriptor, and other items over the network.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					if (differsFromLastBadPage(item.getUri())) {
						trackInfoItem = item;
						CacheTrackInfoCallback callback = new CacheTrackInfoCallback(
								this, item);
						CacheTrackInfoTask task = new CacheTrackInfoTask(
								callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						postTrackInfo(item, TrackInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(
							this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(
								callback);
						trackInfoTask = task;
						try {
							AssetManager assets = getAssets();
							String filename = item.getUri();
							String folder = playlist.getFolder();
							// A non-empty playlist folder is prefixed: folder "music" and URI
							// "a.mp3" open "music/a.mp3".
							if (!(folder == null || "".equals(folder))) {
								filename = folder + '/' + filename;
							}
							AssetFileDescriptor afd = assets.openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened clears the pending fetch and posts a
							// runnable that closes the progress dialog and shows an error toast.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(
										this, item));
							}
						}
					} else {
						NetworkTrackInfoTask task = new NetworkTrackInfoTask(
								callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else if (handler != null) {
				// With no item, the progress dialog is simply closed.
				handler.post(new TrackInfoEmptyRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs only for a built-in playlist, and the manager's last status picks the path. EXPANDED
	 * expands again, and SAVED loads the file with a one-day age limit; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Radio152740_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Records list scroll, dialog state, track info text and refresh flags for onCreate. The
	 * dialog scroll offset is written only while dialog 2 is shown with its view; otherwise it is
	 * absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadPageUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState
				.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Applies the action bar style, binds to AudioService unless it is bound or a bind is pending,
	 * and registers the three receivers. The final updateNowPlaying has effect only if the service
	 * is already connected; otherwise the connection callback refreshes the screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarStyle(actionBar, theme);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!(serviceBound || bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.renlavik.radioantenasatelor.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.renlavik.radioantenasatelor.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renlavik.radioantenasatelor.broadcast.STATE_CHANGED");
			filter.addAction("com.renlavik.radioantenasatelor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renlavik.radioantenasatelor.broadcast.POSITION_CHANGED");
			filter.addAction("com.renlavik.radioantenasatelor.broadcast.TRACK_CHANGED");
			filter.addAction("com.renlavik.radioantenasatelor.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renlavik.radioantenasatelor.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renlavik.radioantenasatelor.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateNowPlaying();
	}

	/**
	 * Saves the playlist file unless the manager is already saving or expanding, then unbinds and
	 * unregisters. It drops the cached views so the lazy lookups find fresh ones after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable
				&& (!Radio152740_PlaylistManager
						.isSavingOrExpanding(this))) {
			savePlaylistFile();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		AdManager.onStop(this);
	}

	/**
	 * Updates the controls from AudioService broadcasts; every action is ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		final Radio152740 activity;

		public AudioServiceReceiver(final Radio152740 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingMyPlaylist = activity.isServicePlayingPlaylist();
			if (playingMyPlaylist) {
				if ("com.renlavik.radioantenasatelor.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.renlavik.radioantenasatelor.extra.STATE");
					int playerTypeValue = intent.getIntExtra(
							"com.renlavik.radioantenasatelor.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlayerState name, because valueOf throws for
					// anything else.
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state) {
					// Playing and Preparing both start the timer and show the time. Preparing also
					// takes the title from the service and resets the seek bar and time.
					case Playing:
						activity.updateNowPlaying();
						activity.updatePlayButtons(true);
						if (activity.playbackTimer != null
								&& activity.currentTimeView != null) {
							activity.playbackTimer.start();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getTitle());
						}
						activity.updatePlayButtons(true);
						if (activity.playbackTimer != null
								&& activity.currentTimeView != null) {
							activity.playbackTimer.start();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText(EMPTY_TIME);
						break;
					case Paused:
						activity.updatePlayButtons(false);
						if (activity.playbackTimer != null) {
							activity.playbackTimer.stop();
						}
						break;
					// Stopped resets the seek bar and time and stops the timer. It clears the
					// title unless the title already shows the no_track text.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText(EMPTY_TIME);
						activity.updatePlayButtons(false);
						if (activity.playbackTimer != null
								&& activity.currentTimeView != null) {
							activity.playbackTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.statusText != null) {
							if (!(activity.statusText.equals(activity
									.getString(R.string.no_track)))) {
								activity.setTrackTitle("");
							}
						}
						break;
					default:
						break;
					}
					// The rows are redrawn after every state change, so their indicators follow
					// the player.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.renlavik.radioantenasatelor.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra(
								"com.renlavik.radioantenasatelor.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setTimeText(TimeFormat.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.renlavik.radioantenasatelor.extra.SEEK_POSITION", 0);
						activity.setTimeText(TimeFormat.format(position));
					}
				} else if ("com.renlavik.radioantenasatelor.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlaying = intent
							.getStringExtra("com.renlavik.radioantenasatelor.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A new text that arrives while stopped is
					// blanked when the title is not no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null
								&& activity.audioService.getState() == PlayerState.Stopped
								&& activity.statusText != null
								&& !(activity.statusText.equals(activity
										.getString(R.string.no_track)))) {
							nowPlaying = "";
						}
					}
					activity.setTrackTitle(nowPlaying);
				} else if ("com.renlavik.radioantenasatelor.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Nothing to do on a track change.
				} else if ("com.renlavik.radioantenasatelor.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.renlavik.radioantenasatelor.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio152740 activity;

		public SetRingtoneReceiver(final Radio152740 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renlavik.radioantenasatelor.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.renlavik.radioantenasatelor.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the manager's results for this station's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio152740 activity;

		public PlaylistManagerReceiver(final Radio152740 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the swap: the service counts as playing this station when it has
				// no playlist, or when its playlist contains the activity's current one.
				boolean playing = ((activity.audioService != null))
						&& (activity.audioService.getPlaylist() == null || activity.audioService
								.getPlaylist().contains(activity.playlist));
				// The loaded playlist always gets repeat OFF and keeps the playlist mode now in
				// effect.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist local = Radio152740_PlaylistManager
						.getCurrentPlaylist();
				if (local != null) {
					activity.playlist = local;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					// The freshly loaded playlist is written straight back through
					// savePlaylistFile.
					activity.savePlaylistFile();
					if (playing) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.resetPlayer();
					}
					activity.updateNowPlaying();
					// A paused service stops any timer left running.
					if ((activity.audioService != null)
							&& activity.isServicePlayingPlaylist()
							&& activity.audioService.getState() == PlayerState.Paused) {
						if (activity.playbackTimer != null) {
							activity.playbackTimer.stop();
						}
					}
				}
			} else if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved file, the playlist is rebuilt from resources.
				activity.expandPlaylist();
			} else if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same sequence as PLAYLIST_LOADED, without the save and the paused check.
				// Progress is hidden even when no playlist came back.
				boolean playing = ((activity.audioService != null))
						&& (activity.audioService.getPlaylist() == null || activity.audioService
								.getPlaylist().contains(activity.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist local = Radio152740_PlaylistManager.getCurrentPlaylist();
				if (local != null) {
					activity.playlist = local;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					if (playing) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.resetPlayer();
					}
				}
				activity.hideRefreshProgress();
			} else if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Only ERROR_EXPANDING needs work here; valueOf throws for a status name
					// outside the enum.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio152740 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes the bound AudioService. Once the playlist is there, the list is refreshed, which
	 * decides the first-start autoplay, and the controls follow the service.
	 */
	public class AudioServiceConnection implements ServiceConnection {
		final Radio152740 activity;

		public AudioServiceConnection(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioService = ((AudioServiceBinder) binder).getService();
			activity.serviceBound = true;
			if (activity.playlist != null) {
				activity.refreshList(activity.getListView());
				activity.updateNowPlaying();
			}
		}

		/**
		 * The system calls this when the connection is lost, not on unbindService, which is why
		 * onStop clears serviceBound itself.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	/**
	 * Holds the cache service while it is connected; the context menu checks it for null before
	 * each call.
	 */
	public class CacheServiceConnection implements ServiceConnection {
		final Radio152740 activity;

		public CacheServiceConnection(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((AudioCacheBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
		}
	}

	/**
	 * Run by playbackTimer every second: shows the elapsed time.
	 */
	public class PlaybackTickRunnable implements Runnable {
		final Radio152740 activity;

		public PlaybackTickRunnable(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
				int position = activity.audioService.getPosition();
				activity.setTimeText(position != -1 ? TimeFormat.format(position) : EMPTY_TIME);
			}
		}
	}

	/**
	 * Posted by updateNowPlaying while playing, so the controls follow the service.
	 */
	public class TimeUpdateRunnable implements Runnable {
		final Radio152740 activity;

		public TimeUpdateRunnable(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updateNowPlaying();
		}
	}

	/**
	 * Receives a track info task's result on the main thread; no info shows the item alone.
	 */
	public class TrackInfoCallback {
		final Radio152740 activity;
		final AudioItem item;

		public TrackInfoCallback(final Radio152740 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		void onTrackInfo(TrackInfo info) {
			activity.postTrackInfo(item, info != null ? info : TrackInfo.empty());
		}
	}

	/**
	 * A stream whose status page gave no info is remembered in lastBadPageUri, so it is not fetched
	 * again.
	 */
	public class CacheTrackInfoCallback extends TrackInfoCallback {

		public CacheTrackInfoCallback(final Radio152740 activity, final AudioItem item) {
			super(activity, item);
		}

		@Override
		void onTrackInfo(TrackInfo info) {
			if (info == null) {
				activity.lastBadPageUri = item.getUri();
			}
			super.onTrackInfo(info);
		}
	}

	/**
	 * Runs on the handler with a fetch result. Progress dialog 3 is removed so that the next
	 * request creates it again. showingTrackInfo is set before showDialog(2), because
	 * onPrepareDialog fills the dialog only while the flag is set.
	 */
	public class TrackInfoPostRunnable implements Runnable {
		final Radio152740 activity;
		final AudioItem item;
		final TrackInfo trackInfo;

		public TrackInfoPostRunnable(final Radio152740 activity, final AudioItem item,
				final TrackInfo trackInfo) {
			this.activity = activity;
			this.item = item;
			this.trackInfo = trackInfo;
		}

		@Override
		public void run() {
			activity.applyTrackInfo(item, trackInfo);
			activity.removeDialog(3);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and reports the failure with a toast; the item is not used.
	 */
	public class TrackInfoErrorRunnable implements Runnable {
		final Radio152740 activity;

		public TrackInfoErrorRunnable(final Radio152740 activity, final AudioItem item) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_getting_track_info,
					Toast.LENGTH_LONG).show();
		}
	}

	public class TrackInfoEmptyRunnable implements Runnable {
		final Radio152740 activity;

		public TrackInfoEmptyRunnable(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops saving the dialog
	 * scroll offset.
	 */
	public class TrackInfoOkListener implements DialogInterface.OnClickListener {
		final Radio152740 activity;

		public TrackInfoOkListener(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}

	public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Radio152740 activity;

		public TrackInfoCancelListener(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the progress dialog stops the fetch, so no result is shown.
	 */
	public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		final Radio152740 activity;

		public TrackInfoProgressCancelListener(final Radio152740 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
			}
			// Clearing the item keeps a cancelled fetch out of the saved state.
			activity.trackInfoItem = null;
		}
	}

	/**
	 * Scrolls the track info view to trackInfoScrollY, the offset saved before recreation or 0 by
	 * default, rather than always to the top.
	 */
	public class ScrollToTopRunnable implements Runnable {
		final Radio152740 activity;
		final ScrollView scrollView;

		public ScrollToTopRunnable(final Radio152740 activity, final ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
