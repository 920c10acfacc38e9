/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist from a file, EXPAND adds tracks from string-array resources to the current playlist,
 * and SAVE writes the current playlist to a file. Results go out as local broadcasts. Loaded or
 * expanded playlists are also passed to AudioService and kept in the static currentPlaylist, which
 * EXPAND and SAVE read. Each step records a PlaylistStatus in a field and in shared preferences,
 * where the static status queries read it. CANCEL takes effect at once in onStartCommand instead
 * of waiting in the queue.
 */
package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600688773_a881c15967_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts attach its name as the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance. EXPAND uses it as the source and SAVE writes
     * it. Here it is replaced only after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent loader, whether it was created for reading or for saving, so
     * onStartCommand and onDestroy can flag it as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Most recent expander. It is not cleared after use, so a later LOAD still sees its cancelled
     * state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Actions for the three queued operations and for cancelling. CANCEL is intercepted in
     * onStartCommand and matches no branch when it later reaches onHandleIntent.
     */
    private static final String action_LOAD = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.action.LOAD";
    private static final String action_EXPAND = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.action.EXPAND";
    private static final String action_SAVE = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.action.SAVE";
    private static final String action_CANCEL = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get it.
     */
    private static final String broadcast_ERROR = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.broadcast.ERROR";
    private static final String broadcast_PLAYLIST_SAVED = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String extra_FILENAME = "com.ObviLio.PlaylistManager.extra.FILENAME";
    private static final String extra_STATUS = "com.ObviLio.PlaylistManager.extra.STATUS";
    private static final String extra_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_FILES_RES_ID = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_PLAYLIST_ID = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String broadcast_PLAYLIST_LOADED = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * The status queries read the persisted value through readStatus rather than the status field,
     * so any component with a context can ask without holding the service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) { return readStatus(wrapper) == PlaylistStatus.EXPANDING; }
    static boolean isBusyLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Counts SAVING and EXPANDING as work, but not LOADING.
     */
    static boolean isWorking(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    public Audioplayer_1600688773_a881c15967_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1600688773_a881c15967_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set here before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the writer created by savePlaylist, so
        // only a reading loader gets marked CANCELLED here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // An unfinished expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
        // reaches the running loader or expander while onHandleIntent is still busy on the worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super below and is queued; onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {
                // LOADING is persisted before any extra is read, so isBusyLoading turns true as
                // soon as work starts. loadPlaylist later replaces it with FRESH, STALE, NOT_FOUND
                // or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // A null or empty filename skips loading and ends in ERROR_LOADING further down.
                final String filename = intent.getStringExtra(extra_FILENAME);
                // default maximum age: one day
                long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000L);
                // only load playlist if non-empty filename given
                if (filename != null && !"".equals(filename)) {
                    // load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // check if loading was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation is checked after loading returns, so a cancelled load ends
                        // here even if a playlist was read. The check also counts an expander left
                        // cancelled by an earlier EXPAND.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast info about loading cancelled
                        broadcastError(filename, null);
                    } else {
                        // check if playlist is ready
                        if (playlist != null) {
                            // AudioService gets the playlist before currentPlaylist is updated and
                            // before the LOADED broadcast goes out. The status stays FRESH, as set
                            // by loadPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            if (playlist != null) {
                                // broadcast info about loaded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcast_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(extra_FILENAME, filename);
                                broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast that playlist could not be loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
                            broadcastIntent.putExtra(extra_STATUS, status.name());
                            broadcastIntent.putExtra(extra_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename. The error broadcast carries
                    // ERROR_LOADING, plus the filename when it is empty rather than null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast info about loading error
                    broadcastError(filename, null);
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist that was loaded or set earlier. Without one it ends in
                // ERROR_EXPANDING, and the error broadcast has neither a filename nor an id.
                final Playlist sourcePlaylist = Audioplayer_1600688773_a881c15967_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    // id of the source playlist, used in error broadcasts
                    final String playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanded = false;
                    // get resource IDs for filenames and titles arrays
                    final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(extra_FILENAME);
                    // save expanded playlist to file after expansion if a file is specified and saving was requested
                    if (!"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false)) {
                        // A null filename also gets here, since only the empty string is excluded;
                        // savePlaylist later rejects it with ERROR_SAVING after the expansion has
                        // been broadcast.
                        saveAfterExpanded = true;
                    }
                    Playlist playlist;
                    // check if expansion was cancelled
                    if (cancelled) {
                        // A cancel that arrived before expansion starts stops here without
                        // touching resources. The error broadcast carries the source playlist id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast error
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        // expand playlist item
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is created for each EXPAND and stored in the field,
                            // so a CANCEL can reach it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // load arrays of filenames, titles, descriptions and track types
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // expand playlist
                                expander.files = sourcePlaylist.files;
                                expander.titles = sourcePlaylist.titles;
                                expander.descriptions = sourcePlaylist.descriptions;
                                expander.trackTypes = sourcePlaylist.trackTypes;
                                playlist = expander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // check if expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during expansion discards the built playlist: status becomes
                        // CANCELLED_EXPANDING and currentPlaylist keeps the source.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast error
                        broadcastError(null, playlistId);
                    } else {
                        // check if playlist is ready
                        if (playlist != null) {
                            // set status
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist; currentPlaylist still refers to the
                            // source until the broadcast below.
                            AudioService.onPlaylistExpanded(playlist);
                            // broadcast that playlist has been expanded
                            if (playlist != null) {
                                // broadcast info about expanded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcast_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is swapped for the expanded one only after
                                // AudioService has been told, just before the broadcast that names
                                // its id.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // check if specified file is not empty and save "extra" option was given
                            if (saveAfterExpanded) {
                                // Saving runs on this same worker thread. Status moves on from
                                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and the save
                                // sends its own broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when getResources returned null or the expander built no
                            // playlist; the error broadcast carries the source id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // broadcast error
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast error
                    broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A missing currentPlaylist or
                // filename turns it into ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                savePlaylist(Audioplayer_1600688773_a881c15967_PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    @Nullable
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load builds a new loader and stores it in the field before opening, so a CANCEL
        // that arrives during open or read can flag it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before open, so time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // only load the playlist as long as it's not too old
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // A maxAgeMillis of zero or less turns the age check off, and a negative
                        // age (a timestamp later than now) also counts as stale. For example, with
                        // the default of 86400000 and a timestamp 90000000 ms old, the age exceeds
                        // the limit and the load stops without reading.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    // A failed open returns null with ERROR_LOADING. A cancelled open that did not
                    // fail returns null with the status still LOADING, and onHandleIntent then
                    // treats the load as cancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or the later catch would not compile.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached from the catch blocks, since the try block always returns.
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(@Nullable Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename is reported without touching the loader
        // field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing, which is why onDestroy skips cancelling it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Only a save that returned without IOException reaches SAVED and the saved
                    // broadcast.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Helper method to create an Intent for loading a playlist in the PlaylistManager.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_LOAD, null, context, Audioplayer_1600688773_a881c15967_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        // A maximum age of 0 switches off the age check in loadPlaylist, so a load started from
        // this intent uses the file however old it is. Without this extra the limit would default
        // to one day.
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The STATUS extra is whatever setStatus stored last, so callers set the specific error status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(extra_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getPrefsName() {
        return "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager.";
    }
    /**
     * Status is stored under this preferences name and key, so readStatus can read it through any
     * ContextWrapper of the app.
     */
    private static final String PREFS_NAME = "com.ObviLio.Audioplayer_1600688773_a881c15967.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes the change before returning, so readStatus sees the new value once
        // setStatus is done.
        saveStatus(KEY_STATUS, status);
    }
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored key the result is UNKNOWN. A stored string that names no
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    private void saveStatus(final String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
