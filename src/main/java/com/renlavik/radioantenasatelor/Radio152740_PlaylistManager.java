package com.renlavik.radioantenasatelor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Single-instanced worker that manages loading/saving playlists in a background thread.
 *
 *  Persists status info in a {@link SharedPreferences} instance.
 */
public class Radio152740_PlaylistManager extends IntentService {

    //currently-loaded playlist (if any)
    private static Playlist currentPlaylist;

    /**
     * Volatile because the main thread cancels this loader in onStartCommand or onDestroy while
     * the worker thread may still be using it.
     */
    private volatile PlaylistLoader playlistLoader;              //playlist loader/saver instance
    private volatile PlaylistExpander playlistExpander;          //playlist expander instance
    /**
     * Holds the last value given to setStatus. broadcastError and the NOT_LOADED broadcast read
     * it, so it must be updated before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    //thread-safe status field with default UNKNOWN
    /**
     * Set only by CANCEL and never reset, so every later intent this instance handles sees it.
     */
    private volatile boolean cancelled;                         //thread-safe cancelled flag

    public Radio152740_PlaylistManager() {
        // Names the IntentService worker thread, which handles intents one at a time in arrival
        // order.
        super("Radio152740_PlaylistManager");
    }

    /**
     * Static, so the playlist survives this service instance. LOAD and EXPAND write it on the
     * worker thread, and setCurrentPlaylist can replace it from outside.
     */
    static Playlist getCurrentPlaylist() {
        //get currently-loaded playlist instance (may be null)
        return currentPlaylist;
    }

