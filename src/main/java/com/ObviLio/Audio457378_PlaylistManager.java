package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, saving, cancelling, and other
 * business with playlists. The Service only handles one piece of work at a time, i.e.
 * there is a queue of pending requests.
 *
 */
public class Audio457378_PlaylistManager extends IntentService {

    /* Record references to the current tracker instances, so that we can interrupt them
     * if necessary (e.g. cancelling the loading or creation of a Playlist). */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written from the main thread in onStartCommand and onDestroy while onHandleIntent runs on
     * the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Mirror of the persisted status; broadcasts send its name, so it must be set before any
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets it, so once a CANCEL arrives every later LOAD or EXPAND on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; IntentService stops itself once the queue is
     * empty. It is the base for EXPAND and the source for SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * The local broadcast sender (via the LocalBroadcastManager) for this Service.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates a new Service instance.
     */
    public Audio457378_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio457378_PlaylistManager");
    }

    // Intent to load a playlist
    static Intent loadIntent(Context ctx, String filename) {
        // Max age 0 skips the staleness check. Intents without the extra get 86400000 ms (24
        // hours) instead.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio457378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set max age milliseconds to zero to disable max age logic
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads (or decodes) the Playlist stored in the indicated filename
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in the field before loading so onStartCommand and onDestroy can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the cached edition of the playlist from file storage
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null; a failed load sets ERROR_LOADING, a cancelled one keeps LOADING
                // and onHandleIntent then reports the cancellation.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age of the saved copy when loading began. With max age 86400000, a copy saved 25
                // hours earlier gives 90000000 and is STALE. A negative age means the saved time
                // is in the future, and that also counts as STALE.
                long elapsed = start - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (elapsed < 0 || elapsed > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The caller tells AudioService only about fresh playlists, never about stale or
                // failed ones.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // I/O error
                e.printStackTrace();
                // FileNotFoundException is a subclass of IOException, so it must stay caught first
                // to keep NOT_FOUND distinct from this status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Returns the PlaylistStatus stored in the indicated Context/ContextWrapper
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN when nothing was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_PLAYLIST_STATUS)) {
            String statusName = sp.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer an enum
            // constant, e.g. after a rename.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    // Returns the prefix of this Service's action and broadcast names
    public static String keyPrefix() {
        // Only action and broadcast names start with this prefix. Extra keys use a different one.
        return KEY_PREFIX;
    }

    /**
     * Sets the shared playlist that EXPAND expands and SAVE writes.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio457378_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and the
        // error broadcast.
        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Early return, so the error path below runs only on invalid input or an
                // IOException.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both the field and SharedPreferences are updated, so other components can read progress
     * through readStatus without binding.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_PLAYLIST_STATUS, status);
    }

    // Broadcasts the PLAYLIST_SAVED broadcast to any interested BroadcastReceivers
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast the broadcast!
        broadcaster.sendBroadcast(intent);
    }

    // Puts the indicated PlaylistStatus value into storage, indexed by the indicated key
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. This runs on the worker thread, and readStatus sees
                // the value once setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcasts the ERROR broadcast to any interested BroadcastReceivers
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which kind of failure occurred. Filename and id are
        // added only when non-null.
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the broadcast!
        broadcaster.sendBroadcast(intent);
    }

    // Returns the currently loaded Playlist
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a boolean whether a Playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper cc) {
        // Reads the persisted value, which onDestroy never resets. A status set by an instance
        // destroyed mid-work therefore stays in place.
        return readStatus(cc) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a boolean whether a Playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cc) {
        PlaylistStatus status = readStatus(cc);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a boolean whether a Playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper cc) {
        PlaylistStatus status = readStatus(cc);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this. onCreate always runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while SAVING, so an in-progress save is not flagged cancelled. The
     * builder is cancelled whenever it is active or finished.
     */
    @Override
    public void onDestroy() {
        // Cancel any ongoing loads or expansions
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 24 hours; loadIntent passes 0 to turn the check off.
                long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins over a non-null result. A playlist loaded just before the
                // cancel is not broadcast, nor handed to AudioService.
                final Playlist playlist = loadPlaylist(filename, milliseconds);
                // Check if the Service was cancelled while the Playlist was loading
                if (cancelled || (loader != null && loader.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    // A Playlist was loaded; let the listeners know it is ready
                    broadcastLoadedPlaylist(playlist, filename);
                } else {
                    // Let the listeners know the Playlist could not be loaded
                    failedLoadingPlaylist(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a loaded playlist. Without one it reports ERROR_EXPANDING with
                // neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean autosave = false;
                // Start from the currently loaded Playlist
                Playlist basePlaylist = loadedPlaylist;
                String playlistId = null;
                if(basePlaylist != null) {
                    playlistId = basePlaylist.id;
                } else {
                    // Error!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Read the resource ids of the Playlist data from the Intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    autosave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Prepare the PlaylistBuilder
                        playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the base playlist's id, name, folder,
                            // type, category and sort order. Only the entries come from the
                            // resources.
                            playlistBuilder.files = basePlaylist.files;
                            playlistBuilder.titles = basePlaylist.titles;
                            playlistBuilder.descriptions = basePlaylist.descriptions;
                            playlistBuilder.trackTypes = basePlaylist.trackTypes;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during build takes precedence over any playlist it returned.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let the AudioService know about what Playlist was loaded
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expIntent = new Intent();
                        expIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getLoadedPlaylist
                        // get the expanded playlist.
                        loadedPlaylist = playlist;
                        expIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expIntent);
                    }
                    // Saving runs after the expanded broadcast, taking status from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (autosave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Let the listeners know the Playlist could not be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever shared playlist is current; with none loaded the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // No work here. The intent is queued behind earlier work, so the actual cancelling
                // happens in onStartCommand.
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * builder while the worker thread is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
// Set the flag to mark the Service as cancelled
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel the loading of the Playlist
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    // Cancel the expansion of the Playlist
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still handed to the superclass, which queues it like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Invoked when a Playlist fails to be loaded
    private void failedLoadingPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell NOT_FOUND, STALE and ERROR_LOADING apart by this value.
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast the broadcast!
        broadcaster.sendBroadcast(intent);
    }

    // Invoked when a Playlist has been loaded
    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so receivers see this playlist through getLoadedPlaylist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Broadcast the broadcast!
        broadcaster.sendBroadcast(intent);
    }

    private static final String ACTION_LOAD =
            "com.ObviLio.Audio457378.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.ObviLio.Audio457378.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ObviLio.Audio457378.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.ObviLio.Audio457378.PlaylistManager.action.EXPAND";

    /**
     * Extra keys omit the Audio457378 part used in the action names.
     */
    private static final String EXTRA_FILENAME =
            "com.ObviLio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";

    // Used when encoding a PlaylistStatus in an Intent
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS =
            "com.ObviLio.PlaylistManager.extra.STATUS";

    // Extra keys used by an Intent
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Prefix of the action and broadcast names
    private static final String KEY_PREFIX =
            "com.ObviLio.Audio457378.PlaylistManager.";

    // Used when storing/retrieving the status of the PlaylistManager
    private static final String PREFS_NAME =
            "com.ObviLio.Audio457378.PlaylistManager";
    /**
     * Stored in the PREFS_NAME preferences file, which readStatus and putStatus share.
     */
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED =
            "com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.ObviLio.Audio457378.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

}
