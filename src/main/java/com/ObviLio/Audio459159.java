/*
 * Plays one screen's audio playlist through a bound playback service, lists its tracks in a
 * RecyclerView and offers per-track actions: set as ringtone, notification or alarm sound, share,
 * play, pause, stop, reset position, and cache downloads. onCreate builds the playlist from
 * resource arrays, or asks the playlist manager service to load or expand it; the result comes
 * back as a local broadcast to PlaylistManagerReceiver, which swaps in the new list and syncs it
 * into the audio service. onStart binds the audio and cache services and registers four local
 * receivers, and onStop saves state, unbinds and unregisters them, so service callbacks and
 * broadcasts only reach this screen between those two calls. Shuffle and repeat modes are kept in
 * SharedPreferences and pushed into both this screen's playlist and the service's playlist.
 * updateUi, a one-second progress ticker and the service's state broadcasts keep the seek bar,
 * times, title and play or pause buttons current.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport buttons and as the row click and row
 * context-menu listener, which is why refreshAdapter passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio459159 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the sound change that was waiting for that permission.
     */
    private static final int SET_RINGTONE_REQUEST_CODE       = 50;


    private static boolean     firstRun        = true;
    /**
     * Shared by every instance of this screen; only isParentReachable uses it, to decide whether
     * up navigation is offered.
     */
    private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
    /**
     * -1 marks "not resolved yet": onCreate reads the accent color from AppInfo only while it
     * still holds -1, and the value is then passed to AppInfo.getAppName for the share fallback
     * text.
     */
    int accentColor                         = -1;
    /**
     * True when the track resource arrays need the playlist manager to build the list. It decides
     * whether onRestart reloads and onStop saves through the manager, and it is kept across
     * recreation in instance state.
     */
    private boolean            playlistExpandable;
    /**
     * The list this screen shows and acts on. pl_loaded and pl_expanded replace it, and after
     * audioService.setPlaylist the service may hold this same object, so index and mode changes
     * made here can reach the player directly.
     */
    private Playlist           playlist;
    protected RecyclerView     recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved in instance state so a recreated screen still shows it.
     */
    private boolean            refreshNeeded;
    /**
     * Read by playerConnection and refreshAdapter: when set and no autoplay index is pending,
     * track 0 is played. Each of those paths clears it after acting, and onCreate resets it.
     */
    private boolean            refreshPending;
    /**
     * Kept so showRefreshAction and hideRefreshAction can expand or collapse the refresh action
     * view; null before the menu exists or when the refresh item was removed.
     */
    private MenuItem           refreshItem;
    /**
     * Records that showRefreshAction ran before the menu existed; onCreateOptionsMenu replays it
     * once refreshItem is found, and it survives recreation through instance state.
     */
    private boolean            progressPending;
    /**
     * pendingTrack and pendingType hold a sound request across the permission dialogs. As the code
     * assigns them, pendingTrack carries the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingType carries the track index; -1 in both means nothing is pending.
     */
    private int                pendingTrack    = -1;
    private int                pendingType     = -1;
    private PlayerType         playerMode      = PlayerType.STREAM;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop only
     * unbinds while it is true, and clearing it lets the next onStart bind again.
     */
    private boolean            cacheBound;
    /**
     * On connect the cache service gets its working file and this screen's file is merged into it
     * before the sync task starts, so the task sees the merged entries.
     */
    private ServiceConnection  cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio459159_cache.dat");
            // The sync task is only started here because doInBackground does nothing while
            // activity.cacheService is null; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio459159.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoLoader = null;
        }
    };
    // we use this blinker to make currentTimeView blink when the player is paused.
    private Blinker            blinker         = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTime first looks it up, so a tick before
            // then does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set from a non-white toolbar swatch in onToolbarSwatchReady and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * activeColor and inactiveColor start as the same translucent white (alpha 0xdf).
     * applyThemeColors replaces both: activeColor tints the transport buttons, times and title,
     * and inactiveColor tints shuffle and repeat while they are off.
     */
    private int                activeColor     = 0xdfffffff;
    private int                inactiveColor   = 0xdfffffff;
    private ImageButton        playButton;
    private ImageButton        pauseButton;
    private boolean            retainingState;
    private TextView           currentTimeView;
    private TextView           totalTimeView;
    private SeekBar            seekBar;
    private TextView           titleView;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and updateUi and the receivers compare it with the no_track string to tell a
     * placeholder from a real title.
     */
    private String             statusText;
    /**
     * A single reused toast, so quick shuffle or repeat toggles replace the shown message instead
     * of queueing several toasts.
     */
    private Toast              toast           = null;
    private AudioService       audioService;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding is set when
     * bindService is called, so onStart and playTrack do not bind twice before the connection
     * arrives. onStop unbinds if either flag is set.
     */
    private boolean            serviceBound    = false;
    private boolean            serviceBinding  = false;
    /**
     * On connect the activity and service agree on one playlist object, autoplay is handled, and
     * the controls are redrawn.
     */
    private ServiceConnection  playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();	// get reference to the service
            serviceBound = true;	// mark the fact that we are bound to the service
            // finish service initialization now that we know it's available
            updateUi();
            // When the service was already paused on this playlist, the time label starts blinking
            // again after reconnecting.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciling lists: if the service already holds a non-empty playlist for the same
            // list, this screen adopts the service's object, keeping its current index and state,
            // and the adapter is pointed at it. If the service has no tracks it is given ours. If
            // it holds a different list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                // autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra. It is
                // consumed once and reset to -1, so a later reconnect does not restart the track.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // autoplay on refresh
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are refreshed after the service is available because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Created when the activity object is constructed, so posted runnables run on the main thread;
     * the asset-info failure path and showTrackInfo use it to change dialogs there.
     */
    private final Handler      handler         = new Handler();
    private AudioServiceReceiver    audioReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These four flags gate both which entries onCreateRowContextMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share groups; all start
     * enabled.
     */
    private boolean            ringtoneEnabled           = true;
    private boolean            notificationEnabled       = true;
    private boolean            alarmEnabled              = true;
    private boolean            shareEnabled              = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean            shareMenuVisible          = true;
    private int                autoPlayIndex             = -1;
    private int                lastRotation              = -1;
    private boolean            blinkVisible              = false;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. Its OK and cancel handlers
     * clear it, onPrepareDialog only fills the dialog while it is set, and a restored true value
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean                    showingTrackInfo;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask              infoTask;
    /**
     * The track whose info is being fetched. onPrepareDialog(3) reads it to start the fetch, and
     * it is saved as a parcelable so a recreated screen can start the fetch again.
     */
    AudioItem                  pendingItem;
    private View               trackInfoView;
    /**
     * These six strings are the track info dialog's contents, filled by the onTrackInfo callback
     * or applyStreamMetadata and saved and restored with the instance state.
     */
    String                     trackInfoTitle;
    String                     trackInfoAlbum;
    String                     trackInfoArtist;
    String                     trackInfoYear;
    String                     trackInfoShoutcast;
    String                     trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from its ScrollView when state is saved and applied
     * after layout in onPrepareDialog.
     */
    int                        infoScrollY;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask      cacheSyncTask;
    /**
     * The URL of the last stream whose metadata fetch failed with status -3 or -1; isNewHtml
     * returns false for it, so the info dialog shows empty metadata instead of fetching that URL
     * again. volatile makes a write seen by any thread that reads it.
     */
    volatile String            lastBadHtml;
    private AudioCacheService  cacheService;
    // we use this runnable when we need to update the progress bar
    // and current play time.
    private Runnable           progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the player has none; the bar is still given -1, which a
                // ProgressBar clamps to its minimum, and the label shows "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                // if we're still playing then come back later to update the progress
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private AudioCacheApi      infoLoader;

    /**
     * For a title with artist "A" and year "2001", the result is "Title (A, 2001)". With only a
     * year it is "Title (2001)". Remote items append " " + url. With no title, the URL alone is
     * used. A non-empty text is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                // This branch does not consult hasShareableUri: any non-empty uri becomes the
                // description when the item has no title.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can detect it and
        // substitute the app-name text, as the share context entry and the share menu item do.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Gives the label used in toasts for a RingtoneManager type. Any other value throws
     * IllegalArgumentException, so only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM may be
     * passed.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Returns true when there is no TelephonyManager or when it reports a phone type other than
     * PHONE_TYPE_NONE. The ringtone context entry is only added, and a ringtone only set, when
     * this returns true.
     */
    private boolean isPhoneUnavailable() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than ageMillis.
     * The outcome arrives as a local broadcast: PLAYLIST_LOADED leads to pl_loaded and
     * PLAYLIST_NOT_LOADED to expandPlaylist. onCreate passes 0 or one day, onRestart one day.
     */
    private void loadPlaylist(long ageMillis) {
        Intent intent =
                new Intent("com.ObviLio.Audio459159.PlaylistManager.action.LOAD", null, this,
                        Audio459159_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio459159_playlist.json");
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored instead of being
     * passed to playTrack.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control bar buttons, dispatching on the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before the play intent, so play acts on this
                // list; the intent carries the playlist's current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.ObviLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                startService(svc);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this list it moves to the previous track itself.
            // Otherwise only the local current index moves and the list is redrawn, which changes
            // the highlighted row without starting playback.
            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as prev: the service advances while it plays this list; otherwise the
            // local index advances with the MANUAL reason and only the highlight changes.
            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
            // with its toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // The item id of each entry is the row position, read back by onContextItemSelected. The
        // group id selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 15
        // play, 16 pause, 17 stop, 18 reset, and for a downloadable track 11 download then play,
        // 12 download, 13 cancel download, 19 delete download.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A row at a valid index with no item still gets a generic header and the other
            // entries, but no track info entry.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the ringtoneEnabled flag and isPhoneUnavailable
            // returning true.
            if (ringtoneEnabled && isPhoneUnavailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are only offered on the row that is the current index of the playlist
            // the service is using.
            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            // Download entries are only added for downloadable tracks that are not live streams;
            // onContextItemSelected checks the same condition again for groups 11 and 12.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Handles row context entries built by onCreateRowContextMenu: the item id is the row position
     * and the group id the action. An item id of -1, or an unknown group, goes to the superclass.
     * Cases that talk to a service by intent only fill svc, and one startService after the switch
     * sends it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rv = true;
        AudioItem i = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent svc = null;
            boolean trackIsDifferent = false;
            switch (item.getGroupId()) {
                case 1:
                    // The three sound cases take the same two-step route: with write-settings
                    // access already granted they go on to the storage-permission step; otherwise
                    // the user is asked to open the system settings screen, and onActivityResult
                    // resumes from there.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares a text description of the tapped row. If describeTrack gives nothing,
                    // for example an item with neither title nor uri, the listening_to text with
                    // the app name is shared instead.
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            i = playlist.getItem(itemId);
                            if (i != null) {
                                String description = describeTrack(i);
                                if (description.length() == 0) {
                                    description =
                                            getString(R.string.listening_to,
                                                    AppInfo.getAppName(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Group 14 is handled the same as 15: the row's track plays.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is only sent when the service holds this playlist and the row is its
                    // current track; otherwise svc stays null and nothing is sent.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                case 17:
                    // Same condition as pause: a stop for a row other than the current track of
                    // the service's list is dropped.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                case 18:
                    // Resetting the current track seeks the player to 0 and clears its stored
                    // progress. For any other row only the cache service's stored progress is
                    // cleared, which needs the cache service bound. Either way the list is
                    // redrawn, so progress shown in rows updates.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            trackIsDifferent = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            trackIsDifferent = true;
                        }
                        if (trackIsDifferent) {
                            // tell the adapter to redraw the UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 6:
                    // The item is remembered and the progress dialog (id 3) shown;
                    // onPrepareDialog(3) then starts the actual fetch.
                    if (playlist != null) {
                        i = playlist.getItem(itemId);
                        if (i != null) {
                            pendingItem = i;
                            showDialog(3);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        i = playlist.getItem(itemId);
                        if (i != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent for the track's uri is sent to the cache service
                            // after the switch.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(i.uri);
                            } else {
                                svc = new Intent("com.ObviLio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.ObviLio.extra.FROM_URI", i.uri);
                            }
                        }
                    }
                    break;
                case 11:
                    // Builds a PLAY request for this row as a PendingIntent, along with a nested
                    // PendingIntent that reloads this playlist's JSON, and hands it to the
                    // download, which is given the autoplay flag and this request.
                    if (playlist != null) {
                        i = playlist.getItem(itemId);
                        if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                            // A fresh request code is drawn for each PendingIntent. PLAY intents
                            // for different tracks differ only in extras, and getService with flag
                            // 0 and an existing matching request code would return the earlier
                            // PendingIntent with the old track index.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = i.title;
                            Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio459159_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio459159_PlaylistManager.createLoadIntent(this,
                                    "Audio459159_playlist.json");
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent notifyIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (notifyIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise the same request goes to the service as a DOWNLOAD
                                // intent with AUTOPLAY true and the PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(i.uri, false, true, notifyIntent);
                                } else {
                                    Intent download = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.ObviLio.extra.FROM_URI", i.uri);
                                    download.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                    download.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", notifyIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download without playing: a direct call when the cache service is bound,
                    // otherwise a DOWNLOAD intent with AUTOPLAY false sent after the switch.
                    if (playlist != null) {
                        i = playlist.getItem(itemId);
                        if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(i.uri);
                            } else {
                                svc = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.ObviLio.extra.FROM_URI", i.uri);
                                svc.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling has no intent fallback, so it does nothing while the cache
                    // service is unbound.
                    if (playlist != null && cacheService != null) {
                        i = playlist.getItem(itemId);
                        if (i != null) {
                            cacheService.cancelDownload(i.uri);
                        }
                    }
                    break;
                default:
                    rv = super.onContextItemSelected(item);
                    break;
            }
            // The single send point for intents filled in by the cases above.
            if (svc != null) {
                startService(svc);
            }
        } else {
            rv = super.onContextItemSelected(item);
        }
        return rv;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning from the system write-settings screen: if access is now granted, the stored sound
     * kind (pendingTrack) and track index (pendingType) go on to the storage-permission step;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent svc) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (canWriteSettings()) {
                    // A result arriving with nothing pending, both fields -1, does nothing even
                    // when access was granted.
                    if (pendingTrack != -1 && pendingType != -1) {
                        setSoundAfterPermission(pendingTrack, pendingType);
                    }
                } else {
                    pendingTrack = -1;
                    pendingType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, svc);
    }

    /**
     * Wires the control bar, builds or requests the playlist, restores saved dialog and menu
     * state, and applies theme colors. The service binding itself happens later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459159_activity_title);
        ViewStub stubMusicControls = (ViewStub)findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id declared in music_controls
            // instead of taking the stub's id.
            stubMusicControls.setInflatedId(View.NO_ID);
            // If inflating the stub yields no view, the stub is hidden, and every later
            // findViewById for a control returns null, which each caller checks.
            View inflated = stubMusicControls.inflate();
            if (inflated == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        RecyclerView rv = (RecyclerView)findViewById(R.id.recycler);
        recyclerView = rv;
        rv.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        // accentColor is resolved only once, while it still holds its -1 sentinel.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean needPlaylistRefresh;
        // needPlaylistRefresh becomes true when the info dialog was showing or an info fetch was
        // pending; in that case an expandable playlist is loaded with a maximum age of 0 instead
        // of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needPlaylistRefresh = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needPlaylistRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needPlaylistRefresh = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the list.
        if (!Audio459159_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio459159_track_types, R.array.Audio459159_track_files);
            if (playlistExpandable) {
                // start loading the playlist now
                refreshNeeded = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, for a normal
                // start, and 0 when restoring with the info dialog showing or a fetch pending.
                long maxAgeMillis = (!showingTrackInfo && !needPlaylistRefresh) ?
                        24 * 60 /* min/day */ * 60 /* sec/min */ * 1000 /* ms/sec */ : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the saved shuffle and repeat modes, and the adapter is bound to it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used by expandPlaylist, so both ways of building the list name
                // the same playlist.
                builder.key = "Audio459159/playlist_8";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio459159_track_files, R.array.Audio459159_track_titles,
                        R.array.Audio459159_track_descriptions, R.array.Audio459159_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // bind the list view and adapter here
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh item appears; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio459159_track_types, R.array.Audio459159_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The refresh spinner is shown, or recorded as pending until the menu exists, while
            // the manager is expanding.
            if (Audio459159_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 is 0xFFFFFFFF, the same int as Color.WHITE, so this call takes applyThemeColors'
        // white branch and uses the toolbar theme's text color when that theme resolves.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched; onPrepareDialog fills or starts each one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // we needn't care if they 'ok'd or cancelled it...
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dlg = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so it is rebuilt next time. With no task running, the cancel only dismisses the
                // dialog and pendingItem is kept.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Builds the options menu: share is pinned or removed according to shareMenuVisible, and
     * refresh is kept only when refreshNeeded, replaying a spinner request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // refreshItem is captured here because showRefreshAction and hideRefreshAction need
            // the live menu item.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback cannot touch this screen after destruction, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the list position
     * and rebuilds the playlist through the manager. The repeat entries act only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveList();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text prefers what the service is playing, skipping the no_track
                // placeholder and appending a shareable uri; without a service track it falls back
                // to the local current item; with nothing at all it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An item not handled here still goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, the player state and the current index before the screen
     * is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveList();
        retainingState = false;
    }

    /**
     * For dialog 2, shows each info section with its heading and divider when its text is
     * non-empty and hides all three otherwise. For dialog 3, starts the fetch that matches the
     * pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are only refreshed while showingTrackInfo is set and the view exists;
            // otherwise the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored in a post because scrollTo before layout
                        // has no content height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless this URL was the last one to fail; a
                // URL that failed shows the dialog with empty metadata at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.AudioTaskCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // Only statuses -3 and -1 mark the URL as bad; other errors leave
                                // it eligible for another fetch.
                                if ((status == -3) || (status == -1)) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                // The callback for tag fetches: it ends the progress dialog and fills the info
                // fields from the fetched tags. A null result gives empty artist, album and year,
                // while the title and description come from the playlist item.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // The info dialog is filled from the fetched tags, under the playlist
                        // title; a track without tags leaves them blank. removeDialog discards the
                        // progress dialog so it is rebuilt, and the fetch runs again, the next time
                        // it is shown.
                        trackInfoTitle = item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled assets are read through a file descriptor. When the playlist has a
                // folder the path is folder/uri, so folder "audio" and uri "a.mp3" give
                // "audio/a.mp3"; an empty or null folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is treated as remote and its uri fetched by HtmlFetchTask with
                // the same callback.
                HtmlFetchTask remoteTask = new HtmlFetchTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The progress dialog about to appear
            // is removed on the next loop turn, with a toast.
            if (handler != null) {
                handler.post(new Audio459159$19(this));
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle mode and the one matching the current
     * repeat mode each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Every repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(resId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind (1, 2 or 3) that setSoundAfterPermission passed to
     * requestPermissions, and pendingType holds the track index. The pending pair is cleared
     * afterwards whatever the result, including for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrack = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: EXPANDED status rebuilds it through
        // the manager, SAVED reloads the JSON if it is under one day old, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandStatus = Audio459159_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 /* min/day */ * 60 /* sec/min */ * 1000 /* ms/sec */);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the fetch in progress, the menu flags and the title so onCreate
     * can restore them. The scroll offset is only written while the dialog is showing; otherwise
     * onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a change made elsewhere is picked up.
        playerMode = PodcastPreferences.getPlayerType(this);
        // attach ourselves to the service here
        if (!serviceBound && !serviceBinding) {
            // get a reference to the audio service
            serviceBinding = true;
            // The bind uses the START action with player type 0, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent playerStartService =
                    new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
            playerStartService.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(playerStartService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheBound) {
            // Storing bindService's result means a failed bind leaves cacheBound false, and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so start and stop pair up.
        if (audioReceiver == null) {
            IntentFilter fi = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            fi.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            fi.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            fi.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            fi.addAction("com.ObviLio.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, fi);
            }
        }
        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null) {
            IntentFilter fi = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, fi);
        }
        if (ringtoneReceiver == null) {
            IntentFilter fi = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            fi.addAction("com.ObviLio.SetRingtoneService.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, fi);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter fi = new IntentFilter(
                    "com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            fi.addAction("com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            fi.addAction("com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            fi.addAction("com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            fi.addAction("com.ObviLio.Audio459159.PlaylistManager.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, fi);
            }
        }
        // Called before the service connection arrives, so the controls first show the idle state;
        // onServiceConnected calls updateUi again.
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since that work ends
        // in a save of its own.
        if (playlistExpandable && !Audio459159_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from services
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still in progress also cancels it, and both flags are
            // cleared so onStart can bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next lookup fetch fresh ones and lets a pending
        // progressUpdater stop at its next run.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the active and inactive tint colors and applies them to the control bar. A white c
     * means "derive from the toolbar theme": its text color becomes the active color, or
     * activeColor keeps its old value when the theme attribute does not resolve. The inactive
     * color is the theme's secondary color for that active color, or the active color itself.
     */
    private void applyThemeColors(int c) {
        if (c == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = c;
            }
        } else {
            activeColor = c;
        }
        inactiveColor = activeColor;
        int textThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, textThemeId), activeColor);
        }
        ImageView btn;
        TextView tv;
        btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The manager is first
     * given a playlist built only from the builder's key, modes and owner, then told which arrays
     * to expand, that it should save the JSON afterwards, and the spinner is shown until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expanderService =
                new Intent("com.ObviLio.Audio459159.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio459159_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio459159/playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio459159_PlaylistManager
                .setLoadedPlaylist(builder.build());
        expanderService.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio459159_track_files);
        expanderService.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio459159_track_titles);
        expanderService.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio459159_track_descriptions);
        expanderService.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio459159_track_types);
        expanderService.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                "Audio459159_playlist.json");
        expanderService.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderService);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and handles autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio459159));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean updatedPlaylistPlaying = false, playThisTrack = false;
            if (autoPlayIndex >= 0) {
                updatedPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track is started only if the service is stopped, or paused on a different
                // list. For example, with the service paused on this same playlist, nothing is
                // restarted and the pause is kept.
                playThisTrack = audioService.isStopped() ||
                        (audioService.isPaused() && !updatedPlaylistPlaying);
                if (playThisTrack) {
                    // play the track specified in the autoplay if not yet playing the suggested track
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without an autoplay index or a pending refresh it returns here, leaving
                // refreshPending untouched.
                if (!refreshPending) {
                    return;
                }
                updatedPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                playThisTrack = audioService.isStopped() ||
                        (audioService.isPaused() && !updatedPlaylistPlaying);
                if (playThisTrack) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named file, while the list position uses this
     * activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist, service and
     * OFF fallbacks below are only reached when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As with repeat, the stored value or its SEQUENTIAL default normally wins, and the playlist
     * and service fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * True when both the service and this playlist exist and the service holds the same playlist,
     * whether or not audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Scrolls back to the row index saved by saveList, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as with
     * an empty list; 0 is stored instead. commit writes synchronously, so the values are on disk
     * before the screen stops.
     */
    private void saveList() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                // didn't find a comparable item, just set it to the first
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
     * started.
     */
    private void savePlaylist() {
        Intent expanderService =
                new Intent("com.ObviLio.Audio459159.PlaylistManager.action.SAVE", null, this,
                        Audio459159_PlaylistManager.class);
        expanderService.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                "Audio459159_playlist.json");
        Audio459159_PlaylistManager
                .setLoadedPlaylist(playlist);
        startService(expanderService);
    }

    /**
     * Before Android M write-settings access needed no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        boolean writeOkay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                writeOkay = false;
            }
        }
        return writeOkay;
    }

    /**
     * Remembers the request (sound kind in pendingTrack, track index in pendingType) and asks
     * whether to open the system write-settings screen for this package. Yes starts that screen
     * for a result, and no or cancel clears the pair.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingTrack = type;
        pendingType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent sysIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                sysIntent.setData(Uri.parse("package:com.ObviLio"));
                                startActivityForResult(sysIntent, SET_RINGTONE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrack = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingTrack = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: WRITE_EXTERNAL_STORAGE must be granted. The permission
     * request uses the sound kind (1, 2 or 3) as its request code, so onRequestPermissionsResult
     * knows which sound to set.
     */
    private void setSoundAfterPermission(int type, int trackIndex) {
        pendingTrack = type;
        pendingType = trackIndex;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the platform says a rationale should be shown, a confirm dialog explains the need
        // first; yes requests the permission, and no or cancel clears the pending pair.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // explain the need for the permission if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // go for the permission
                                        ActivityCompat.requestPermissions(Audio459159.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingTrack);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingTrack = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingTrack = -1;
                                pendingType = -1;
                            }
                        });
            } else {
                // go for the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We already have permission, set the sound now
            switch (type) {
                // The menu kinds 1, 2 and 3 map to the ringtone, notification and alarm types of
                // RingtoneManager; any other value does nothing.
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingTrack = -1;
            pendingType = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the track is not a live stream; each failure shows its own toast. A ringtone also needs
     * isPhoneUnavailable to be true, while notification and alarm sounds do not.
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSoundFromTrack(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneUnavailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        svc.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling and redrawing when it becomes SHUFFLE, then
     * to the service's playlist, then to the icon and preferences. Turning shuffle off only
     * changes the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            // The service's playlist gets the new mode even when it belongs to another screen's
            // list.
            servicePlaylist.shuffleMode = newMode;
            // only reshuffle the service's list when it is not already in step with ours
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the mode to the service and this playlist, updates the icon, and stores the name so
     * getRepeatMode returns it on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear this cache, unlike titleView
     * and seekBar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio459159_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarDarkColor, int contentColor) {
        // A white swatch leaves the controls bar background unchanged; the content color is
        // applied in every case.
        if (toolbarDarkColor != Color.WHITE) {
            toolbarColor = toolbarDarkColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With no menu item yet, the request is only recorded in progressPending for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar afresh, then shows either the idle state, when there is no service or
     * it is not playing this playlist, or the service's track, position, duration and play state.
     */
    private void updateUi() {
        boolean playing;
        int pos, max;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service only when the title view was dropped or
                    // the shown text is a placeholder; playTrack drops titleView for this reason,
                    // so a newly started track's title replaces the old one.
                    if ((titleView == null) ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos = audioService.getCurrentPosition();
                    String displayTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        displayTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        displayTime = "0:00";
                    }
                    setCurrentTime(displayTime);
                    max = audioService.getDuration();
                    displayTime = (max != -1) ? TimeFormatter.format(max) : "0:00";
                    setTotalTime(displayTime);
                    playing = audioService.isPlaying();
                    // While playing, the progress ticker is started one second later; it keeps
                    // itself going until playback stops.
                    if (playing) {
                        // start this ticker going
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // hook up the seek bar users seeking...
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only drags by the user seek, and only while the service plays this list; the
                    // label follows the drag either way.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Yes and no share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for null and for the URL whose metadata last failed.
     */
    private boolean isNewHtml(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Needs the cache service bound and a non-empty file name, then checks whether the file exists
     * at the path the service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives the service a newly loaded playlist while carrying over what it was playing. If the
     * service's list differs from ours and is not the same list as newPlaylist, the service is
     * left alone. Otherwise the playing item is found in the new list, first by item and then by
     * uri, and made current there, and the service's playback state is copied onto the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.syncState();
                if (!current.isEqualTo((Object)playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the playing track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The old list's index is trusted only when it still names the item the
                    // service is playing; otherwise the search below runs, and a search that finds
                    // nothing leaves the new list's index alone.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Makes index current, then asks the service to play it. Nothing is sent when the adapter has
     * no item at that index or the service is not connected. If the service is not bound yet, the
     * play intent is also used to bind, and onServiceConnected redraws the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selected = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            Intent svc =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.ObviLio.extra.TRACK_INDEX", index);
            startService(svc);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void applyStreamMetadata(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Only a non-empty metadata object other than the StreamMetadata.empty() instance fills
        // the stream section. The stream title goes under the item title after a blank line, and
        // the status, listener counts, maximum and bitrate go on separate lines.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + eol + eol + metadata.getStreamTitle()
                    : item.title;
            shoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // failed to get metadata info from station
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // set the info to display in the dialog
        trackInfoShoutcast = shoutcast;
        // Streams have no tag data, so artist, album and year are blanked, which hides those
        // sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the main thread, so it also
     * works when called from a fetch callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;		// declare we got the info after all...
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove the progress dialog now we have the info
                    removeDialog(3);
                    applyStreamMetadata(item, metadata);
                    infoScrollY = 0;
                    // and show it!
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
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
     * Forces the label visible after stopping, so a stop during the invisible phase does not leave
     * the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only while audio plays this screen's playlist; in every other case
     * the play button shows.
     */
    private void updatePlayControls(boolean audioIsPlaying) {
        boolean showPlaying = (audioIsPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPlaying) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((showPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon with the color filter set again to the active
     * color at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current drawable
     * and only switches to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs on a background thread and reconciles cache entries with the files on disk and with
     * what the player is doing, writing flags and states back to the cache service. It returns
     * whether anything changed, and onPostExecute then redraws the list. It reads the activity's
     * fields directly through activity, which the connection sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459159 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            Playlist pl = activity.playlist;
            if (pl != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different list, AudioItem.empty() stands in as the
                    // current item, so no row is matched as current.
                    boolean samePlaylist = pl.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = pl.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends it between
                    // rows.
                    for (int index = 0; index < cnt && !isCancelled(); index++) {
                        AudioItem item = pl.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise it is unpinned.
                                if (ci.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned when its file is
                                    // present, or reset to NONE when caching is off or the file is
                                    // missing.
                                    if (cacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // the cached file is gone, clear the download state
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                // The state used below is the one read before the flag and status
                                // updates above, so a row reset to NONE here is still judged by
                                // its old state.
                                CacheItem.CacheState cacheState = ci.state;
                                // With auto-download on, QUEUED entries for downloadable, non-live
                                // tracks are started.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // no longer the item being played
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track is set to STOPPED.
                                    playlistChanged = true;
                                }
                            }
                            if (samePlaylist && isCurrentItem) {
                                // show the current playing state of the current item
                                CacheItem.CacheState showState;
                                // The current track shows STREAMING or PLAYING while audio plays
                                // and PAUSED while paused; in any other player state the row is
                                // skipped without a status update.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        showState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        showState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    showState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, showState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // no player, just check the cache state
                    int cnt = pl.size();
                    // Without a player only the file checks run, with the same pin and DOWNLOADED
                    // rules; every entry that reaches an update counts as a change.
                    for (int index = 0; index < cnt && !isCancelled(); index++) {
                        AudioItem item = pl.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                if (ci.pinned) {
                                    if (cacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, a run that changed nothing, or a missing RecyclerView leaves the
            // list as it is.
            Boolean rv = (Boolean)result;
            if (!isCancelled() && rv && activity.recyclerView != null) {
                // the cache was updated, redraw the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ObviLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load that found no usable saved list falls through
     * to a full expansion, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                pl_loaded(intent);
            } else if ("com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old saved playlist triggers a rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                pl_expanded(intent);
            } else if ("com.ObviLio.Audio459159.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.ObviLio.Audio459159.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // other names; a missing extra is ignored.
                String statusString = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Adopts the manager's expanded playlist with the saved modes, syncs it into the service
         * and redraws. The returned flag is computed before the swap.
         */
        private boolean pl_expanded(Intent intent) {
            boolean updatedPlaylistPlaying;
            // The flag is true when the service exists and either holds no playlist or holds the
            // same list this screen showed. For example, with no service it is false; with the
            // service idle and listless it is true; with the service playing another screen's list
            // it is false, and that list is not replaced.
            updatedPlaylistPlaying = !(audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio459159_PlaylistManager.getLoadedPlaylist();
            if (p != null) {
                playlist = p;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                if (updatedPlaylistPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }
            }
            hideRefreshAction();
            return updatedPlaylistPlaying;
        }

        /**
         * Same adoption as pl_expanded, and it also saves the playlist through the manager,
         * redraws the controls, and resumes blinking when the service is paused on this list.
         */
        private boolean pl_loaded(Intent intent) {
            boolean updatedPlaylistPlaying;
            updatedPlaylistPlaying = !(audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio459159_PlaylistManager.getLoadedPlaylist();
            if (p != null) {
                playlist = p;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                savePlaylist();
                if (updatedPlaylistPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }
                updateUi();
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            return updatedPlaylistPlaying;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Every cache status broadcast triggers a full redraw of the rows, whatever the track.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the playback service's local broadcasts into the control bar. Every broadcast is
     * ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // we can only be doing things with our own playlist in here!
                return;
            }
            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the pause button and the new title and resets the time
                        // to 0:00 before the track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        // A real title is blanked on stop, while the no_track placeholder is kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full updateUi, which also restarts the progress ticker.
                    case Playing:
                        updateUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing, paused or stopped mark
                // follows the track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update the title of the item now playing...
                final String text =
                        intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text shows the no_track placeholder. Text that arrives while stopped, when
                // a real title is already shown, blanks the title, so a stopped player does not
                // show a stale now-playing line.
                if (text == null || text.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = text;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
                final String text =
                        intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                // An error message replaces the title and is also stored in statusText, so
                // updateUi will not overwrite it while it is not the placeholder.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }
}
