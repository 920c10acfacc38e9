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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for every control button and as the adapter's row-click and
 * row-context-menu listener; refreshPlaylistAdapter passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audio456770
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Used by saveListState and restoreScrollPosition to store and reapply the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The no-argument Handler attaches to the looper of the thread that constructs the activity.
     * showTrackInfo and the asset-failure path post UI work through it, so that work runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private static boolean firstLaunch = true;
    /**
     * Set once in onCreate from the default display's rotation; stays -1 if no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * A new task is created on each cache-service connection and cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The activity's own playlist. It stays null until it is built or loaded, is replaced by the
     * service's instance when both are the same playlist, and is replaced by the manager's
     * playlist on LOADED or EXPANDED broadcasts. Every user checks it for null.
     */
    private Playlist playlist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configurationRetained;
    private LocalBroadcastManager localBroadcastManager;

    // Indicates that code must request the service begin playback
    private int autoPlayTrack = -1;

    // Indicates that the first track must be played once the service is bound
    private boolean needsRefresh;

    // Code to begin refreshing when the action button is ready
    private boolean startProgressWhenActionReady;

    // Code that indicates the playlist is expandable
    private boolean playlistExpandable;

    // Code to add/enable the "Refresh" button when the action button is ready
    private boolean refreshNeeded;

    // The current "Refresh" item
    private MenuItem refreshMenuItem;

    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;

    // Mode settings
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns null only when getPrefs gives null, because otherwise it falls
        // back to SEQUENTIAL. So the stored preference normally decides, and the playlist, service
        // and SEQUENTIAL fallbacks apply only in that case.
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    // Mode settings
    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode: the stored REPEAT_MODE preference wins, and OFF is
        // its default. The playlist, the service and the final OFF are used only when
        // loadRepeatMode returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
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

    // Track info view
    private View trackInfoView;

    /**
     * trackInfoTitle and the fields below hold the text for track-info dialog 2. They are filled
     * by showTrackInfo or AssetCallback, read in onPrepareDialog, and saved and restored by
     * onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of dialog 2's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows, reapplied in onPrepareDialog, and reset to 0 whenever new info is
     * filled in.
     */
    int trackInfoScrollY;

    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel clears it;
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;

    /**
     * The track whose info dialog 3 is fetching. It is saved under the GettingTrackInfo key, and a
     * non-null value after recreation delays the playlist load in onCreate.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch. Cancelling dialog 3, onDestroy and the callbacks clear it.
     */
    TrackInfoTask pendingTask;

    /**
     * The uri of a stream whose statistics page failed; MetadataCallback.onError writes it and
     * hasNewHtml reads it. Being volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // Pending action
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) and which row wait for a permission. -1 in either means nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    // Notification track info
    private String statusText;

    // Indicates whether the current time is shown while blinking
    private boolean blinkVisible = false;

    /**
     * Tint for the play, pause, previous and next buttons, the time texts and the title;
     * applyThemeColors replaces it from the toolbar theme or the toolbar swatch.
     */
    private int colorPrimary = 0xdfffffff;
    /**
     * Tint for the inactive shuffle and repeat indicators; applyThemeColors derives it from
     * colorPrimary.
     */
    private int colorSecondary = 0xdfffffff;
    /**
     * Background color of the music controls; only onToolbarSwatchReady sets it.
     */
    private int toolbarColor;
    /**
     * playButton and pauseButton are looked up lazily and cached, so updatePlayPauseButtons can
     * swap their visibility without searching each time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on every updateSeekBarAndControls call and nulled in onStop, which also ends
     * the progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Context menu and action options
    private boolean showRingtoneOption = true;
    /**
     * These option flags and showRingtoneOption start true, and nothing in this class changes
     * them. Each one gates the matching row menu item and its handler.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When true, the share item is pinned to the action bar; when false, it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    // Indicates which audio player to use
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver field is non-null only while that receiver is registered, between onStart and
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Audio service
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindPending is true from a bind request until onStop.
     */
    private boolean serviceBound = false;
    /**
     * bindPending stops onStart from binding a second time while an earlier bind from onStart or
     * playTrack is still waiting for its connection.
     */
    private boolean bindPending = false;
    /**
     * Bound by onStart, and by playTrack when no connection exists yet; unbound in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef is read, so audioService can
            // still be null here; the checks below handle that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar, times and buttons match the
            // service before the playlist is synced and any autoplay starts.
            updateSeekBarAndControls();

            // Check for a blinking progress display
            if (audioService != null) {
                // A paused service that holds this playlist gets the blinking time display, the
                // same as the Paused state broadcast produces.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            // Make sure the playlist is loaded
            if (playlist != null) {
                if (audioService != null) {
                    // Three cases. If the service has no playlist or an empty one, it takes ours.
                    // If it has the same playlist, the activity adopts the service's instance,
                    // with its live current index, and points the adapter at it. If it has a
                    // different playlist, that playlist is left alone.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.size() == 0) {
                        // The service playlist is unloaded or is empty;
                        // make the service playlist be the same as the current one
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Load the service playlist into the adapter and reset
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter =
                                ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // See if we need to begin a new track
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsRefresh = false;
                    } else if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }

            // Make sure shuffle and repeat indicators are set
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Bound in onStart only when cacheServiceBound is false and unbound in onStop; each connection
     * starts a new PlaylistCacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Set to the service instance through the same ServiceBinder reference as the audio
            // service.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // The current cache file is set and the activity-named file is merged before
            // PlaylistCacheTask runs. The task therefore reads cache state after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(
                    "Audio456770_cache.dat");
            // The task's activity field must be set before execute, because doInBackground reads
            // the playlist and both services through it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio456770.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache service reference itself is kept; only the flag and the pending entry are
            // reset.
            pendingCacheEntry = null;
        }
    };
    private AudioCacheApi pendingCacheEntry;

    // Progress blinker
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkVisible, so successive runs alternate. Because blinkVisible
            // starts false, the first run hides the time, the second shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms for as long as the service reports playing, so the loop
            // ends on its own after a pause or stop. It also ends once onStop nulls seekBar or the
            // service reference is gone. updateSeekBarAndControls starts it.
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current playback position; if a value of -1 is returned
                    // (player is not prepared), show the progress at 0, otherwise
                    // show the returned position
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Update progress every second
                    if (audioService.isPlaying()) {
                        // Posting to the seek bar's own queue keeps each update on the UI thread.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must contain the music_controls stub, the recycler and the ad
        // layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: controls, list, restored state, intent extras, playlist, ads,
        // rotation, colors. Services and receivers are not touched here; onStart binds and
        // registers them.
        super.onCreate(savedInstanceState);

        // Set up broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar
        setToolbarTitle(R.string.Audio456770_activity_title);

        // Inflate the music controls into the music_controls view stub
        ViewStub vsControls = (ViewStub)findViewById(R.id.music_controls);
        if (vsControls != null) {
            vsControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id it has in its own layout instead of taking
            // the stub's id.
            vsControls.setInflatedId(View.NO_ID);
            View controls = vsControls.inflate();
            if (controls == null) {
                vsControls.setVisibility(View.GONE);
            }
        }

        // Set play button listener
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Every control button reports to onClick, which dispatches on the view id. A button
        // missing from the layout is simply skipped.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set pause button listener
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set prev button listener
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Set next button listener
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set shuffle indicator listener
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Set repeat indicator listener
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so it does not
        // need to re-measure itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only while still at -1, so the value stays fixed for the lifetime of the activity.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Get status from instance state
        boolean gettingTrackInfo = false;
        // onSaveInstanceState writes these values under the same keys; a key renamed on only one
        // side silently loses that value on recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pendingItem means an info fetch was running when the state was saved. It
            // forces the maxAge passed to loadPlaylist below to 0.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the controls, either right away or on the view's
            // first lookup.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent data
        Intent intent = getIntent();
        if (intent != null) {
            // Get autoplay track index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Handle possibly existing playlist
        needsRefresh = false;
        // There are three paths. The manager is idle and the playlist is expandable: the refresh
        // action is marked and a load is requested. The manager is idle and the playlist is not
        // expandable: the playlist is built from resources now. The manager is already loading:
        // only the flags are restored or recomputed, and PlaylistManagerReceiver installs the
        // playlist later.
        if (!Audio456770_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio456770_track_types, R.array.Audio456770_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Start the load and refresh the data when it finishes
                boolean immediate = !showingTrackInfo && !gettingTrackInfo;
                // The max age is 86400000 ms (24 hours) when no track info is showing or being
                // fetched, and 0 otherwise. PlaylistManagerReceiver handles the LOADED and
                // NOT_LOADED replies; NOT_LOADED triggers expandPlaylist.
                loadPlaylist(immediate ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same key for the playlist it hands to the manager.
                builder.key = "Audio456770/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio456770_track_files,
                        R.array.Audio456770_track_titles,
                        R.array.Audio456770_track_descriptions,
                        R.array.Audio456770_track_types);
                // Both modes come from getShuffleMode and getRepeatMode, so the built playlist
                // starts in the stored modes.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // onStart has not bound the service yet, so audioService is null here.
                // refreshPlaylistAdapter therefore only sets up the list, and any autoPlayTrack is
                // picked up in onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation they were already
            // read from the bundle above.
            if (savedInstanceState == null) {
                // Update component vars
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio456770_track_types, R.array.Audio456770_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show progress
            if (Audio456770_PlaylistManager.isExpanding(this)) {
                // If the menu is not created yet, showRefreshItem only sets
                // startProgressWhenActionReady, and onCreateOptionsMenu expands the item later.
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Activate ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAd(this, adLayout);

        // Remember the current display rotation
        WindowManager wm =
                (WindowManager)getSystemService(
                        Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stored for the activity's lifetime; nothing here updates it later.
            rotation = display.getRotation();
        }

        // Apply the theme colors to the controls
        applyThemeColors(-1);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones setAsSound passes (ringtone, notification, alarm).
        // A grant replays setAsRingtoneOrSound for the stored pendingTrackIndex. A denial or an
        // empty result does nothing, and other codes go to super.
        switch (requestCode) {
            case 1: {
                // Check if permission was granted
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // Check if permission was granted
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // Check if permission was granted
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }

        // Clear pending action
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
            // the permission is now held, setAsSound resumes with the stored code and row and goes
            // on to the storage-permission check. Otherwise the pending action is dropped.
            case 50: { // settings actions
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // Both fields must be set; requestWriteSettingsPermission stores them before
                    // it opens the screen.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }
        // Every request code, handled or not, is also passed to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !bindPending) {
            // Create the service and bind to it
            bindPending = true;
            // The bind uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent in = new Intent("com.ObviLio.audio.action.START", null, this,
                    AudioService.class);
            in.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(in, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; the connection sets its current file and starts the
        // playlist cache task
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and
            // onStop does not try to unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // Create the receiver
        if (audioServiceReceiver == null) {
            // Receivers are registered on LocalBroadcastManager, so only broadcasts sent through
            // the same manager inside this process reach them. The null check registers each
            // receiver at most once per start.
            IntentFilter filter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            filter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ObviLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Create the ringtone/sound set receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Five manager actions share one receiver: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filterLoad =
                    new IntentFilter(
                            "com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterLoad.addAction("com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterLoad.addAction("com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterLoad.addAction("com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterLoad.addAction("com.ObviLio.Audio456770.PlaylistManager.broadcast.ERROR");
            filterLoad.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filterLoad);
            }
        }

        // Update player controls
        updateSeekBarAndControls();
    }

    /**
     * This builds the share text for a track, wrapped in listening_to unless empty. With a title,
     * non-empty tags follow in parentheses in the order artist, album, year, separated by commas.
     * Title "Run", artist "Kai" and year "1999" give "Run (Kai, 1999)"; with only album "Live" it
     * gives "Run (Live)". Without a title the URI alone is used and tags are ignored.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title only the uri is used, and hasShareableUri is not consulted on this
            // path, so a non-shareable uri still appears.
            if (title == null || title.length() <= 0) {
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean atLeastOneTag = false;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    atLeastOneTag = true;
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    atLeastOneTag = true;
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    atLeastOneTag = true;
                    hasYear = true;
                }
                // The tags are joined in the order artist, album, year, with a comma only between
                // tags that are present. For example, artist "Kai" and album "Live" give "(Kai,
                // Live)".
                if (atLeastOneTag) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // With a title, the uri is appended after a space only when hasShareableUri is
                // true. For example, "Run (Kai)" is followed by a space and then the uri.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // The text is empty only for a null item or an item with neither a title nor a uri; both
        // share paths then fall back to the app name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist for later
        if (playlistExpandable) {
            if (!Audio456770_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the playlist cache, if any
        if (cacheTask != null) {
            // cancel(true) interrupts the task; its loops also check isCancelled between items,
            // and onPostExecute skips the refresh after a cancel.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audio service
        if (serviceBound || bindPending) {
            // Both flags are reset here, bound or still pending; the next onStart binds again.
            unbindService(audioServiceConnection);
            // Both flags are cleared together, so the next onStart binds again whether the earlier
            // bind had completed or not.
            serviceBound = false;
            bindPending = false;
        }
        // Unbound only if onStart's bindService had succeeded.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister event receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so the null checks in onStart register a
            // fresh one on the next start.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these views makes setTrackTitle and updateSeekBarAndControls look them up again
        // after a restart; with seekBar null, progressUpdater stops at its next run.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears startProgressWhenActionReady, so a stale
        // expansion is not replayed when the menu is rebuilt.
        hideRefreshItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListState();
        configurationRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance was requested; onPause resets the flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Stops a running track-info fetch and drops the item and service references before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true when no TelephonyManager is available, or when the phone type is anything other
     * than PHONE_TYPE_NONE. It gates the ringtone row item and the ringtone branch of
     * setAsRingtoneOrSound.
     */
    private boolean isNotCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is found lazily and cached; when the layout lacks it, the text is dropped without
     * error.
     */
    private void setCurrentTimeText(String time) {
        // Set the progress text
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Set the total time text
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no view exists, so onSaveInstanceState keeps the title
        // and the receivers can compare it with the no_track string.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to a label for error toasts; any other type throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int reason = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: // ringtone
                reason = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION: // notification sound
                reason = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM: // alarm sound
                reason = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(reason);
    }

    private void setAsRingtoneOrSound(int trackIndex, int soundType) {
        // Checks run in this order: external storage mounted, playlist present, valid row, not a
        // live stream, and the telephony rule for ringtones. Each failure shows its own toast and
        // stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range trackIndex gives a null item and the could-not-get-item toast.
            AudioItem selectedItem =
                    playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedItem != null) {
                Intent intent;
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds always go to SetRingtoneService. A ringtone
                    // goes only when isNotCellular is true; for example, a device reporting
                    // PHONE_TYPE_NONE asking for TYPE_RINGTONE gets the toast below.
                    if (isNotCellular() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // Setting the sound takes a long time and is done in a service
                        intent = new
                                Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the sound type travel as extras;
                        // SetRingtoneReceiver listens for the service's RINGTONE_SET and ERROR
                        // replies.
                        intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    } else {
                        // A ringtone can't be set on a device without telephony
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {
        // The local current index moves first, even if no service is bound or the adapter has no
        // item, so the list position changes either way.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than from the playlist, so a row with no adapter
        // entry plays nothing.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Set the service playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);

            // Start the service; it will start playback if not already playing
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // TRACK_INDEX tells the service which row to start, and startService keeps it running
            // beyond the binding.
            intent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Reset track title
            trackTitleView = null;

            // Bind to the audio service if necessary
            if (!serviceBound) {
                // Binding with the same play intent sets bindPending, so onStart does not bind a
                // second time before the connection arrives.
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                // When already bound, the controls are refreshed now; otherwise onServiceConnected
                // refreshes them.
                updateSeekBarAndControls();
            }
        }
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist. The state broadcasts that
                // follow update the buttons.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start the service;
                    // prefer the currently loaded index, if available
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ObviLio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.ObviLio.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Track the analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the service's action intents; the resulting state
                // broadcasts update the controls.
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise the local playlist position moves and every row is redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(
                            new Intent(audioService.getPrevAction(),
                                    null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous(); // goto prev
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL); // goto next
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click always flips between
                // SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
                // with a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag counts only when the service holds this playlist, so another playlist's
        // playback still shows the play button here.
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at any time.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction true, the share item is forced into the action bar with the share
        // icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Keeping its reference lets
        // showRefreshItem expand it later, and a start that was requested before the menu existed
        // is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry for the current mode, so reopening the menu reflects
                // changes made from the indicators.
                int checkId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // Any unexpected repeat mode is shown as off.
                    default:
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Row context-menu items carry the track position as the item id and the action as the group
     * id (see onCreateRowContextMenu), which adds every group handled here. Every handled group returns true, even when nothing happened because
     * the playlist or item was missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that onCreateRowContextMenu used; -1 goes straight to
        // super.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Ringtone, notification and alarm go to setAsSound when WRITE_SETTINGS is
                    // already granted. Otherwise the code and row are stored and the settings
                    // screen is offered; onActivityResult resumes the action.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setAsSound(1, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setAsSound(2, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setAsSound(3, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Unlike setAsRingtoneOrSound, share does not check isValidIndex
                            // before getItem.
                            AudioItem selectedItem = playlist.getItem(menuItemIndex);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                // An empty text means the item had neither a title nor a uri, so
                                // the share text falls back to the app name.
                                if (text.length() == 0) {
                                    // Fall back to the app name
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            // Send share intent
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            // pendingItem is set before showDialog(3) because onPrepareDialog(3)
                            // reads it to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Create unique request code for pending intent
                            int requestCode = RequestCodes.next();

                            // Create the playback intent
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent carries the row, player type 0, the playlist id, the
                            // manager prefix and the title when present, so the service can play
                            // this row once the download finishes.
                            Intent playbackIntent = new Intent("com.ObviLio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playbackIntent.putExtra("com.ObviLio.extra.TRACK_INDEX",
                                    menuItemIndex);
                            playbackIntent.putExtra(
                                    "com.ObviLio.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playbackIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playbackIntent.putExtra(
                                    "com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio456770_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playbackIntent.putExtra(
                                        "com.ObviLio.extra.TITLE", title);
                            }

                            // Create the PlaylistManager load intent to pass to the service
                            Intent playlistLoadIntent = Audio456770_PlaylistManager.createLoadIntent(
                                    this, "Audio456770_playlist.json");
                            playbackIntent.putExtra(
                                    "com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            playlistLoadIntent, 0));

                            final PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playbackIntent, 0);

                            // Start the download
                            if (pendingIntent != null) {
                                // A bound cache service gets a direct startDownload call.
                                // Otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the uri and the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent intent =
                                            new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.ObviLio.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }

                                // Track the analytics event
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        // Download without autoplay. It uses the direct downloadFile call when the
                        // cache service is bound, and otherwise a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent =
                                        new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ObviLio.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancel works only through a bound cache service; without one the request is
                    // dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    // Groups 14 and 15 both play the row; the row menu adds only 15.
                    playTrack(menuItemIndex);
                    // Track the analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop apply only when this row is the current item of the same
                    // playlist the service holds, so another row's menu can't pause the playing
                    // track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean requiresUpdate = false;
                        // For the current row in the service's playlist, playback also seeks to 0
                        // and the cached progress is cleared. For any other row, only the cached
                        // progress is cleared, and only when the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);

                            // Also reset the playback position
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
                            }
                            requiresUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
                            requiresUpdate = true;
                        }
                        // Rows are redrawn only when something was reset.
                        if (requiresUpdate) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            // Deletion goes through a DELETE intent when the cache service isn't
                            // bound, and through deleteCachedFile when it is.
                            if (audioCacheService == null) {
                                Intent intent =
                                        new Intent("com.ObviLio.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ObviLio.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true, even when nothing happened because the playlist or
            // item was missing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This always shows the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the list position, then start expanding the playlist
                saveListState();
                expandPlaylist();

                // Track the analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred, unless it equals the no_track
                // string, and a shareable uri of its current item is appended. This path does not
                // check which playlist the service holds. Without a track, the playlist's current
                // item goes through buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // Fall back to the app name
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle cases leave handled false, so super's result decides the return
                // value.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat cases apply and count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop counts as handled even when no service is bound.
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable d;
            // OFF and any unexpected mode show the plain repeat icon in colorSecondary. ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both ending in
            // colorPrimary.
            switch (mode) {
                default:
                case OFF:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(d);
                    repeatIndicator.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(d);
                    repeatIndicator.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(d);
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Drawable d;
            // SEQUENTIAL and unknown modes reset the shuffle icon and tint it secondary. SHUFFLE
            // only retints the image it already has with colorPrimary.
            switch (mode) {
                case SEQUENTIAL:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(d);
                    shuffleIndicator.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(d);
                    shuffleIndicator.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String okString) {
        // The mode is applied in order to the service, the local playlist, the indicator and the
        // stored preference. commit writes synchronously, so the next getRepeatMode reads the new
        // value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        // The options menu passes null and shows no toast; the indicator click passes a message.
        if (okString != null && okString.length() > 0) {
            showToast(okString);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String okString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // SHUFFLE reshuffles the local playlist and redraws the rows; switching to SEQUENTIAL
            // only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order than the local one.
                boolean differentPlaylist = playlist == null ||
                        !audioServicePlaylist.hasSameOrder(playlist);
                if (differentPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which loadShuffleMode reads back.
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (okString != null && okString.length() > 0) {
            showToast(okString);
        }
    }

    private SharedPreferences getPrefs() {
        // The modes live in the shared preferences file "com.ObviLio.AudioActivity", separate from
        // the activity-private file that saveListState uses.
        return getSharedPreferences("com.ObviLio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeString =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeString =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // Same rule as loadShuffleMode: a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For managed dialogs this runs on every showDialog call, so dialog 2 is refilled and
        // dialog 3 starts a new fetch each time it is shown.
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        // Title
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or missing title shows the track_has_no_title text instead.
                            titleView.setText(
                                    (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                            trackInfoTitle :
                                            getString(R.string.track_has_no_title));
                        }

                        // Artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView =
                                (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, line and text are shown together when its text
                        // is non-empty and hidden together otherwise; the same rule repeats for
                        // album, year, shoutcast and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast metadata
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView =
                                (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Set the scroll position within a post to ensure that
                                // the view has been laid out before scrolling
                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved offset is applied only when a description is
                                    // shown, since the scroll position is restored inside that
                                    // branch.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri matches lastBadHtml is not fetched again and
                        // shows only what is known; any other stream starts a MetadataFetchTask
                        // that reports to MetadataCallback.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            // Fetch the stream metadata in the background
                            MetadataCallback callback =
                                    new MetadataCallback(this, item);
                            MetadataFetchTask metadataTask =
                                    new MetadataFetchTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            // The stream previously returned bad HTML; show what is known
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Files use AssetCallback. An asset is opened through the asset manager
                        // and read by AssetInfoTask; anything else is fetched by HtmlFetchTask.
                        pendingItem = item;

                        AssetCallback callback =
                                new AssetCallback(this, item);

                        if (item.isAsset()) {
                            // Create asset info retrieval task
                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;

                            AssetFileDescriptor descriptor;
                            try {
                                // Build the asset path
                                String assetUrl = item.uri;
                                // The path gets the playlist folder as a prefix; for example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                                // empty folder leaves the uri unchanged.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null &&
                                        !"".equals(folderName)) {
                                    assetUrl = folderName + "/" + assetUrl;
                                }

                                // Open the file descriptor
                                descriptor = getAssets().openFd(assetUrl);

                                // Extract the track info from the asset
                                assetInfoTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An open failure clears the pending state and posts
                                // AssetFailureRunnable, so after this method returns dialog 3 is
                                // removed and dialog 2 shows the title and description only.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new AssetFailureRunnable(
                                                    this,
                                                    item));
                                }
                            }
                        } else {
                            // Create HTML retrieval task
                            HtmlFetchTask htmlFetchTask =
                                    new HtmlFetchTask(callback);
                            pendingTask = htmlFetchTask;
                            htmlFetchTask.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when dialog 3 is shown with no pendingItem, for example after a
                    // recreation that saved none; the posted runnable removes the dialog and shows
                    // a toast.
                    if (handler != null) {
                        handler.post(
                                new NoPendingItemRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null);

                AlertDialog.Builder track_info_builder =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                        .setView(trackInfoView)
                        // Clear track info flag
                        .setPositiveButton(android.R.string.ok, new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Both OK and cancel clear showingTrackInfo, so a later
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new
                                DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogStub) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = track_info_builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface proDialog) {
                                // Cancelling the progress dialog stops the fetch. removeDialog
                                // discards the managed dialog, so the next showDialog(3) builds a
                                // fresh one.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static NavigationHelper whether up-navigation can reach a parent, passing
        // "material".
        return parentChecker.canNavigateUp(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper
            parentChecker = new AndromoActivity.NavigationHelper();

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call parent method
        super.onSaveInstanceState(savedInstanceState);

        // Save info to the bundle
        if (pendingItem != null) {
            // The item is written only while a fetch is pending; onCreate reads a missing key as
            // null.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 shows and its scroll view exists;
        // otherwise no offset is written, and onCreate's getInt falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and the status text are saved, so onCreate can restore the refresh
        // action and the title without asking the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoring happens in onCreate from the same bundle; this override only calls super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call parent method
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Processes the messages sent by the AudioService to this activity
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so another playlist's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return; // Not the current playlist
            }

            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                String stateString = intent.getStringExtra(
                        "com.ObviLio.extra.STATE");
                intent.getIntExtra(
                        "com.ObviLio.extra.PLAYER_TYPE", 0);

                // Update UI based on service playback state
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's title and the pause button, stops the blink,
                    // and zeroes the progress and the time text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBarAndControls sets the duration and restarts progressUpdater,
                        // which then moves the bar every second.
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop may have nulled it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeBlink();

                        // Clear the title unless it already shows the no_track message
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, so row indicators follow the playback
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update the progress bar
                    int seekPosition = intent.getIntExtra(
                            "com.ObviLio.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the "listening to" text in music controls area
                String nowPlayingText = intent.getStringExtra(
                        "com.ObviLio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, any new text is
                // blanked unless the title already shows no_track. For example, a stopped service
                // announcing "Song" while the title is "Song" leaves an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
                // Error occurred; show text message in music controls area
                String errorMessage = intent.getStringExtra(
                        "com.ObviLio.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache STATUS_CHANGE broadcast redraws every row; the intent's extras are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action
            String action = intent.getAction();

            if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the manager's last playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action
            String action = intent.getAction();

            if ("com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load into the service only if it isn't playing another playlist
                boolean loadToService = true;
                // The decision is made against the old activity playlist, before it is replaced.
                // It is false when no service is bound or the service holds a different playlist,
                // and true when the service has no playlist.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    loadToService = false;
                }

                // Get the activity playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result comes through the manager's static last-playlist field; a null result
                // leaves the current playlist and UI untouched.
                Playlist newPlaylist = Audio456770_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes are applied to the incoming playlist, so the loaded
                    // playlist doesn't override the user's choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may move the new playlist's current index onto the
                    // service's playing track and copy the playback state, before the adapter
                    // shows it.
                    syncServicePlaylist(playlist);

                    // Populate the UI
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist after the activity playlist has loaded
                    savePlaylist();

                    // loadToService is true only when audioService was non-null, so this
                    // dereference has a service.
                    if (loadToService) {
                        // Load the playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update controls
                    updateSeekBarAndControls();

                    // Check for a blinking progress display
                    if (audioService != null) {
                        // Resumes the blinking time display when the service holds this playlist
                        // and is paused.
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist; expand it instead
                expandPlaylist();
            } else if ("com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load into the service only if it isn't playing another playlist
                boolean loadToService = true;
                // Same check as for LOADED, made before the playlist is replaced.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    loadToService = false;
                }

                // Get the activity playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio456770_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Populate the UI
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Load the playlist to the audio service
                    if (loadToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.ObviLio.Audio456770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The last save completed
            } else if ("com.ObviLio.Audio456770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.ObviLio.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING has a reaction.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-null only between onStart and onStop, like the other receiver fields.
     */
    private PlaylistManagerReceiver
            playlistManagerReceiver;

    // Shows a reusable toast
    private Toast toast = null;
    /**
     * One Toast is created and reused, so each new message replaces the text of the same toast
     * instead of queueing another; null or empty messages are ignored.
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

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The code and row are stored first, because the settings screen returns through
        // onActivityResult with request code 50 and only these fields say what to resume.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened for the package named "com.ObviLio".
                                intent.setData(Uri.parse("package:com.ObviLio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No, a dismissal and the cancel listener all clear the pending
                                // action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; a cancel
        // goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setAsSound(int requestCode, int trackIndex) {
        // The pending fields are set before the storage-permission check, because
        // onRequestPermissionsResult replays the action from them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check to see if the external storage is writable
        if (ContextCompat.
                checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted for the external storage
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // yes is clicked, so onRequestPermissionsResult receives
                                        // 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                                Audio456770.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Allowed to use it; take action based on the request code
            switch (requestCode) {
                // With the storage permission held, codes 1, 2 and 3 map to ringtone, notification
                // and alarm; any other code does nothing except clear the pending state.
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending actions
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPlaylistItemClick(int index) {
        // A negative index is ignored; any other index starts that row through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Track the analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event": "Audio" lowercased plus "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The item id is the row position and the group id is the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 15 play, 16 pause, 17 stop, 18 reset, and for a downloadable
     * track 11 download then play, 12 download, 13 cancel download, 19 delete download.
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateRowContextMenu(
            ContextMenu menu, int position) {
        // Nothing is added unless the playlist exists and the position is valid.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                // Context menu shows the title of the item
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item appears only when isNotCellular is true, the same rule
            // setAsRingtoneOrSound applies.
            if (showRingtoneOption && isNotCellular()) {
                menu.add(1,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4,
                        position, 0,
                        R.string.audio_context_menu_share);
            }
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row that is current in the playlist the
            // service holds.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            // The four download items appear only for downloadable items that are not live
            // streams, matching the checks in groups 11 and 12.
            if (selectedItem != null && selectedItem.isDownloadable() &&
                    !selectedItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, off the UI
     * thread. Its result says whether any record changed, and onPostExecute redraws the rows only
     * then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio456770 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The activity's playlist and service fields are read from the background thread once,
            // when the task starts.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null &&
                    activity.audioCacheService != null) {
                // A file counts as present only when CacheSettings.isCacheEnabled() is true and
                // the file exists. With caching off, every pinned item loses its flag and every
                // unpinned DOWNLOADED item drops to NONE.
                boolean autoDeleteCachedFiles =
                        CacheSettings.isCacheEnabled();
                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean audioServiceIsPlayingPlaylist =
                            playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item; the playback sync at the end also requires
                    // audioServiceIsPlayingPlaylist.
                    AudioItem currentItem =
                            audioServiceIsPlayingPlaylist ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The loop stops at the next item after cancel, so onStop's cancel(true) ends
                    // a long pass early.
                    for (int i=0; i <size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean itemIsCurrentlyPlaying = item.isSameTrack(currentItem);

                            // First, check the cache status
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cached =
                                        activity.audioCacheService.getCacheItem(url);

                                // Make sure downloaded files still exist
                                if (cached.pinned) {
                                    boolean exists = autoDeleteCachedFiles &&
                                            activity.isCachedFilePresent(cached.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoDeleteCachedFiles &&
                                            activity.isCachedFilePresent(cached.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cached.state;

                                // With auto-download on, a QUEUED downloadable item that is not a
                                // live stream has its download started now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!audioServiceIsPlayingPlaylist || !itemIsCurrentlyPlaying)) {
                                    // The item is marked as playing but isn't; reset to stopped
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    // A record left as PLAYING or STREAMING for an item the
                                    // service is not playing is reset to STOPPED.
                                    changed = true;
                                }
                            }

                            // Finally, sync up the audio service/cache service state
                            if (audioServiceIsPlayingPlaylist && itemIsCurrentlyPlaying) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves the record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; the queued-download
                    // and playback-state steps are skipped.
                    int size = playlist.size();
                    for (int i=0; i <size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // Just check the cache status
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cached =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cached.pinned) {
                                    boolean exists = autoDeleteCachedFiles &&
                                            activity.isCachedFilePresent(cached.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = autoDeleteCachedFiles &&
                                            activity.isCachedFilePresent(cached.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean dataChanged = (Boolean)arg;
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clear the async task object
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Post to the handler because this may be called from a background task
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // The metadata is compared by identity with StreamMetadata.empty(), so only
                    // that exact instance counts as no statistics.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String divider = System.getProperty("line.separator");
                        // A stream title is placed after a blank line; for example, item "Radio"
                        // and stream title "Song" give "Radio", an empty line, then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    divider + divider + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int field = R.string.metadata_status_offline;
                        // Any non-zero status shows the online text, and 0 shows offline.
                        if (metadata.status != 0) {
                            field = R.string.metadata_status_online;
                        }
                        // One line each for status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, separated by the system line separator.
                        shoutcast =
                                getString(field) + divider +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + divider +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + divider +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + divider +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no file tags, so artist, album and year are emptied, and their
                    // sections are hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show track info
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // The parameter holds a stream uri. It returns true for any non-null uri that differs from
        // lastBadHtml; for example, with lastBadHtml null, every non-null uri counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this returns true
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist, whatever its playback state.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created on the first call and afterwards only given the new playlist,
            // so the list keeps its adapter across reloads.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                this.playlist,
                                R.layout.audio_list_row_audio456770));
            } else {
                PlaylistAdapter adapter =
                        ((PlaylistAdapter)this.recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
        } else {
            return;
        }

        // Restore the last playlist location
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play track set with an outside action
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this playlist is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not it played, so it is used at most once.
                autoPlayTrack = -1;
            } else {
                if (!needsRefresh) {
                    return;
                }
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // needsRefresh is cleared on both branches once a service and a playlist exist.
            needsRefresh = false;
        }
    }

    private void restoreScrollPosition() {
        // Get preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to the saved position
            int curPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(curPos);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0.
            int curPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curPos == -1) {
                curPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", curPos);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored alongside the
                        // row position when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateSeekBarAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is active only while the service holds this playlist; otherwise the
            // whole control area resets to the no-track state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Show the initial dynamic tracking information
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set track title
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when none is shown yet or it
                        // shows no_track, so an error message set by a broadcast survives.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current playback position; if a value of -1 is returned
                    // (player is not prepared), show the progress at 0, otherwise
                    // show the returned position
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the track duration
                    // (-1 = unknown length such as for streamed sources)
                    int t = audioService.getDuration();
                    String totalTime;
                    if (t != -1) {
                        totalTime = TimeFormatter.format(t);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // Start updating the seek bar if the player is playing
                    if (audioService.isPlaying()) {
                        // The first progressUpdater run comes one second later; each run then
                        // reposts itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set change listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // We're not interested in programmatically generated changes to
                                // the progress bar's position
                                if (fromUser) {
                                    // Set the player position
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }

                                        // Set the progress text
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Nothing here
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Nothing here either
                            }
                        });

                // Show the pause button instead of the play button if playing
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service playing this playlist, the bar is disabled and zeroed, the times
                // read "0:00", the title shows no_track, the blink stops and every row is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showTimeBlink() {
        // Stops blinking and forces the time visible, so a blink cycle can't leave it hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist() {
        // Asks the manager to save to Audio456770_playlist.json.
        Intent intent = new Intent(
                "com.ObviLio.Audio456770.PlaylistManager.action.SAVE", null, this,
                Audio456770_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                "Audio456770_playlist.json");

        // Hand the playlist over through the static field
        Audio456770_PlaylistManager.setLastPlaylist(playlist);

        // setLastPlaylist runs before startService, so the playlist is already in place when the
        // save request is sent.
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load Audio456770_playlist.json with the given max age in
        // milliseconds; the reply arrives as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("com.ObviLio.Audio456770.PlaylistManager.action.LOAD",
                null, this, Audio456770_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                "Audio456770_playlist.json");
        intent.putExtra(
                "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The expansion is built with the application context, so it does not hold on to this
        // activity.
        Intent intent = new Intent("com.ObviLio.Audio456770.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio456770_PlaylistManager.class);

        // Build the playlist to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio456770/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio456770_PlaylistManager.setLastPlaylist(builder.build());

        // Add the set of resource ID arguments; these are where the entire playlist comes from
        intent.putExtra(
                "com.ObviLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio456770_track_files);
        intent.putExtra(
                "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio456770_track_titles);
        intent.putExtra(
                "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio456770_track_descriptions);
        intent.putExtra(
                "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio456770_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                "Audio456770_playlist.json");
        // The manager is asked to save after expanding, and PLAYLIST_EXPANDED then installs the
        // result here.
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress indicator
        showRefreshItem();
    }

    private boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only and every other state count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private void showRefreshItem() {
        boolean startLater;
        // Expands the action view as a progress indicator. Without the menu item, it sets
        // startProgressWhenActionReady so that onCreateOptionsMenu expands it once the item
        // exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenActionReady = startLater;
    }

    private void hideRefreshItem() {
        // Collapses the indicator if it exists and always clears the deferred start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    // Hands a loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. Without a service playlist,
        // the new one is loaded directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's playlist is not equal to the activity's and also not the same
                // playlist as the new one, the method returns early, leaving the service on its
                // other playlist.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Try to select the same track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by uri, so a track that moved keeps playing at its new row.
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copy in the playback state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Load the playlist to the audio service
            audioService.setPlaylist(newPlaylist);
            // The retry count is reset each time a playlist is handed over.
            audioService.retryCount = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // This needs a bound cache service and a non-empty name, and checks the file at the path
        // that service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void applyThemeColors(int color) {
        // -1 means the color comes from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                colorPrimary = color;
            }
        } else {
            colorPrimary = color;
        }
        // colorSecondary starts equal to colorPrimary and is derived through getSecondaryColor
        // only when a toolbar theme exists.
        colorSecondary = colorPrimary;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorSecondary = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), colorPrimary);
        }
        // Play, pause, previous, next, the title and both times get colorPrimary; the shuffle and
        // repeat indicators get colorSecondary until the update methods retint them by mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(colorPrimary);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(colorPrimary);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(colorPrimary);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background unchanged. The text color is always
        // applied, and -1 there falls back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-checked on restart. An EXPANDED status expands again,
        // and a SAVED status reloads with the 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio456770_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats onCreate's ad load into the same layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }
    /**
     * Hands a stream's server statistics to showTrackInfo. A statistics page that could not be
     * fetched (-1) or read (-3) marks the stream's uri as bad, so it is not fetched again.
     */
    static final class MetadataCallback implements MetadataFetchTask.AudioTaskCallback {
        private final Audio456770 activity;
        private final AudioItem item;

        MetadataCallback(Audio456770 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            // showTrackInfo posts to the handler, so this may be called from any thread.
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public void onError(String url, int code) {
            // Any other error code leaves lastBadHtml unchanged, so that stream is fetched again
            // next time.
            if (code == -3 || code == -1) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows a file's tags in the track info dialog; without tags only the title and description
     * are shown.
     */
    static final class AssetCallback implements TrackInfoCallback {
        private final Audio456770 activity;
        private final AudioItem item;

        AssetCallback(Audio456770 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Removes progress dialog 3 and clears the pending state, then fills the fields and opens
         * dialog 2. A null info gives empty artist, album and year, which hides those sections.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = info != null ? info.artist : "";
            activity.trackInfoAlbum = info != null ? info.album : "";
            activity.trackInfoYear = info != null ? info.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /** An asset that could not be opened: the dialog shows the title and description only. */
    static final class AssetFailureRunnable implements Runnable {
        /**
         * Wraps an AssetCallback, so the failure path fills the dialog the same way a tagless file
         * does.
         */
        private final AssetCallback callback;

        AssetFailureRunnable(Audio456770 activity, AudioItem item) {
            callback = new AssetCallback(activity, item);
        }

        @Override
        public void run() {
            // Passing null makes onTrackInfo empty the tags.
            callback.onTrackInfo(null);
        }
    }

    /** The progress dialog came up with no track to fetch: it goes, with a toast. */
    static final class NoPendingItemRunnable implements Runnable {
        private final Audio456770 activity;

        NoPendingItemRunnable(Audio456770 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removing dialog 3 ensures that the next showDialog(3) creates it anew.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
