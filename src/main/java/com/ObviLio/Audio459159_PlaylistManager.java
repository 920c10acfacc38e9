/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, while
 * a cancel request is handled at once in onStartCommand. Each step records its PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static status helpers can report
 * progress to any component. The current playlist is kept in a static field between jobs: a load
 * sets it, an expand reads it and replaces it with the expanded result, and a save writes it to a
 * file. Results go to AudioService and to in-process listeners as LocalBroadcastManager broadcasts
 * carrying the filename, playlist id or status.
 */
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

public class Audio459159_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast names below; the extra keys use a different
     * prefix, so senders and receivers must use these constants rather than rebuild the strings.
     */
    public static String getPrefix() {
        return "com.ObviLio.Audio459159.PlaylistManager.";
    }
    
    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";
    
    /**
     * Load reads FILENAME and MAX_AGE_MILLISECS; expand reads the four RES_ID keys, FILENAME and
     * SAVE_AFTER_EXPANDING; broadcasts carry FILENAME, PLAYLIST_ID and STATUS.
     */
    private static final String EXTRA_FILENAME =
            "com.ObviLio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.ObviLio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    
    /**
     * Private preferences file holding the last status under the key STATUS, written by saveStatus
     * and read by readStatus.
     */
    private static final String PREFS_FILENAME = "com.ObviLio.Audio459159.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives a service instance that stops between jobs; it starts null in a new
     * process and is set only after a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so every later job handled by this instance also sees the cancel.
     */
    private volatile boolean cancelled;

    public Audio459159_PlaylistManager() {
        super("Audio459159_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander instead of waiting behind the current job.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        // An expander still running or pending is cancelled even while a save is in progress.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Each branch sets its in-progress status first, so readStatus reports LOADING,
            // EXPANDING or SAVING while the job runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename != null) && (!"".equals(filename))) {
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loadPlaylist returns, so a load cancelled
                // part way reports CANCELLED_LOADING by error broadcast even if a playlist was
                // read.
                if (cancelled || ((loader != null) && loader.isCancelled()) 
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    // AudioService gets the playlist before the static field is replaced and
                    // before listeners are told.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    if (loadedPlaylist != null) {
                        final Intent playlistLoadedBroadcast = new Intent();
                        playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(loadedPlaylist);
                        playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                    }
                } else {
                    // A missing, stale or unreadable file is reported as not loaded, with the
                    // status loadPlaylist set (NOT_FOUND, STALE or ERROR_LOADING) in the STATUS
                    // extra; the earlier static playlist is kept.
                    final Intent playlistNotLoadedBroadcast = new Intent();
                    playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                }
            } else {
                // An empty or missing filename fails without touching the file system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already loaded in this process.
            final Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPlaylist.id;
            // Each id must name a string-array resource, since expandPlaylist passes them straight
            // to getStringArray; a missing extra reads as 0.
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save follows only when the flag is set and the filename is not empty; savePlaylist
            // also rejects a null filename.
            final boolean saveAfterExpanding =
                    (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else {
                expandedPlaylist = expandPlaylist(
                        loadedPlaylist, trackTypesResId, filesResId, titlesResId, descriptionsResId);
            }
            // A cancel that arrives while expandPlaylist runs wins over any result it returned.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. It becomes the loaded playlist
                // only at setLoadedPlaylist below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent playlistExpandedBroadcast = new Intent();
                    playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(expandedPlaylist);
                    playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedBroadcast);
                }
                // The save runs after the expanded broadcast on the same thread, so listeners get
                // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING.
            final Playlist loadedPlaylist = getLoadedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Opens the file to get the loader's timestamp, then reads the playlist only if the open was
     * not cancelled, did not fail and the file is not stale; any other outcome returns null with
     * the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Stored in the field before use so a cancel from the main thread can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return loadedPlaylist;
        }
        try {
            final long startTimestamp = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled open returns null without changing status; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (loader.isCancelled()) return loadedPlaylist;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
            // Age is measured from just before open: with the default limit 86400000, a file
            // stamped 90000000 ms earlier is STALE, and a timestamp later than the start gives a
            // negative age, which is also STALE.
            final long ageMillis = startTimestamp - loader.timestamp;
            if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }
            loadedPlaylist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Builds an explicit load intent with max age 0, so the file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio459159_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN if no status was ever saved; the stored text goes through valueOf, so it
     * must be an exact PlaylistStatus name, as saveStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last setStatus call even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the static playlist without any broadcast.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio459159_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns null when there is no playlist or no Resources; otherwise a PlaylistExpander created
     * with the playlist's id and name builds the result from the playlist's lists plus the entries
     * of four string-array resources.
     */
    private Playlist expandPlaylist(final Playlist playlist,
                                    final int trackTypesResId, final int filesResId,
                                    final int titlesResId, final int descriptionsResId) {
        Playlist expandedPlaylist = null;
        if (playlist == null) return expandedPlaylist;
        final Resources res = getResources();
        if (res == null) return expandedPlaylist;
        // Kept in the field so onStartCommand and onDestroy can cancel it.
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander == null) return expandedPlaylist;
        final String trackTypesCategories[] = res.getStringArray(trackTypesResId);
        final String filesCategories[] = res.getStringArray(filesResId);
        final String titlesCategories[] = res.getStringArray(titlesResId);
        final String descriptionsCategories[] = res.getStringArray(descriptionsResId);
        // The volatile field is read once into a local so the rest of the method works on one
        // expander.
        final Playlist.PlaylistExpander expander = this.expander;
        // The expander takes the playlist's lists before addTracks, which receives the arrays in
        // files, titles, descriptions, track-types order.
        expander.files = playlist.files;
        expander.titles = playlist.titles;
        expander.descriptions = playlist.descriptions;
        expander.trackTypes = playlist.trackTypes;
        expandedPlaylist = expander.addTracks(filesCategories, titlesCategories, descriptionsCategories, trackTypesCategories)
                .build();
        return expandedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * playlist is written through a PlaylistLoader and SAVED or ERROR_SAVING is broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the loader field while status is SAVING, which is what makes onDestroy leave
        // this save running.
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) return;
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    }

    /**
     * Every status change is persisted at once, so readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows.
        editor.commit();
    }

    private void broadcastSaved(String filename) {
        final Intent playlistSavedBroadcast = new Intent();
        playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedBroadcast);
    }

    /**
     * Carries the current status name, which tells receivers which step failed or was cancelled,
     * plus the filename and playlist id when known.
     */
    private void broadcastError(String filename, String playListId) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playListId != null) errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playListId);
        broadcastManager.sendBroadcast(errorBroadcast);
    }
    
}
