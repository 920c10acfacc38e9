/*
 * Shows an audio playlist screen where the user can play, pause, seek, shuffle, repeat, share and
 * download tracks, or set them as system sounds, while playback, caching and playlist storage run
 * in separate services. onCreate either builds the playlist from resource arrays or asks
 * Audio469468_PlaylistManager to load it. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop removes all of these again. Results come
 * back asynchronously: audioConnection matches the activity's playlist with the one the service
 * holds, cacheConnection starts PlaylistCacheTask to refresh each track's cache state, and the
 * receivers redraw the controls and rows. The fields playlist, audioService and cacheService are
 * shared by every path, so each handler checks them for null, and the pending fields carry a
 * request across service binding, permission prompts and the settings screen.
 */
package com.ObviLio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The transport buttons send their clicks to onClick, and PlaylistAdapter sends row taps to
 * onPlaylistItemClick and long presses to onCreateRowContextMenu; the chosen row then reaches
 * onContextItemSelected through the menu item id.
 */
public class Audio469468 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Group ids for row context-menu entries. onCreateRowContextMenu adds each action under its
     * own group and puts the row position in the item id, and onContextItemSelected switches on
     * the group, so these values must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_STORED_AUDIO = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM_LIVE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_REMOVE_DOWNLOADED_FILE = 19;

    /**
     * Key set on every Playlist built here, both the one built from resources and the template
     * sent for expansion, so both kinds of playlist carry the same key.
     */
    private static final String ONLINE_PLAYLIST_ID = "Audio469468/playlist_9";
    /**
     * 86,400,000 ms is 24 hours. It is the maximum age passed when the saved playlist is loaded on
     * a normal start and on restart; onCreate passes 0 instead when the track-info dialog was open
     * or its fetch was under way.
     */
    private static final long OFFLINE_PLAYLIST_MAX_AGE_MILLISECS = 86400000;
    /**
     * Delay between seek-bar refreshes; progressRunnable and updatePlaybackUi schedule the next
     * refresh with it only while the service reports that it is playing.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MILLISECS = 1000;
    /**
     * Despite its wording, this key stores the shuffle mode's enum name in the audio preferences.
     * readSavedShuffleMode turns it back with valueOf, so the stored text must be the name of a
     * ShuffleMode constant.
     */
    private static final String PREFERENCE_CURRENT_PLAYLIST = "PLAYLIST_MODE";
    /**
     * Holds the repeat mode's enum name in the same preferences file; setRepeatMode writes it and
     * readSavedRepeatMode reads it.
     */
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in the activity's own getPreferences store, not in the
     * PREFERENCES_NAME file. saveListPosition writes all three, and restoreListPosition reads the
     * list index back.
     */
    private static final String PREFERENCE_LIST_POSITION = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * Lower-cased into the analytics event name "audio_event" and used inside PREFERENCES_NAME, so
     * changing it moves the saved repeat and shuffle modes to a different file.
     */
    private static final String ACTIVITY_TAG = "Audio";
    /**
     * Evaluates to "com.ObviLio.AudioActivity", the file that holds the repeat and
     * shuffle preferences.
     */
    private static final String PREFERENCES_NAME = "com.ObviLio." + ACTIVITY_TAG + "Activity";
    /**
     * JSON file name that the playlist manager receives with every load, save and expand request
     * sent from here.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "Audio469468_playlist.json";
    /**
     * Handed to the cache service as its current file as soon as the service connects.
     */
    private static final String STREAM_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Passed to the cache service's mergeAndDelete right after it connects and before
     * PlaylistCacheTask starts reading cache entries.
     */
    private static final String DOWNLOAD_FOLDER = "Audio469468_cache.dat";
    /**
     * Request codes for the storage permission. The same value is kept in pendingPermissionRequest
     * and returns in onRequestPermissionsResult, where it selects the ringtone, notification or
     * alarm type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Prefix of the manager's action strings; ".action.LOAD", ".action.EXPAND" and ".action.SAVE"
     * are appended to it.
     */
    private static final String REQUEST_PLAYLIST_MANAGER_CLASS = "com.ObviLio.Audio469468.PlaylistManager";
    /**
     * Request code of the system write-settings screen; onActivityResult reacts only to this code.
     */
    private static final int WRITE_PERMISSION_ACTIVITY_REQUEST = 50;
    private static boolean enabled = true;
    /**
     * Static helper shared by every instance; isParentReachable asks it whether up-navigation is
     * possible.
     */
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();

    /**
     * -1 marks the accent colour as not yet resolved. onCreate fills it from AppInfo, and the
     * share fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tints for the controls, and applyThemeColors overwrites both. primaryColor keeps its
     * starting value only when no swatch colour is given and the toolbar theme attribute does not
     * resolve.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * The playlist shown in the list. audioConnection can swap in the service's own instance when
     * both are the same playlist, and the playlist-manager receiver replaces it with each newly
     * loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Set from the binder on connection and cleared in onDestroy. A non-null value does not mean
     * the service is playing this playlist; isPlaylistPlaying checks that.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection. bindRequested is set as soon as a bind is issued so
     * onStart does not bind again while the connection is pending, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with R.string.no_track to decide when the service's
     * now-playing text may replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean retainingConfig;
    /**
     * The toolbar refresh action, or null until the options menu exists or when the menu has no
     * refresh entry; while it is null, startRefreshIndicator records the request in progressWanted
     * instead.
     */
    private MenuItem refreshItem;
    private int toolbarColor;
    /**
     * playlistExpandable is true when Playlist.isExpandable accepts the resource arrays, which
     * sends loading through the playlist manager. needRefreshAction keeps the refresh action in
     * the menu, and progressWanted starts the refresh indicator once the menu is built. All three
     * survive recreation through the instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressWanted;
    /**
     * Flipped on every blink step so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * When set, the first track starts once both the playlist and the bound service exist. It is
     * cleared after that attempt, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one Toast and changes only its text for each new message.
     */
    private Toast toast = null;
    /**
     * Created on the main thread that builds the activity, so runnables posted to it, such as the
     * track-info results and failures, run there, where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * -1 in both fields means no sound request is waiting. They are set before any permission
     * dialog, permission request or write-settings screen opens, so the later callback knows which
     * sound type and row to apply, and every outcome resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Row to play, taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * used by whichever of audioConnection or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int pendingAutoPlayTrack = -1;
    private AudioCacheApi pendingCacheData;
    /**
     * Each run flips currentTimeView between visible and invisible, so the elapsed time flashes.
     * It starts when playback is paused, and stopBlink stops it and leaves the view visible;
     * Blinker sets how often it runs.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio469468.this.currentTimeView != null)
            {
                Audio469468.this.currentTimeView.setVisibility(Audio469468.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Audio469468.this.blinkState = !Audio469468.this.blinkState;
            }
        }
    });
    /**
     * State of the track-info dialog. These fields hold its text and scroll offset so
     * onPrepareDialog can refill the views and onSaveInstanceState can carry them across
     * recreation. trackInfoItem is the item being fetched, and trackInfoTask is the running fetch,
     * which the progress dialog or onDestroy can cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A uri equal to this value makes hasNewHtml false, so onPrepareDialog shows a live stream's
     * info without starting a metadata fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Connection to AudioService. On connect it refreshes the controls and resumes blinking for a
     * paused track of this playlist. It then matches the activity's playlist with the service's
     * and finally runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef leads to the AudioService; the
            // updatePlaybackUi call right after depends on audioService being set here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A track of this playlist that is already paused starts the blinking time display
            // right away.
            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                // The service may still hold a playlist from an earlier visit. If it is the same
                // playlist, the activity adopts the service's instance so both share the current
                // index and state. If it is a different non-empty playlist, neither side changes
                // and the service keeps its own.
                Playlist orphan = audioService.getPlaylist();
                if (orphan != null && orphan.size() != 0)
                {
                    if (playlist.isSamePlaylist(orphan))
                    {
                        playlist = orphan;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(orphan);
                        }
                    }
                }
                else
                {
                    // A missing or empty service playlist is replaced by the activity's, with
                    // retries reset and the saved position not kept.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                // A requested row takes priority over autoPlayPending, and both are cleared
                // afterwards. Unlike refreshPlaylistView, this path plays without first checking
                // whether the service is stopped.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from the saved preferences, which are available even before any
            // playlist is loaded.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; because serviceBound is then false, the next playTrack
            // binds again.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connection sets the cache file, merges the download
     * folder and only then starts a new PlaylistCacheTask, so the task runs after both calls have
     * returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(STREAM_CACHE_FILENAME);
            cacheService.mergeAndDelete(DOWNLOAD_FOLDER);
            cacheTask = new PlaylistCacheTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheTask.activity = Audio469468.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is left as it is; only the bound flag and pendingCacheData are
            // cleared.
            cacheBound = false;
            pendingCacheData = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time from the service, and reposts itself after
     * PROGRESS_UPDATE_INTERVAL_MILLISECS only while the service is playing, so the loop ends by
     * itself on pause or stop. It does nothing when the service or the seek bar is null, and
     * onStop sets seekBar to null.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means none is known, so the text shows "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String seekTime = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(seekTime);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Run", artist "Band", year "2001" and a
     * sharable URI give "Run (Band, 2001) <uri>". With album "Live" but no artist, the brackets
     * hold "Live, 2001". With no title the URI alone is used, and with neither an empty string
     * is returned. A non-empty result is wrapped in R.string.listening_to.
     */
    private String nowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets hold artist, album and year in that order, with the present parts
                // joined by ", ", and they are left out when all three are empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                result = title;
                // The URI is appended only when the item reports it as shareable; the title "Run"
                // with a non-shareable URI yields just "Run".
                if (item.hasShareableUri())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else
            {
                // Without a title the raw URI is used, whether or not it is shareable.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        // An empty result stays empty so the caller can supply its own fallback, as the share
        // action does with the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once write access to external storage
     * is held. Both values are stored first because the request may finish later in
     * onRequestPermissionsResult. When the permission is already granted, the sound is set at once
     * and the pending values are cleared.
     */
    private void setSoundWithPermission(int permissionRequestCode, int trackIndex)
    {
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, a confirm dialog explains the request first. Only its
            // positive button goes on to the system prompt; a negative answer or a cancel drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionRequest is used as the
                                        // request code so onRequestPermissionsResult can map it
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(Audio469468.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        }
        else
        {
            // Any other code sets no sound, but the pending values are still cleared below.
            switch (permissionRequestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes maxAgeMillis
     * along. The answer arrives at PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(REQUEST_PLAYLIST_MANAGER_CLASS + ".action.LOAD", null, this,
                Audio469468_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /*
     * Brings the cache states of the playlist's tracks up to date with the
     * stored files and the player.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be set before execute; every read and write in the task goes through it.
         */
        Audio469468 activity;

        /**
         * Returns true when any cache entry's flag or status was rewritten, which tells
         * onPostExecute to redraw the rows.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // The playlist is read once; a replacement made during the run is seen only by the
            // next task.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to match up, and the
            // task reports no change.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both settings are read once per run and apply to every row.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // playingFromPlaylist says whether the service's current item belongs to this
                    // list; when it does not, AudioItem.empty() is compared instead of the
                    // service's item.
                    boolean playingFromPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingFromPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled before each row, so a cancel from onStop stops
                    // it between rows, and onPostExecute then skips the redraw.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry keeps its flag only while caching is enabled and
                                // its file still exists; otherwise the flag is cleared.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned entry marked DOWNLOADED gets the flag when its
                                    // file is present. It falls back to NONE when the file is gone
                                    // or caching is disabled, and both cases count as a change.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded here only when auto-download is on
                                // and the item is a downloadable track that is not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingFromPlaylist || !isCurrent))
                                {
                                    // An entry left in PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and no change while stopped.
                            // This runs whether or not the uri already had a cache entry.
                            if (playingFromPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the flag and file checks run, and queued or
                    // playing states are left alone.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // A pinned entry whose file is present needs nothing and skips
                                    // the change mark.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Unpinned entries are checked only when they are DOWNLOADED.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached for every entry whose flag or status was rewritten
                                // above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for a run that finished without cancellation, changed
            // something, and still has a list view.
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            /* do nothing */
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, as the service
     * resolves it, exists on disk. An empty name returns false without touching the file system.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills in and shows the track-info dialog for an item. The task and item are cleared first so
     * the progress dialog's cancel listener finds no task to cancel. The rest is posted to the
     * handler so the dialogs change on the main thread: it removes progress dialog 3, builds the
     * text and opens dialog 2, whose views onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast;
                    // A null or empty metadata object shows only the item's title; otherwise the
                    // stream title and five status lines are added.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        final String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Example: the title "Radio" and the stream title "Song" become "Radio", a
                        // blank line, then "Song".
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle += lineSeparator + lineSeparator +
                                    metadata.getStreamTitle();
                        }
                        // A non-zero status is shown as online.
                        String onlineString = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String listenersString = getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        String peakListenersString = getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String maxListenersString = getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitRateString = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Online status, listeners, peak, maximum and bit rate, one per line.
                        shoutcast = onlineString + lineSeparator +
                                listenersString + lineSeparator +
                                peakListenersString + lineSeparator +
                                maxListenersString + lineSeparator +
                                bitRateString;
                    }
                    else
                    {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset so a newly opened dialog starts at the top;
                    // onSaveInstanceState replaces it only while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SHUFFLE keeps the current drawable and tints it primaryColor;
     * every other mode resets the drawable and uses secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the icon, stores the mode, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list at once and redraws the rows; switching back
            // changes only the mode and leaves the current order as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist orphan = (audioService != null ? audioService.getPlaylist() : null);
        if (orphan != null)
        {
            orphan.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from the activity's,
            // or when the activity has no playlist. When both fields hold the same object, the
            // shuffle above has already changed it.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !orphan.hasSameOrder(playlist) :
                            true))
            {
                orphan.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name with commit, which writes synchronously, so a getShuffleMode
                // call right after reads the new value.
                editor.putString(PREFERENCE_CURRENT_PLAYLIST, mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode without a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint: primary for ALL_TRACKS, secondary for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the icon and the preferences,
     * skipping any target that is absent, then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows a yes/no dialog. Both buttons call the same listener, which tells them apart by the
     * which argument; dismissing the dialog without a button calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the
     * service's playlist is this one. For example, when the service is playing another playlist,
     * the play button stays visible. The buttons are looked up lazily and skipped if the layout
     * lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null uri gives true.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user before opening the system screen that grants this package the right to modify
     * system settings. The pending values wait for onActivityResult, which returns to
     * setSoundWithPermission if access was granted there; a negative answer or a cancel clears
     * them.
     */
    private void promptWriteSettings(int permissionRequestCode, int trackIndex)
    {
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ObviLio"));
                                startActivityForResult(intent, WRITE_PERMISSION_ACTIVITY_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /*
     * Hands the loaded playlist to the audio service, keeping the track the
     * service is on as the current one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing when the service is not bound or the new playlist is null.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.syncState();
                // When the service still holds the activity's current playlist, the index search
                // is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service holding a different playlist keeps it, and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // on. Otherwise the item is looked up in the new list, first by item and then
                    // by uri. Example: the service is at index 3, but its current track now sits
                    // at 5 in the new list, so the index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case it simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the primary and secondary colours and tints the controls. A swatch of -1 means none
     * is given, and primary then comes from the toolbar theme's text colour. Secondary starts
     * equal to primary and is derived from it through the toolbar theme when that attribute
     * resolves. Play, pause, prev, next, the title and both times use primary; the shuffle and
     * repeat indicators use secondary until their update methods retint them by mode.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                    primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, the playlist and the row's item exist, the
     * item is not a live stream, and, for a ringtone, the device has a phone; each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist's folder and
     * the sound type. Example: a ringtone request on a device without telephony shows the
     * unable_to_set_ringtone_on_wifi toast and starts nothing.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        boolean isMounted = isExternalStorageMounted();
        if (isMounted)
        {
            boolean canSetSound = false;
            AudioItem item = null;
            if (playlist != null)
            {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only ringtones need telephony; notification and alarm sounds are allowed
                        // on any device.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            canSetSound = true;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (canSetSound)
            {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; when the view is missing the call does nothing.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the row at trackIndex. The activity's playlist index changes first, even if nothing
     * ends up playing. The item comes from the adapter, and without an item or a bound service
     * nothing else happens. Otherwise the service receives the playlist with retries reset and
     * position not kept, followed by a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Setting titleView to null makes updatePlaybackUi write the service's now-playing
            // text into the title, because it rewrites the title whenever titleView is null.
            titleView = null;
            // When no connection is up, the same intent is used to bind, and audioConnection then
            // refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases ACTIVITY_TAG and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ACTIVITY_TAG.toLowerCase() + "_" + "event";
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int labelId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the view is missing, so the value saved in the instance
     * state always follows the latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onPlaylistItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to build the full playlist from the four resource arrays and to save it
     * afterwards. An empty template holding the key, the current modes and the owner class goes
     * into the manager's static slot before the request is sent. The refresh indicator then runs
     * until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(REQUEST_PLAYLIST_MANAGER_CLASS + ".action.EXPAND", null,
                getApplicationContext(),
                Audio469468_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = ONLINE_PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio469468_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469468_track_files);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469468_track_titles);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio469468_track_descriptions);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469468_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, and then scrolls
     * to the saved row. A pending auto-play runs only if the service is stopped, or paused on
     * another playlist, and the pending request is dropped either way. Example: with
     * pendingAutoPlayTrack 2 and the service paused on another list, row 2 plays; if the service
     * is playing, the 2 is discarded.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio469468);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying))
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The file named by PREFERENCES_NAME, separate from the activity-scoped getPreferences store
     * that holds the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode defaults to OFF whenever preferences
     * exist, the playlist, service and OFF fallbacks apply only when no preferences object comes
     * back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String modeString = preferences.getString(PREFERENCE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a ShuffleMode
     * constant; SEQUENTIAL is the default when nothing is stored.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String modeString = preferences.getString(PREFERENCE_CURRENT_PLAYLIST,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 if nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(PREFERENCE_LIST_POSITION, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. When a playlist exists
     * it also saves the player state name and the current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(PREFERENCE_LIST_POSITION, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is this activity's playlist, whatever the playback state,
     * so paused and stopped also count.
     */
    private boolean isPlaylistPlaying()
    {
        boolean playlistPlaying = false;
        if (audioService != null && playlist != null)
        {
            playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playlistPlaying;
    }

    /**
     * Below VERSION_CODES.M there is no per-app write-settings grant to check, so the method
     * returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean isMounted = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * With the menu built, the refresh action is expanded now; otherwise progressWanted makes
     * onCreateOptionsMenu start it later.
     */
    private void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        }
        else
        {
            progressWanted = true;
        }
    }

    /**
     * Also cancels any start still waiting for the menu.
     */
    private void stopRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, looking the seek bar
     * up again on each call. When the service holds this playlist, the bar is enabled and sized to
     * the track duration, and the progress loop is scheduled while it plays. Otherwise everything
     * returns to the idle "0:00" and no-track state and the rows are redrawn. Without a seek bar
     * in the layout nothing changes.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // title was set, or the no-track text is showing, so a message such as an
                    // error stays up through later refreshes.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String seekTime;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        seekTime = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }
                    setCurrentTimeText(seekTime);
                    String totalTime;
                    int totalMilliSecs = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (totalMilliSecs != -1)
                    {
                        totalTime = TimeFormatter.format(totalMilliSecs);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are acted on. The service seeks only when it holds this
                        // playlist, but the time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            String seekTime = TimeFormatter.format(progress);
                            setCurrentTimeText(seekTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                        /* do nothing */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                        /* do nothing */
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot and asks the manager to save it
     * under PLAYLIST_MANAGER_FILENAME; the resulting PLAYLIST_SAVED broadcast causes no action in
     * the receiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(REQUEST_PLAYLIST_MANAGER_CLASS + ".action.SAVE", null, this,
                Audio469468_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        Audio469468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been found. Otherwise it stops the blinker and
     * forces the view visible, because the blinker may have stopped while the view was hidden.
     */
    private void stopBlink()
    {
        if (blinkController != null)
        {
            if (currentTimeView != null)
            {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id is its action and its item id is
     * the row position, which onContextItemSelected reads back. The ringtone entry appears only
     * when the device has phone service, Pause and Stop only for the current row of the playlist
     * the service holds, and the four download entries only for downloadable items that are not
     * live streams.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    // A row without an item gets the generic header and no track-info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(CONTEXT_MENU_SET_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
                menu.add(CONTEXT_MENU_PLAY_STREAM_LIVE, position, 0, R.string.audio_context_menu_play);
                // Same condition that onContextItemSelected checks again before pausing or
                // stopping.
                if (isPlaylistPlaying() && playlist.isCurrentIndex(position))
                {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(CONTEXT_MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_reset);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                    menu.add(CONTEXT_MENU_REMOVE_DOWNLOADED_FILE, position, 0,
                            R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio469468_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen, a stored sound request resumes if access is now
     * granted and both pending values are set, and it then goes on to the storage-permission step.
     * If access is still missing, the request is dropped. The superclass is called afterwards for
     * every code.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        if (requestCode == WRITE_PERMISSION_ACTIVITY_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionRequest,
                            pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            int trackIndex;
            // Play sends the activity's playlist and its current index, or 0 without a playlist,
            // to the service. Unlike playTrack it does not bind, so it acts only while the service
            // is connected.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next go to the service when it holds this playlist. Otherwise they only
                // move the activity's current index and redraw the rows, without playing anything.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Rows put their playlist position in the item id and the action in the group id (see
        // onCreateRowContextMenu). An id of -1 goes to the superclass.
        int id = item.getItemId();
        if (id != -1)
        {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            boolean logEvent = false;
            switch (groupId)
            {
                // The item is stored and progress dialog 3 is opened; onPrepareDialog starts the
                // fetch for trackInfoItem.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Setting a sound first needs system write-settings access and then storage
                // permission; promptWriteSettings covers the first step and setSoundWithPermission
                // the second.
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
                        }
                        else
                        {
                            promptWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, id);
                        }
                        else
                        {
                            promptWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, id);
                        }
                        else
                        {
                            promptWriteSettings(PERMISSION_REQUEST_SET_ALARM, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                // An item with neither title nor uri falls back to text naming the
                                // app.
                                String nowPlaying = nowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play: a play intent for the row is wrapped in a PendingIntent and
                // handed to the cache service, either directly or, when the service is not bound,
                // inside a DOWNLOAD intent with AUTOPLAY set. The play intent carries the playlist
                // id, the manager prefix, an optional title, and a second PendingIntent that
                // reloads the saved playlist.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent here gets its own request code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio469468_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio469468_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_MANAGER_FILENAME);
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    // The cache service starts playback once the download is ready.
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Without a bound cache service the download is requested through an
                            // intent with AUTOPLAY false.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups start the row through playTrack and count for the analytics
                // step.
                case CONTEXT_MENU_PLAY_STORED_AUDIO:
                case CONTEXT_MENU_PLAY_STREAM_LIVE:
                    playTrack(id);
                    logEvent = true;
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and Stop act only on the current row of the playlist the service
                    // holds, the same condition the menu used.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        // The current row is also rewound in the player, while any other row only
                        // has its stored progress reset, which needs the cache service. Example:
                        // row 4 is not playing and no cache service is bound, so nothing changes
                        // and the rows are not redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_REMOVE_DOWNLOADED_FILE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // Without a bound cache service, deletion goes through a DELETE
                            // intent.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.ObviLio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip the analytics
                // step.
                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent)
            {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and title state, and then
     * either builds the playlist or waits for the manager, finishing with volume, ads and colours.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469468_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // yields no view.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to the buttons the layout contains.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, since it is used here without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean startingTrackInfo = false;
        // Restores the track-info and title state saved by onSaveInstanceState; a saved
        // trackInfoItem means a fetch was under way.
        if (icicle != null)
        {
            this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                startingTrackInfo = true;
            }
            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            this.statusText = icicle.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.progressWanted = icicle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent launchingIntent = getIntent();
        if (launchingIntent != null)
        {
            // "AutoPlayTrack" names the row to start, with -1 meaning none.
            pendingAutoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // file, while a plain one is built from the resource arrays at once and shown. Example: if
        // track info was showing at recreation, the load uses loadPlaylist(0) instead of the
        // 24-hour limit.
        if (!Audio469468_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469468_track_types, R.array.Audio469468_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || startingTrackInfo ?
                        0 : OFFLINE_PLAYLIST_MAX_AGE_MILLISECS);
            }
            else
            {
                // Built with the saved modes so the list opens in the user's shuffle and repeat
                // settings.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = ONLINE_PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio469468_track_files,
                        R.array.Audio469468_track_titles,
                        R.array.Audio469468_track_descriptions,
                        R.array.Audio469468_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load already in progress will answer by broadcast. On a fresh start the expandable
            // flags are recomputed, and a running expansion restarts the refresh indicator.
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio469468_track_types, R.array.Audio469468_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio469468_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme colours until onToolbarSwatchReady supplies a toolbar swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info sheet; OK or cancel clears showingTrackInfo so it is not reopened
     * after recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog, so the next showDialog(3) builds it anew and onPrepareDialog fetches
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * action stays only when needRefreshAction is set, and a start requested earlier through
     * progressWanted runs now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Loads the ad into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch and drops the service reference; the services were
     * already unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true, and anything left unconsumed goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
            {
                // The share text prefers the service's now-playing text, unless it equals the
                // no-track text, plus the current item's shareable uri. Without a service track it
                // comes from the activity playlist's current item through nowPlayingText, and with
                // neither it names the app.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlaying = nowPlayingText(currentItem);
                        }
                    }
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
            }
            break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries change the mode only when a playlist exists.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            // Stop is consumed even when no service is bound.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        boolean result = consumed ? consumed : super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * The first visible row is saved on every pause, so a return or a recreation restores it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 has its views refilled from the fields each time it is shown, and dialog 3 starts
     * the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Artist, album, year, stream status and description each show their heading, divider
            // and text only when non-empty, and all three are hidden otherwise; an empty title
            // shows the no-title text.
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, once the description
                            // has its height, and the saved offset can then take effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
            // case the info shows without metadata. Other items read an asset file through
            // AssetInfoTask or fetch the uri through HtmlFetchTask. Without an item the clear
            // runnable is posted.
            if (trackInfoItem != null)
            {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream())
                {
                    boolean restart = hasNewHtml(item.uri);
                    if (restart)
                    {
                        trackInfoItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    AssetInfoCallback callback = new AssetInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Assets are looked up under the playlist's folder when one is set:
                            // folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                uri = audioFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // A missing or unreadable asset clears the task and item and posts the
                            // failure runnable for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio469468ClearTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenu entries that match the saved modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuItem);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Only one permission is requested, so only the first grant result is checked. The sound is
     * set on a grant, and the pending values are cleared after every result, including denials and
     * other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED expands again, SAVED
     * reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio469468_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(OFFLINE_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads. The scroll offset is captured only while the
     * dialog shows; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the receivers and refreshes the controls; onStop undoes each
     * step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            // Bind to the audio service unless a bind is already pending.
            if (!bindRequested)
            {
                bindRequested = true;
                // Binds with the START action and player type 0, creating the service if it is not
                // running.
                Intent intent = new Intent("com.ObviLio.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the audio cache service; the connection sets its current file and starts the
        // playlist cache task
        if (!cacheBound)
        {
            // cacheBound takes the result of bindService, so onStop unbinds only a bind that was
            // accepted; the connection sets it again once it is connected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once, until onStop unregisters it and clears the
        // field.
        if (audioServiceReceiver == null)
        {
            IntentFilter localFilter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            localFilter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.ObviLio.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter localFilter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, localFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter localFilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter localFilter = new IntentFilter("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, localFilter);
            }
        }

        // Refreshes the controls right away, before the service connects; the connection runs this
        // again.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * task, unbinds both services, unregisters the four receivers, drops the cached views and
     * stops the refresh indicator.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio469468_PlaylistManager.isBusy(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but has not yet connected is released as well.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, and the next calls look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * A swatch other than -1 colours the controls bar. The title colour always goes to
     * applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Uses the audio_main layout, which must contain the recycler view that onCreate uses without
     * a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /*
     * Receiver for broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Any STATUS_CHANGE broadcast redraws every row; no extras of the intent are read.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * Receive broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the service's playback broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this one, so playback of
            // another playlist leaves these controls alone.
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name, and an unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state)
                {
                // While preparing, the pause button is already shown, blinking stops, and progress
                // resets to "0:00".
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Playing runs the full refresh, which also restarts the progress loop.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // Paused shows the play button and starts the blinking time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                    break;
                // Stopped resets the bar and time and blanks the title unless it already shows the
                // no-track text.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after any state change so the row display matches the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(seekTime);
                }
            }
            else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text that arrives while stopped
                // blanks the title unless the title shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.ObviLio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ObviLio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title, while TRACK_CHANGED causes no action.
                String message = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
     * Receive broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies results from the playlist manager to the activity's playlist and the service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Loaded: setTrack is decided against the old playlist before the field is
                // replaced, and then the saved modes override the loaded ones. The new list is
                // synced with the service, shown, and written back. It is handed to the service
                // when the service had no playlist or the old one, and then the controls refresh,
                // with blinking resumed when paused.
                boolean setTrack = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio469468_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (setTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so it is built by expansion.
                expandPlaylist();
            }
            else if ("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expanded: handled like a load but without saving, since the expand request
                // already asked the manager to save. The refresh indicator stops even when no
                // playlist came back.
                boolean setTrack = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio469468_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (setTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else if (!"com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ObviLio.Audio469468.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the indicator. valueOf throws if
                // the status name is not a PlaylistStatus constant.
                String event = intent.getStringExtra(
                        "com.ObviLio.PlaylistManager.extra.STATUS");
                if (event != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(event);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Receive broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ObviLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
