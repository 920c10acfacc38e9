/*
 * Runs playlist work on a background worker, where onHandleIntent handles each queued intent in
 * turn. It loads a playlist file, expands the loaded playlist with tracks from string-array
 * resources, or saves it. The latest result is kept in the static loadedPlaylist, so EXPAND and
 * SAVE work on whatever an earlier LOAD or EXPAND left there. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, and the static is* helpers read it back from
 * other components. Outcomes go out as local broadcasts, and onStartCommand catches a CANCEL
 * intent early and flags the running loader or expander.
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

public class Audio458337_PlaylistManager extends IntentService
{

    /**
     * Set on the main thread by onStartCommand when CANCEL arrives and read on the worker thread,
     * hence volatile; it is never reset, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to updateStatus; every error and not-loaded broadcast copies
     * its name into STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call; onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Created anew for each EXPAND; cancelled from the main thread by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    static final String LOAD = "com.ObviLio.Audio458337.PlaylistManager.action.LOAD";

    static final String EXPAND = "com.ObviLio.Audio458337.PlaylistManager.action.EXPAND";

    static final String SAVE = "com.ObviLio.Audio458337.PlaylistManager.action.SAVE";

    static final String CANCEL = "com.ObviLio.Audio458337.PlaylistManager.action.CANCEL";

    private static final String PREFIX = "com.ObviLio.Audio458337.PlaylistManager.";

    private static final String PREFS_NAME = "com.ObviLio.Audio458337.PlaylistManager";

    static final String PLAYLIST_ID_KEY = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String FILE_ARG = "com.ObviLio.PlaylistManager.extra.FILENAME";

    private static final String FILES_RES_ID_ARG = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Same string as FILE_ARG, so the filename extra in responses uses the same key as in
     * requests.
     */
    private static final String FILE_KEY = "com.ObviLio.PlaylistManager.extra.FILENAME";

    private static final String TITLES_RES_ID_ARG = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_ARG = "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_ARG = "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING_ARG = "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String MAX_AGE_MILLISECS_ARG = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS_KEY = "com.ObviLio.PlaylistManager.extra.STATUS";

    /**
     * Key under PREFS_NAME holding the PlaylistStatus name written by storeStatus and parsed by
     * readStatus.
     */
    static final String STATUS_PREFS_KEY = "STATUS";

    private static final String PLAYLIST_LOADED = "com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_EXPANDED = "com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = "com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR = "com.ObviLio.Audio458337.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_NOT_LOADED = "com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Shared by every instance and by the static accessors; set after a successful load or expand
     * and read as the input of EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Default age limit of 86400000 ms, one day, used only when a LOAD intent carries no
     * MAX_AGE_MILLISECS_ARG extra.
     */
    private static final int PLAYLIST_MAX_AGE_MILLISECS = 86400000;

    /**
     * Sets a max age of 0, which turns off the staleness test in loadPlaylist because that test
     * only runs when the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String file)
    {
        Intent intent = new Intent(LOAD, null, context, Audio458337_PlaylistManager.class);
        intent.putExtra(FILE_ARG, file);
        intent.putExtra(MAX_AGE_MILLISECS_ARG, 0L);
        return intent;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audio458337_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREFS_KEY))
        {
            String value = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio458337_PlaylistManager()
    {
        super("Audio458337_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is marked cancelled only when status is not SAVING, so a save in progress is not
     * flagged, while a running or pending expander is cancelled in every status.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
        {
            playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (LOAD.equals(action))
            {
                // Recorded first so isLoadingOrExpanding reports true while the file is read.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILE_ARG);
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_ARG, PLAYLIST_MAX_AGE_MILLISECS);

                // A missing or empty name fails at once; when the name is null, broadcastError
                // sends no file extra.
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checks all three cancel sources because CANCEL may arrive while the load
                    // runs; a cancel overrides whatever status loadPlaylist set, even after a
                    // successful read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result here means loadPlaylist left STALE, NOT_FOUND or
                        // ERROR_LOADING in status, and the status name sent lets receivers tell
                        // these apart.
                        if (playlist == null)
                        {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra(STATUS_KEY, status.name());
                            responseIntent.putExtra(FILE_KEY, filename);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        else if (playlist != null)
                        {
                            // Status stays FRESH from loadPlaylist; loadedPlaylist is assigned
                            // before sendBroadcast, so a receiver calling getLoadedPlaylist sees
                            // the new playlist.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            responseIntent.putExtra(FILE_KEY, filename);
                            responseIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    }
                }
            }
            else if (EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                // With nothing in loadedPlaylist the expansion fails at once with ERROR_EXPANDING
                // and no file or id extras.
                Playlist presets = loadedPlaylist;

                if (presets == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = presets.id;
                    Playlist playlist = null;
                    // Each id names a string-array resource whose entries are passed to addTracks;
                    // a missing extra gives 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_ARG, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_ARG, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_ARG, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_ARG, 0);
                    String filename = intent.getStringExtra(FILE_ARG);
                    boolean saveAfterExpanding = false;

                    // A null filename also passes this test, so the flag is read and a requested
                    // save later ends in ERROR_SAVING through savePlaylist's filename check; only
                    // an empty name forces the flag to false.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_ARG, false);
                    }

                    // Only the service-level flag is checked here, before any work; a cancel that
                    // arrives during expansion is caught below through the expander's own
                    // isCancelled.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, presets.id);
                        return;
                    }
                    else if (presets != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(presets.id, presets.name);

                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander is seeded with the preset's four track lists before
                                // addTracks receives the resource arrays, and build produces the
                                // new playlist.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.files = presets.files;
                                expander.titles = presets.titles;
                                expander.descriptions = presets.descriptions;
                                expander.trackTypes = presets.trackTypes;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins even if build produced a playlist; otherwise a null
                    // playlist, as when getResources returned null, counts as an expansion error.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded result, not the preset playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the preset, so a following SAVE or EXPAND starts from the
                            // expanded playlist.
                            loadedPlaylist = playlist;
                            responseIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }

                        // Runs after the EXPANDED broadcast on the same worker thread and moves
                        // the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist holds; with none loaded or no filename,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                Playlist presets = loadedPlaylist;
                String filename = intent.getStringExtra(FILE_ARG);

                savePlaylist(presets, filename);
            }
            else if (CANCEL.equals(action))
            {
                // ignore
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts on the
     * current job at once instead of waiting behind it; the CANCEL intent still goes to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Any path that does not reach SAVED ends with ERROR_SAVING and an error broadcast with the
     * filename: a null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, so a later CANCEL or onDestroy acts on this save's
            // loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
            {
                return;
            }

            try
            {
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough; otherwise it returns null with the reason in status, except that a cancelled open
     * leaves status at LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before open, so time spent opening the file does not add to its measured
                // age.
                long currentTimeMilliSecs = System.currentTimeMillis();

                playlistFile.open(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Don't load the file if it is more than maxAgeMilliSecs old.
                    long fileAgeMilliSecs = currentTimeMilliSecs - playlistFile.timestamp;
                    // With the 86400000 ms default, a timestamp 90000000 ms in the past gives an
                    // age above the limit and STALE; a timestamp later than now gives a negative
                    // age and is also STALE; a limit of 0 skips the test.
                    if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = playlistFile.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                else if (playlistFile.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS_PREFS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent only after save returns without throwing an IOException.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent responseIntent = new Intent();
        responseIntent.setAction(PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(FILE_KEY, filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * The status name is always included; the file and playlist id extras are added only when
     * non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent responseIntent = new Intent();
        responseIntent.setAction(ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(STATUS_KEY, status.name());
        if (fileName != null)
        {
            responseIntent.putExtra(FILE_KEY, fileName);
        }
        if (playlistId != null)
        {
            responseIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

}
