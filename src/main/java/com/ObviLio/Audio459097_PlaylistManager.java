/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. Each step's PlaylistStatus is kept in a volatile field and also committed to private
 * SharedPreferences, so the static readStatus helpers can check progress from any component. A
 * successful LOAD or EXPAND hands the playlist to AudioService and stores it in the static
 * loadedPlaylist, and EXPAND and SAVE then work on that stored playlist. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it sets the cancelled flag and marks the current loader
 * and expander so the running worker step sees it.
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

public class Audio459097_PlaylistManager extends IntentService
{
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy touch it on
     * the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance: an EXPAND or SAVE handled by a later instance
     * still finds the playlist from the last LOAD or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value committed under "STATUS"; broadcastError reads it for its STATUS
     * extra, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing here clears it once CANCEL sets it, so every later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String fileName)
    {
        // Max age 0 makes loadPlaylist skip the age check, so a saved file of any age is read;
        // without this extra onHandleIntent would use its one-day default.
        Intent intent = new Intent("com.ObviLio.Audio459097.PlaylistManager.action.LOAD", null, context,
                Audio459097_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /** Loads the playlist. Blocks until done. */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // Returns null on not found, IO error, stale file, or a loader already cancelled or done.
        // All but a cancelled loader set a status here; for that one the caller's LOADING stays.
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Age is measured against this moment: with maxAge 86400000 and a timestamp 1000
                // ms earlier, age is 1000 and the file is read, while a timestamp in the future
                // gives a negative age and STALE.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // Checked after open because CANCEL can set the loader's state from the main
                // thread while open is running.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // FRESH is set only after read returns, so a read that throws ends as
                        // ERROR_LOADING; a stale file is opened but never read.
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Lets callers without a service instance see the last committed step; it returns UNKNOWN when
     * no status has been stored yet, and valueOf would throw on a string that is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences
                ("com.ObviLio.Audio459097.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix()
    {
        // Only the action and broadcast names use this prefix; the extra keys start with
        // "com.ObviLio.PlaylistManager.extra." instead.
        return "com.ObviLio.Audio459097.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        // Replaces the playlist that later EXPAND and SAVE intents act on, without going through a
        // LOAD.
        Audio459097_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, or a null or empty name, gives ERROR_SAVING plus an error broadcast,
        // which carries FILENAME only when the name is non-null.
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            // SAVING is set before the loader is replaced, so onDestroy's check leaves the write
            // running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then committed, so broadcastError and readStatus agree with each
     * other.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ObviLio.Audio459097.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which blocks only the worker thread and makes the
                // new value visible to readStatus before the next step.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which step failed from this status, such as NOT_FOUND versus
        // ERROR_SAVING.
        intent.putExtra("com.ObviLio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // Retrieve the playlist that was most recently brought in by the playlist manager.
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the committed value rather than the field, so they can answer from any
     * component.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Start of lifecycle methods
    public Audio459097_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio459097_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set here, before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) // don't cancel while saving
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        // The expander is cancelled whatever the status is, unlike the loader.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; actions other than LOAD, EXPAND and SAVE, CANCEL included,
        // fall through and do nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ObviLio.Audio459097.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename check, so an empty name still moves through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAge = intent.getLongExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((fileName != null) && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The expander field survives from an earlier EXPAND, so an expander that was
                    // cancelled there also makes this load report CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        // AudioService receives the playlist before the static field and the
                        // broadcast are updated; the status stays FRESH from loadPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            intent2.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
                            intent2.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here comes from loadPlaylist, usually NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why no playlist came back.
                        intent2.putExtra("com.ObviLio.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.ObviLio.Audio459097.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the whole expansion on one playlist even if
                // setLoadedPlaylist swaps the static field meanwhile.
                Playlist loadedPlaylist2 = loadedPlaylist;
                if (loadedPlaylist2 != null)
                {
                    Playlist playlist = null;
                    String playlistId = loadedPlaylist2.id;
                    // All four ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so the caller must supply every one.
                    int filesResId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check; if SAVE_AFTER_EXPANDING is true,
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(playlistFilename)
                            && intent.getBooleanExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any work; the return skips expansion and saving entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist2.id);
                        return;
                    }
                    else if (loadedPlaylist2 != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is seeded with the loaded playlist's arrays, then the
                            // four resource arrays are appended and build yields the new playlist.
                            // Keeping it in the field lets CANCEL and onDestroy reach it.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist2.id, loadedPlaylist2.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                expander.files = loadedPlaylist2.files;
                                expander.descriptions = loadedPlaylist2.descriptions;
                                expander.titles = loadedPlaylist2.titles;
                                expander.trackTypes = loadedPlaylist2.trackTypes;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expansion discards the result even when build
                    // returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes it; a save run right after moves the status on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            loadedPlaylist = playlist;
                            intent2.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (save)
                            savePlaylist(playlist, playlistFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no loaded playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ObviLio.Audio459097.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; a null playlist ends as ERROR_SAVING
                // inside savePlaylist.
                Playlist playlist = loadedPlaylist;
                String playlistFilename = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the running job; super still queues the intent, which
        // onHandleIntent then ignores.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ObviLio.Audio459097.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancellation checks on the loader
                // and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // End of lifecycle methods.
    // - - - - - - - - - - - - - - - - - - - - - - - - - -
}
