package com.renlavik.radioantenasatelor;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a Playlist's tracks with a MediaPlayer. The screen binds it through AudioServiceBinder
 * and drives it with the START, PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; the service reports
 * back through broadcasts in the DEFAULT category.
 */
public class AudioService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private static final String ACTION = "com.renlavik.radioantenasatelor.audio.action.";
	private static final String EXTRA = "com.renlavik.radioantenasatelor.extra.";
	private Playlist playlist;
	/**
	 * Null while Idle or Stopped: stopping, an error and a track's end release it.
	 */
	private MediaPlayer player;
	/**
	 * The item given to the player. It may differ from the playlist's current item, which the
	 * screen moves before asking for a track.
	 */
	private AudioItem item;
	private PlayerState state = PlayerState.Idle;
	/**
	 * The player has called onPrepared; until then a pause only marks it to stay paused.
	 */
	private boolean prepared;
	/**
	 * On until the screen plays a track of its choosing; see isActive.
	 */
	private boolean autoPlay = true;
	/**
	 * Taken from the PLAYER_TYPE extra of the last intent and echoed in STATE_CHANGED.
	 */
	private int playerType;
	/**
	 * Broadcasts the position once a second while playing.
	 */
	private final PlaybackTimer positionTimer = new PlaybackTimer(new Runnable() {
		@Override
		public void run() {
			sendBroadcast(event("POSITION_CHANGED").putExtra(
					EXTRA + "SEEK_POSITION", getPosition()));
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// START needs no work; starting the service only keeps it running.
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			} else if (state == PlayerState.Preparing) {
				// onPrepared then leaves the player paused.
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stopPlayback();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		positionTimer.stop();
		release();
		super.onDestroy();
	}

	/**
	 * Makes the playlist's item at index current and plays it. The item the player already holds
	 * resumes when paused and otherwise goes on as it is; any other item is prepared anew. An
	 * index without an item does nothing.
	 */
	private void play(int index) {
		AudioItem next = (playlist != null) ? playlist.getItem(index) : null;
		if (next == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (player != null && AudioItem.isSameTrack(next, item)) {
			if (state == PlayerState.Paused) {
				if (prepared) {
					player.start();
					setState(PlayerState.Playing);
				} else {
					setState(PlayerState.Preparing);
				}
			}
			return;
		}
		release();
		item = next;
		sendBroadcast(event("TRACK_CHANGED"));
		sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(
				EXTRA + "NOW_PLAYING_TEXT", getTitle()));
		player = new MediaPlayer();
		prepared = false;
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset URIs are relative to the playlist's folder.
				AssetFileDescriptor fd = getAssets().openFd(
						playlist.getFolder() + '/' + item.getUri());
				player.setDataSource(fd.getFileDescriptor(),
						fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.getUri());
			}
			player.prepareAsync();
			setState(PlayerState.Preparing);
		} catch (IOException e) {
			fail();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Stopped goes out before ERROR, so the screen's Stopped handling does not blank the message.
	 */
	private void fail() {
		release();
		setState(PlayerState.Stopped);
		sendBroadcast(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.error_playing, getTitle())));
	}

	/**
	 * The playlist follows the state, so its rows show it.
	 */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		if (newState == PlayerState.Playing) {
			positionTimer.start();
		} else {
			positionTimer.stop();
		}
		sendBroadcast(event("STATE_CHANGED")
				.putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private Intent event(String name) {
		Intent intent = new Intent("com.renlavik.radioantenasatelor.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * Moves on by the playlist's repeat mode, or stops when there is nothing to move to.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		release();
		if (playlist != null && playlist.advance(AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			setState(PlayerState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Brings the (possibly new) playlist in line with the player: it takes the player's state, and
	 * its current index moves to the player's item when that is elsewhere in the list.
	 */
	public void resetPlayer() {
		if (playlist != null) {
			if (item != null && !AudioItem.isSameTrack(item, playlist.getCurrentItem())) {
				int index = playlist.indexOfUri(item.getUri());
				if (index != -1) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.setPlayerState(state);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * Whether the screen may start a track by itself: autoplay is still on and nobody paused or
	 * stopped the player.
	 */
	public boolean isActive() {
		return autoPlay && state != PlayerState.Paused
				&& state != PlayerState.Stopped;
	}

	/**
	 * Nothing has been played yet.
	 */
	public boolean isIdle() {
		return state == PlayerState.Idle;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean hasTrack() {
		return item != null;
	}

	/**
	 * The now-playing text: the current item's title, or no_track without one.
	 */
	public String getTitle() {
		return (item != null) ? item.getTitle() : getString(R.string.no_track);
	}

	/**
	 * Milliseconds into the current item: -1 without one, 0 unless playing or paused.
	 */
	public int getPosition() {
		if (item == null) {
			return -1;
		}
		return (prepared && (state == PlayerState.Playing || state == PlayerState.Paused)) ? player
				.getCurrentPosition() : 0;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.getPlaylistMode()
				: PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Releases a playing, paused or preparing player and reports Stopped; otherwise does nothing.
	 */
	public void stopPlayback() {
		if (player != null) {
			release();
			setState(PlayerState.Stopped);
		}
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