    /**
     * Yields a playlist only if the file was read, the loader finished uncancelled, and the data
     * is young enough. Otherwise it returns null, with status NOT_FOUND, STALE or ERROR_LOADING,
     * or with status unchanged if the loader was cancelled or still running.
     */
    private Playlist loadPlaylist(String playlistFileName, long loadingIntervalMillisecs) {
        //loads a playlist from a file in private storage
        //for loadingIntervalMillisecs: maximum age of the saved playlist; zero or less means no limit

        //get output instance
        Playlist loadedPlaylist = null;
        //initialize playlist loader
        playlistLoader = new PlaylistLoader();
        //if NOT null
        if (playlistLoader != null) {
            try {
                // Captured before reading, so loading time does not add to the playlist's age.
                long loadingStart = System.currentTimeMillis();
                //load playlist from specified file
                //can throw IOException
                playlistLoader.loadFromFile(this, playlistFileName);
                //if finished and NOT cancelled...
                if (!playlistLoader.isCancelled() && !playlistLoader.isRunning()) {
                    // Age at load start. For example, 100,000,000 minus a timestamp of 10,000,000
                    // is 90,000,000 ms; that exceeds the 86,400,000 ms default, so the result is
                    // STALE. A negative age, meaning a timestamp in the future, also counts as
                    // stale.
                    long timeDiff = loadingStart - playlistLoader.timestamp;
                    //if caching interval passed
                    if ((loadingIntervalMillisecs > 0) && ((timeDiff < 0) || (timeDiff > loadingIntervalMillisecs))) {
                        // Stale data is not converted. Null goes back and the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //convert internal representation to instance of Playlist
                        //can throw IOException
                        loadedPlaylist = playlistLoader.toPlaylist(this);
                        // Set only once toPlaylist has succeeded. If toPlaylist throws,
                        // ERROR_LOADING is set instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch, because FileNotFoundException is a subclass
                // of it. A missing file becomes NOT_FOUND, not a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                //set error status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads what setStatus stored, so other components can check progress without a reference to
     * this service. The preference file name must match setStatus and differs from Radio152739's,
     * so the two keep separate statuses. Returns UNKNOWN when nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        //determines if playlist loading/expansion is in progress/problem; UNKNOWN by default
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        //retrieve app-private preferences
        SharedPreferences prefs = ctx.getSharedPreferences("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager", Context.MODE_PRIVATE);
        //if NOT null and status exists in prefs
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text no longer names a
            // constant, for example after a rename.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Supplies the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
     * with whatever file name was passed.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        //save playlist to private storage in playlistFileName
        //if playlist or playlistFileName is empty (null or "")
        if ((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName)) {
            // Must come before broadcastError, which sends the status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            //send info back to UI
            broadcastError(playlistFileName, null);
            //exit
            return;
        }
        //set status
        setStatus(PlaylistStatus.SAVING);
        //initialize playlist loader helper task
        playlistLoader = new PlaylistLoader(playlist);
        //if NOT null
        if (playlistLoader != null) {
            try {
                //save to specified file
                playlistLoader.saveToFile(this, playlistFileName);
                // Set before broadcasting so a receiver reading the status sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                //notify
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                //send info back to UI
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * Field and stored copy are updated together. commit() is synchronous, so readStatus elsewhere
     * sees the value once this returns. The blocking write is acceptable on the worker thread,
     * where this mostly runs.
     */
    private void setStatus(PlaylistStatus status) {
        //set thread-safe status field
        this.status = status;
        //update status in SharedPreferences storage
        //retrieve app-private preferences
        SharedPreferences prefs = this.getSharedPreferences("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager", Context.MODE_PRIVATE);
        //if NOT null
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            //if NOT null
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the status field as it is, so callers set the error status first. A null file name or
     * id is omitted from the extras.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        //notify UI about the error caused in background thread
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //send status and, if given, file name and playlist id
        broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        //checks the status of playlist expanding process
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Uses the persisted status, so it reports the last state written even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        //checks the status of (playlist) loading/expanding process
        PlaylistStatus currentStatus = readStatus(ctx);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        //checks the status of (playlist) saving/expanding process
        PlaylistStatus currentStatus = readStatus(ctx);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, possibly while the worker is mid-task. A save in progress is
     * allowed to finish; only loading or extracting is cancelled.
     */
    @Override
    public void onDestroy() {
        //when service's not needed anymore:

        //stop playlistLoader if NOT saving but loading/extracting
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isExtracting())) {
            //cancel task
            playlistLoader.state = TaskState.CANCELLED;
        }

        //cancel playlistExpander if working
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isExpanding())) {
            // The expander is cancelled only while it is running or expanding.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles LOAD, EXPAND and SAVE on the worker thread. CANCEL also arrives here, but
     * onStartCommand has already acted on it. Actions use the Radio152740 prefix, while extra keys
     * are shared with Radio152739_PlaylistManager.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
         if (intent != null) {
            final String action = intent.getAction();
            //if action is LOAD PLAYLIST
            if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.LOAD".equals(action)) {
                //load playlist from service
                //set the status
                setStatus(PlaylistStatus.LOADING);
                //get file name from intent
                String playlistFileName = intent.getStringExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME");
                //get maximum age of the saved playlist
                long expiryTimeDiff = intent.getLongExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                //get playlist instance
                //playlistFile must be <> null & <> ""
                if ((playlistFileName != null) && !"".equals(playlistFileName)) {
                    // The max age defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one day); zero
                    // or less turns the age check off. Cancellation is tested after loading, so a
                    // cancelled load never replaces currentPlaylist.
                    Playlist extractedPlaylist = loadPlaylist(playlistFileName, expiryTimeDiff);
                    //check interruption before propagating loaded playlist back to activity
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        //send info back to UI
                        broadcastError(playlistFileName, null);
                    } else if (extractedPlaylist != null) {
                        //pass playlist instance back to activity
                        if (extractedPlaylist != null) {
                            //initialize intent for broadcasting
                            Intent broadcastIntent = new Intent();
                            //set intent action so that receiver know what to do
                            broadcastIntent.setAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //store playlist as current playlist
                            currentPlaylist = extractedPlaylist;
                            //set extra data = file name
                            broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME", playlistFileName);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //notify UI that loading playlist failed
                        //initialize intent for broadcasting
                        Intent broadcastIntent = new Intent();
                        //set intent action so that receiver know what to do
                        broadcastIntent.setAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader never finished.
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //set extra data = playlist status
                        broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME", playlistFileName);

                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name means nothing is loaded.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    //send info back to UI
                    broadcastError(playlistFileName, null);
                }
            //if action is EXPAND PLAYLIST
            } else if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //get playlist for expanding
                Playlist playlist = currentPlaylist;
                //try to expand
                if (playlist != null) {
                    // Captured before expanding, so cancel and error broadcasts identify the
                    // requested playlist.
                    String playlistId = playlist.getId();

                    //get resource ids for playlist expansion
                    int filesResId = intent.getIntExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    //get playlist file name
                    String playlistFileName = intent.getStringExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME");
                    //get save flag
                    boolean saveAfterExpanding = (!"".equals(playlistFileName) &&
                            intent.getBooleanExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    //by default, expanded playlist is null
                    Playlist extractedPlaylist = null;

                    //check interruption early; broadcast info rather than expanded playlist
                    // A cancel noticed before expanding skips the work. It is reported once, below.
                    if (!cancelled) {
                        //playlist <> null
                        if (playlist != null) {
                            //retrieve resources
                            Resources resources = getResources();
                            //resources <> null
                            if (resources != null) {
                                //instantiate expander
                                playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                                if (playlistExpander != null) {
                                    //retrieve resource arrays
                                    String[] resFiles = resources.getStringArray(filesResId);
                                    // setResources expects files, titles, descriptions and track
                                    // types, in that order.
                                    String[] resTitles = resources.getStringArray(titlesResId);
                                    String[] resDescrs = resources.getStringArray(descrsResId);
                                    String[] resTrackTypes = resources.getStringArray(trackTypesResId);
                                    //copy playlist data, add resource arrays and expand
                                    extractedPlaylist = playlistExpander
                                            .setDescription(playlist.getDescription())
                                            .setType(playlist.getType())
                                            .setTracks(playlist.getTracks())
                                            .setPosition(playlist.getPosition())
                                            .setResources(resFiles, resTitles, resDescrs, resTrackTypes)
                                            .expand();
                                }
                            }
                        }
                    }

                    //check interruption and broadcast info rather than expanded playlist if interrupted
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Tested after expand returns, so a cancel arriving mid-expansion drops
                        // the result instead of publishing it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //send info back to UI
                        broadcastError(null, playlistId);
                    } else if (extractedPlaylist != null) {
                        // Set before broadcasting so receivers see EXPANDED. A save afterwards
                        // moves the status to SAVING, then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (extractedPlaylist != null) {
                            //notify activity that playlist expansion succeeded
                            //initialize intent for broadcasting
                            Intent broadcastIntent = new Intent();
                            //set intent action so that receiver know what to do
                            broadcastIntent.setAction("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //store playlist as current playlist
                            currentPlaylist = extractedPlaylist;
                            //set extra data = playlist ID
                            broadcastIntent.putExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.PLAYLIST_ID", extractedPlaylist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Happens after the expanded broadcast, so receivers get the playlist
                            // first. A null file name slips past the empty check above and ends
                            // here as ERROR_SAVING.
                            savePlaylist(extractedPlaylist, playlistFileName);
                        }
                    } else {
                        // Reached when expand returned null or no expander was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        //send info back to UI
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND requires a current playlist from an earlier LOAD or from
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    //send info back to UI
                    broadcastError(null, null);
                }
            //if action is SAVE PLAYLIST
            } else if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.SAVE".equals(action)) {
                //save playlist instance in service's storage
                setStatus(PlaylistStatus.SAVING);
                //get file name
                String playlistFileName = intent.getStringExtra("com.renlavik.radioantenasatelor.PlaylistManager.extra.FILENAME");
                //write playlist to file
                savePlaylist(currentPlaylist, playlistFileName);
            //if action is CANCEL
            } else if ("com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.CANCEL".equals(action)) {
                //cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread for each intent before it is queued. This is how CANCEL reaches
     * work already in progress instead of waiting in line.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //in case of CANCEL, stop the service as soon as possible
        if ((intent != null) && "com.renlavik.radioantenasatelor.Radio152740.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            //set cancelled flag
            cancelled = true;
            //if playlistLoader isn't null
            if (playlistLoader != null) {
                //cancel task
                playlistLoader.state = TaskState.CANCELLED;
            }
            //cancel playlistExpander
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() with no start id stops the service even with intents still queued, and
            // those intents are never handled.
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
