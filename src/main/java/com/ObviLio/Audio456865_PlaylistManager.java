/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Every state change goes
 * through setStatus, which keeps the status in a volatile field for this instance and also writes
 * its name to private shared preferences. The static getStatus and isExpanding-style checks read
 * those preferences from any context, so they work without a service instance. A loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE work from, so both fail with an
 * error status unless a LOAD or setLoadedPlaylist has stored one first. A CANCEL intent is caught
 * in onStartCommand before it is queued, and it flags the instance, the current loader and the
 * current expander.
 */
package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456865_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; each successful load or expansion replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and can mark this
     * loader cancelled while onHandleIntent is using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    public Audio456865_PlaylistManager() {
        super("Audio456865_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.ObviLio.Audio456865.PlaylistManager.";
    }

    private static String putExtraPrefix() {
        return "com.ObviLio.PlaylistManager.extra.";
    }

    private static String putBroadcastPrefix() {
        return "com.ObviLio.Audio456865.PlaylistManager.broadcast.";
    }

    private static String getSharedPrefsName() {
        return "com.ObviLio.Audio456865.PlaylistManager";
    }

    /**
     * Action and extra names are private, and createLoadIntent is the only builder here, producing
     * LOAD intents only.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = putExtraPrefix() + "FILENAME";

    private static final String EXTRA_STATUS = putExtraPrefix() + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = putExtraPrefix() + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = putExtraPrefix() + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = putExtraPrefix() + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = putExtraPrefix() + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = putExtraPrefix() + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = putExtraPrefix() + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = putExtraPrefix() + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences key under which setStatus stores the enum name; getStatus reads it back with
     * valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    static final long MILLISECS_PER_SEC = 1000L;

    static final long MILLISECS_PER_MIN = 60L * MILLISECS_PER_SEC;

    static final long MILLISECS_PER_HOUR = 60L * MILLISECS_PER_MIN;

    static final long MILLISECS_PER_DAY = 24L * MILLISECS_PER_HOUR;

    /**
     * One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a LOAD intent has no max-age
     * extra; createLoadIntent always supplies 0, which turns the age check off.
     */
    static final long DEFAULT_MAX_CASH_AGE_MILLISECS = 1L * MILLISECS_PER_DAY;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN for each instance; the error and not-loaded broadcasts report this field,
     * so setStatus has to run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; the broadcast helpers rely on it being set, which holds once the
     * service has been created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Package-level, so other classes can supply the playlist that EXPAND and SAVE operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Opens the file, compares its stored timestamp against maxAgeMilliSecs and reads it only when
     * it is fresh enough; null comes back for cancelled, failed, stale, missing or unreadable
     * files, each with its own status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Held in the field rather than a local, so a CANCEL arriving on the main thread can flag
        // this loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(null != loader) {
            try {
                // Captured before open, so time spent opening the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    // nothing to read
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less disables the check. With the one-day default, a
                    // timestamp 25 hours old gives an age of 90,000,000 > 86,400,000, so the file
                    // is STALE. A negative age, meaning a timestamp in the future, is also treated
                    // as STALE.
                    if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. Otherwise a successful save sets SAVED, broadcasts PLAYLIST_SAVED and returns
     * early, while an IOException falls through to the same error path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {

        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field, where onDestroy sees status SAVING and leaves this loader
            // uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if(null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached for invalid input or after an IOException; filename may be null here, in which
        // case the broadcast omits it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so status readers in other components see each
     * change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(putBroadcastPrefix() + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus curStatus) {
        SharedPreferences settings = getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, curStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * One ERROR broadcast covers every failure and cancellation, and the current status tells them
     * apart; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
        Intent intent = new Intent();

        intent.setAction(putBroadcastPrefix() + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same key as EXTRA_STATUS, so receivers read the status name the same way from error and
        // not-loaded broadcasts.
        intent.putExtra(putExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it reflects the last
     * transition even after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is created here rather than at field initialization.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is still running or pending is marked cancelled, but while status is SAVING
        // the loader is left alone so a write is not cut short; a running or pending expansion is
        // always cancelled.
        if(status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if(expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Max age 0 makes loads started this way read the file whatever its timestamp; the one-day
     * default applies only to LOAD intents built without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio456865_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio456865_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(null != intent) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so status readers see LOADING while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CASH_AGE_MILLISECS);

                if(null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Checked after the load returns because onStartCommand can set these flags at
                    // any point during it, and a cancelled load is reported as an error even if a
                    // playlist was read. cancelled is never cleared on this instance, so any later
                    // LOAD or EXPAND it handles also reports cancellation.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means stale, missing or failed, and the status set by
                        // loadPlaylist travels in the broadcast so receivers can tell which.
                        if (playlist == null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(putBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // AudioService is told first, and the playlist is stored as the loaded
                            // one before PLAYLIST_LOADED is sent.
                            AudioService.onPlaylistLoaded(playlist);
                            if (null != playlist) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(putBroadcastPrefix() + "PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static loaded playlist and fails with ERROR_EXPANDING when
                // none has been loaded or set.
                Playlist playlistToExpand = getLoadedPlaylist();
                if(null == playlistToExpand) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistToExpandId = playlistToExpand.id;
                Playlist expandedPlaylist = null;

                // Callers must supply all four array resource ids: a missing one defaults to 0,
                // and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Needs the boolean extra and a filename that is not empty. A null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if(null != resources) {
                        // Built from the current playlist's id and name and seeded with its track
                        // lists before the resource arrays are appended; held in the field so a
                        // CANCEL can reach it.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                        if(null != expander) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeNames = resources.getStringArray(trackTypesResId);

                            expander.files = playlistToExpand.files;
                            expander.titles = playlistToExpand.titles;
                            expander.descriptions = playlistToExpand.descriptions;
                            expander.trackTypes = playlistToExpand.trackTypes;

                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }
                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
                // playlist was produced.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                } else if(null != expandedPlaylist) {
                    // Status becomes EXPANDED before any follow-up save, which then moves it to
                    // SAVING and then SAVED or ERROR_SAVING. The expanded playlist replaces the
                    // loaded one, so a later SAVE writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcast = new Intent();

                    broadcast.setAction(putBroadcastPrefix() + "PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Writes whichever playlist is currently loaded or expanded; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getLoadedPlaylist();

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent. It flags the instance, the loader and the
        // expander and calls stopSelf, and the CANCEL intent is still passed to super and queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
