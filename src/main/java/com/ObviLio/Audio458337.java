package com.ObviLio;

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
 * Activity that runs the audio file player service.
 */
public class Audio458337 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Fetched in onCreate; every receiver below is registered on it in onStart and unregistered in
     * onStop, so these broadcasts reach the activity only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while its receiver is unregistered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null, so repeated start/stop cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toolbar colour from onToolbarSwatchReady, stored only when it is not -1 and painted behind
     * the music_controls bar.
     */
    private int toolbarSwatch;
    /**
     * These view fields are looked up lazily with findViewById on first use; trackTitleView and
     * seekBar are also reset to null in onStop, and trackTitleView in playTrack, so the next
     * refresh looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast is created on first use and reused by showToast, so a new message replaces
     * the text of the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints keep this initial value until applyThemeColors assigns them; the shuffle and
     * repeat indicator methods read them afterwards.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; it keeps its reference
     * after onServiceDisconnected, and its uses check it for null, directly or through
     * isPlayingQueue.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set by onServiceConnected; bindPending marks that bindService was called and
     * stays true until onStop, which unbinds when either flag is set, so a bind that never
     * connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Holds the boolean that bindService returned, so it becomes true as soon as the bind request
     * is accepted, before cacheConnection has connected; onStop unbinds and clears it.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheSession;
    /**
     * Started anew on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These switches all start as true; the first four gate the ringtone, notification, alarm and
     * share rows of the context menu as well as their handlers in onContextItemSelected, and
     * shareActionEnabled decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName whenever share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * The activity's playlist; onServiceConnected swaps in the service's own instance when both
     * describe the same playlist, and the playlist manager broadcasts replace it with a newly
     * loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * -1 means no pending sound request; request codes 1, 2 and 3 stand for ringtone, notification
     * and alarm, and the track index is kept here across the permission round trip through dialogs
     * and system screens.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Visibility that the next blink tick gives the time label, flipped after each tick.
     */
    private boolean timeLabelVisible = false;
    /**
     * Created together with the activity, on the thread that constructs it, so runnables posted
     * from task callbacks run there and may touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track list needs expanding by the playlist manager; it decides whether onStop
     * saves the playlist file and whether onRestart reloads or re-expands it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item
     * and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress must be shown before the menu exists; onCreateOptionsMenu
     * replays it once the refresh item is found, and hideRefreshAction clears it.
     */
    private boolean progressPending;
    /**
     * When true, track 0 is played as soon as both a playlist and a bound service exist; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * The fields from here to trackInfoScrollY hold the content of the track info dialog (id 2),
     * so onPrepareDialog can rebuild it after recreation from the values onSaveInstanceState
     * stored.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose information the progress dialog (id 3) is fetching; onPrepareDialog reads it to
     * start the fetch, showTrackInfo clears it, and it is saved as a Parcelable while a fetch is
     * running.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose metadata fetch failed, so the metadata request is not repeated for it;
     * volatile makes the write from the error callback visible to whichever thread reads it next.
     * It is saved under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * Created in onCreate before the playlist can first be shown; its adapter is a PlaylistAdapter
     * that refreshPlaylistView builds.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    private static boolean checksEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether up navigation is possible.
     */
    private static AndromoActivity.NavigationHelper checker = new AndromoActivity.NavigationHelper();
    /**
     * Connection for the playback service: on connect it adopts the service, syncs the controls,
     * reconciles the two playlists and consumes a pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, whose get may give null, which is
            // why the later steps check audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover so the controls first show what the service is
            // already doing.
            refreshPlaybackUi();
            // A paused service on this same playlist makes the time label blink, just as a Paused
            // broadcast would.
            if ((audioService != null) && isPlayingQueue() && (audioService
                    .getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list.
                // `setKeepPosition(false)` keeps the handover itself from starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The service's retry counter is reset together with the playlist, as at every
                    // handover in this activity.
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                else {
                    // When both lists describe the same playlist the activity adopts the service's
                    // object, so the activity, the service and the adapter share one list with the
                    // service's current index and order; a different playlist in the service is
                    // left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over the generic auto-play request, which
                // starts at track 0; both flags are cleared afterwards so the play happens only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The mode indicators are redrawn even without a playlist, using the saved or default
            // modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; every connection starts a fresh CacheSyncTask against the
     * cache it has just set up.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is named before mergeAndDelete is given the older
            // per-activity file name, and the sync task starts only after both calls have
            // returned.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio458337_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio458337.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * The runnable toggles the time label each time the blinker runs it, which produces the
     * blinking label used while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service position and reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text as "title (album, artist, year)", using only the non-empty parts. For
     * example, title "Run" with artist "Ann" and year "2001" and no album gives "Run (Ann, 2001)".
     * An item without a title falls back to its URL. A non-empty result goes through the
     * listening_to format; an empty description is returned as it is.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // With an album the order is album, artist, year; without one it is artist then
                // year; so title "Song" with album "Blue" and year "1999" gives "Song (Blue,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // A shareable URI is appended after a space, so the text becomes "Run (Ann, 2001)"
                // followed by the URI; the no-title branch below uses the URI without the
                // shareable check.
                if (item.hasShareableUri()) {
                    String url = item.uri;
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + url;
                }
                trackDescription = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before the track goes to SetRingtoneService. The request is
     * stored first because a grant arrives later in `onRequestPermissionsResult`, which reads
     * `pendingTrackIndex`. Request codes map to sound types as 1 → 1 (ringtone),
     * 2 → 2 (notification), 3 → 4 (alarm). Every path ends with both pending fields back at -1.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result but PERMISSION_GRANTED means the permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a yes/no dialog comes first; only its positive
            // button issues the request, and the request code is read back from
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any other button, the negative one included, drops the
                                    // pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio458337.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingRequestCode);
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The pending fields stay set on this path because onRequestPermissionsResult
                // reads the track index from them.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
            return;
        }
        // Permission already held: the sound is set at once. Code 3 selects TYPE_ALARM, and an
        // unknown code sets nothing but still clears the pending fields.
        switch (requestCode) {
            default:
                break;
            case 2:
                setAsSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            case 1:
                setAsSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // Starts a LOAD of the saved playlist file in the playlist manager; the answer arrives as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
        // PlaylistManagerReceiver expand the playlist from resources instead. onCreate passes 24
        // hours or 0, onRestart 24 hours.
        Intent loadIntent = new Intent("com.ObviLio.Audio458337.PlaylistManager.action.LOAD", null, this,
                Audio458337_PlaylistManager.class);
        loadIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio458337_playlist.json");
        loadIntent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Called from the fetch callbacks once stream metadata or a failure arrives; it clears the
        // running task, then does all dialog work in a runnable posted to mainHandler. Artist,
        // album and year are blanked because only stream data is shown on this path.
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastMetadata = "";
                    // Metadata other than the value StreamMetadata.empty returns adds the stream
                    // title below the item title after two line separators, so item "Jazz FM" with
                    // stream title "Song" shows "Jazz FM", a blank line, then "Song". Status,
                    // listener counts, peak, maximum and bitrate fill the shoutcast section, and a
                    // nonzero status reads as online.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle =
                                metadata.getStreamTitle().length() > 0 ? item.title + newLine + newLine + metadata.getStreamTitle()
                                        : item.title;
                        shoutcastMetadata = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 is removed before dialog 2 is shown, so the progress spinner does
                    // not stay behind the info.
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        // Applies the mode to the activity's playlist, then to the service's, persists it and
        // shows the message if any. Switching to SHUFFLE reshuffles and redraws the activity list;
        // the service list is reshuffled only if its order differs from the activity list, so two
        // lists already in the same order stay in step, and it is reshuffled whenever the activity
        // has no playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name, which loadSavedShuffleMode turns back with valueOf; commit
                // writes synchronously before the toast appears.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Same pattern as setShuffleMode for the repeat mode: service first, then the activity
        // playlist, the indicator, the REPEAT_MODE preference and an optional toast; no reordering
        // is involved.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Looks first at the saved preference; because loadSavedShuffleMode supplies SEQUENTIAL
        // when nothing is stored, the playlist, service and hard-coded fallbacks are reached only
        // when it returns null.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Same order for repeat: the saved value, which is OFF when nothing is stored, then the
        // playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the current icon with primaryColor; SEQUENTIAL resets the shuffle icon and
        // tints it secondaryColor; any other value takes the default branch with the same icon and
        // tint and returns early.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int indicatorColor;

            switch (mode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorColor = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
            }
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted primaryColor
        // and OFF ends secondaryColor, so a lit icon means repeat is active.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int indicatorColor;

            switch (mode) {
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = primaryColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = secondaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = primaryColor;
                    break;
            }
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button code; dismissing with back
        // or a touch outside reaches only the cancel listener, which is why callers clear their
        // pending state in both.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while the service plays and its playlist is this activity's;
        // playback of a playlist from another screen leaves play visible here. The buttons are
        // looked up on demand if their fields are still null.
        boolean currentTrack = playing && isPlayingQueue();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(currentTrack ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(currentTrack ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String path) {
        // Resolves the cache file name to a path through the cache service and checks the file on
        // disk; without the service, or for a null or empty name, the answer is false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewFailedUrl(String url) {
        // True for a non-null URL other than the last failed one; with no recorded failure every
        // non-null URL counts as new.
        return (url != null) && (!url.equals(lastFailedUrl));
    }

    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        // Records the request and asks the user to open the system write-settings screen for the
        // package; the screen returns to onActivityResult with code 50, which continues with the
        // storage step. A negative answer or a cancel drops the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                writeSettingsIntent.setData(Uri.parse("package:com.ObviLio"));
                                startActivityForResult(writeSettingsIntent, 50);
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to the service, keeping the current track position when the
     * service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Both callers store the new playlist in the field before calling, so this
                // compares the service's list with newPlaylist itself; when they differ and
                // describe another playlist entirely, nothing is handed over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item matches the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an item and then by URI. If index 5 no longer holds the playing
                    // track, the playing track's position in the new list is used, and -1 leaves
                    // the new list's index alone.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied even when no index changed.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, which hands the new list over
            // without comparison.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int explicitPrimary) {
        // Resolves the tints and applies them to every control. -1 asks for the text colour of the
        // toolbar_theme attribute, and when that attribute is missing primaryColor keeps its
        // earlier value; secondaryColor starts equal to it and is derived from the same theme when
        // present. onCreate passes -1; onToolbarSwatchReady passes the secondary swatch, which may
        // itself be -1.
        if (explicitPrimary == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                explicitPrimary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.primaryColor = explicitPrimary;
            }
        }
        else {
            this.primaryColor = explicitPrimary;
        }
        this.secondaryColor = this.primaryColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResource), this.primaryColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrackTextView = (TextView) findViewById(R.id.track_title);
        if (currentTrackTextView != null) {
            currentTrackTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    private void setAsSoundForTrack(int trackIndex, int type) {
        // Runs its checks in order: external storage mounted, playlist present, index valid, not a
        // live stream, and for ringtones a phone radio; each failure shows its own long toast. On
        // success SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent
                                    .putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                          Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row taps: a negative index is ignored, any other goes to playTrack.
     */
    @Override
    public final void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation depends on the shared helper's answer for this activity and the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return checker.canNavigateUp(this, "material");
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch) {
        if (primarySwatch != -1) {
            toolbarSwatch = primarySwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(secondarySwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void playTrack(int position) {
        // Sets the index on the activity's playlist, then reads the item through the adapter;
        // playing needs both an item and a service. The play intent goes through startService so
        // the service keeps running after the activity unbinds, and clearing trackTitleView makes
        // refreshPlaybackUi rewrite the title. An unbound service is bound here, and the refresh
        // then comes from onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((selected != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated even when the title view cannot be found.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Maps the RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
        // carrying the key, current modes and owner class is stored with setLoadedPlaylist before
        // the EXPAND intent is started, so it is in place when the service handles the intent. The
        // manager is told to save after expanding, and a PLAYLIST_EXPANDED broadcast ends the
        // refresh progress started here.
        Intent expandIntent = new Intent("com.ObviLio.Audio458337.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio458337_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio458337/playlist_4";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio458337_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio458337_track_files);
        expandIntent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio458337_track_titles);
        expandIntent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio458337_track_descriptions);
        expandIntent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio458337_track_types);
        expandIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio458337_playlist.json");
        expandIntent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use or points it at the current playlist, then restores the
        // scroll position and consumes auto-play. The requested track plays only if the service is
        // stopped, or paused on a different playlist; AutoPlayTrack 4 with the service paused on
        // this same list plays nothing, yet the request is still cleared.
        boolean sameAs;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio458337));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPrefs() {
        // Fixed-name preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position
        // goes to the activity's own getPreferences file instead.
        return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException; with nothing stored the result is SEQUENTIAL.
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? Playlist.ShuffleMode
                .valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Same as the shuffle case, defaulting to OFF.
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? Playlist.RepeatMode
                .valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private void restoreListPosition() {
        // Scrolls to the saved top row, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListPosition() {
        // Saves the first fully visible row, 0 when no row is fully visible, plus the playlist's
        // player state and current index when a playlist exists.
        if (layoutManager != null) {
            int topIndex;
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Resets progress and the time label; the seek bar is looked up first if not cached.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingQueue() {
        // The shared test for whether the service is playing this activity's playlist; it gates
        // broadcast handling, seeking, the pause and stop rows and whether prev/next go to the
        // service.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Only API 23 and later restrict writing system settings; before that the answer is always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as
        // having one.
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }
        return true;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isStorageMounted() {
        // Compares with the literal state "mounted", the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise progressPending
        // makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the action view if there is one and clears any deferred request either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void refreshPlaybackUi() {
        // Rereads the seek bar and syncs all playback controls. With the service on this playlist
        // it sets the maximum to the duration, sets progress and both time labels, restarts the
        // progress loop while playing and installs a listener that seeks only for user drags.
        // Otherwise the controls are disabled, reset to 0:00 and no_track, blinking stops and the
        // rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset, no status exists yet, or
                    // the status is still no_track, so a newer status such as an error message
                    // stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Programmatic updates arrive with fromUser false and do not seek; a user
                        // drag moves playback only while the service plays this playlist, though
                        // the label follows the thumb in any case.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingQueue()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistFile() {
        // The playlist reaches the manager through the static setLoadedPlaylist call, which has to
        // happen before the SAVE intent is started.
        Intent saveIntent = new Intent("com.ObviLio.Audio458337.PlaylistManager.action.SAVE", null, this,
                Audio458337_PlaylistManager.class);
        saveIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio458337_playlist.json");
        Audio458337_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIndicators() {
        // Uses the effective modes, so the saved preferences decide what both indicators show.
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    private void stopBlinking() {
        // Restores visibility after stopping so the label is not left hidden halfway through a
        // blink; nothing happens while the label has not been looked up yet.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the per-row menu. The group id selects the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 15 play, 16 pause, 17 stop, 18 reset, and for a downloadable
     * track 11 download then play, 12 download, 13 cancel download, 19 delete download. The item id
     * is the row index, so `onContextItemSelected` can find the track.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasPhoneService())) {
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
            // Pause and stop appear only for the row the service is currently playing from this
            // playlist.
            if (isPlayingQueue() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            // Download actions are offered only for downloadable items that are not live streams,
            // the same checks onContextItemSelected repeats.
            if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream())) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selected;
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                // The sound actions need write-settings access first and storage permission
                // second; either step may end in a dialog, and the request resumes in
                // onActivityResult or onRequestPermissionsResult.
                if (canWriteSettings()) {
                    requestStorageThenSet(1, trackIndex);
                }
                else {
                    requestWriteSettingsThenSet(1, trackIndex);
                }
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageThenSet(2, trackIndex);
                }
                else {
                    requestWriteSettingsThenSet(2, trackIndex);
                }
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageThenSet(3, trackIndex);
                }
                else {
                    requestWriteSettingsThenSet(3, trackIndex);
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        String selectedDescription = describeTrack(selected);
                        // An empty description falls back to listening_to with the app name.
                        if (selectedDescription.length() == 0) {
                            selectedDescription =
                                    getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", selectedDescription);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 11:
                if (playlist == null) {
                    break;
                }
                selected = playlist.getItem(trackIndex);
                if ((selected == null) || (!selected.isDownloadable()) || (selected.type.isLiveStream())) {
                    break;
                }
                // Download and play: the cache service receives a PendingIntent that later starts
                // AudioService with PLAY, this track index, player type 0, the playlist id, the
                // manager prefix, the title when known and a second PendingIntent that reloads the
                // playlist file. Each PendingIntent gets its own request code from
                // RequestCodes.next.
                int autoPlayRequest = RequestCodes.next();
                Playlist savePlaylist = playlist;
                String savedTitle = selected.title;
                Intent autoPlayIntent =
                        new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
                autoPlayIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackIndex);
                autoPlayIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                if (savePlaylist != null) {
                    autoPlayIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", savePlaylist.id);
                }
                autoPlayIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio458337_PlaylistManager.getPrefix());
                if ((savedTitle != null) && (!savedTitle.isEmpty())) {
                    autoPlayIntent.putExtra("com.ObviLio.extra.TITLE", savedTitle);
                }
                Intent loadService = Audio458337_PlaylistManager.createLoadIntent(this, "Audio458337_playlist.json");
                autoPlayIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                        .getService(this, RequestCodes.next(), loadService, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequest, autoPlayIntent, 0);
                if (pendingIntent != null) {
                    // A bound cache service takes the request directly; otherwise the same request
                    // goes to AudioCacheService as a DOWNLOAD intent with the AUTOPLAY flag and
                    // the PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(selected.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent autoDownloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        autoDownloadIntent.putExtra("com.ObviLio.extra.FROM_URI", selected.uri);
                        autoDownloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                        autoDownloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(autoDownloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Reached only when PendingIntent.getService returned null.
                int errorMessage = R.string.error_unable_to_start_audio_service;
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;
            case 12:
                if (playlist == null) {
                    break;
                }
                selected = playlist.getItem(trackIndex);
                if ((selected == null) || (!selected.isDownloadable()) || (selected.type.isLiveStream())) {
                    break;
                }
                // Plain download without autoplay, through the bound service or, when unbound, a
                // DOWNLOAD intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(selected.uri);
                    break;
                }
                Intent intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ObviLio.extra.FROM_URI", selected.uri);
                intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                startService(intent);
                break;
            case 19:
                if (playlist == null) {
                    break;
                }
                selected = playlist.getItem(trackIndex);
                if (selected == null) {
                    break;
                }
                // Deletes the cached file through the bound service or, when unbound, a DELETE
                // intent.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(selected.uri);
                    break;
                }
                Intent deleteIntent = new Intent("com.ObviLio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.ObviLio.extra.FROM_URI", selected.uri);
                startService(deleteIntent);
                break;
            case 13:
                // Cancelling works only with a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Dialog 3 is the progress dialog; onPrepareDialog for it reads
                        // pendingItem and starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentTrack) {
                        currentTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentTrack) {
                        currentTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Reset: the current track is sought to 0 and its stored progress cleared; another
                // track only has its stored progress cleared, which needs the cache service. A
                // non-current row with no cache service bound changes nothing and the rows are not
                // redrawn.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentTrack) {
                        currentTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        currentTrack = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        currentTrack = true;
                    }
                    if (currentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio458337_activity_title);

        // The controls come from a ViewStub inflated before any button lookup; if inflation yields
        // null the stub is hidden, and the lookups that follow find nothing to wire.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up here because the playlist may be shown further down in this method.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean pendingInfo = false;
        // Restores the track info dialog state and related flags saved by onSaveInstanceState;
        // pendingInfo becomes true when the dialog was showing or a fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded from its file, and a fixed one
        // is built directly from the resource arrays and shown at once. While the manager is
        // already loading or expanding, its broadcast will deliver the playlist; only a fresh
        // start recomputes playlistExpandable, and a running expansion shows the refresh progress.
        if (!Audio458337_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio458337_track_types, R.array.Audio458337_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; when track info was showing or being fetched the
                // limit drops to 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || pendingInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio458337/playlist_4";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio458337_track_files,
                        R.array.Audio458337_track_titles,
                        R.array.Audio458337_track_descriptions,
                        R.array.Audio458337_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getEffectiveShuffleMode();
                playlistBuilder.repeatMode = getEffectiveRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio458337_track_types, R.array.Audio458337_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio458337_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme tints are applied now with -1; onToolbarSwatchReady may apply swatch colours
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Managed dialogs: a dialog is built here once per id until removeDialog discards it,
    	// while onPrepareDialog runs before every display. Dialog 2 shows track info and clears
    	// showingTrackInfo on OK or cancel, so it is not restored after recreation; dialog 3 is an
    	// indeterminate progress dialog whose cancel stops the fetch.
    	switch (id) {
    		case 2:
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			return new android.support.v7.app.AlertDialog.Builder(this)
    					.setCancelable(true)
    					.setView(trackInfoView)
    					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			            @Override
    			            public final void onClick(DialogInterface dialog, int which) {
    			                showingTrackInfo = false;
    			            }
    			        })
    			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
    			            @Override
    			            public final void onCancel(DialogInterface dialog) {
    			                showingTrackInfo = false;
    			            }
    			        })
    			        .create();
    		case 3:
    			ProgressDialog progress = new ProgressDialog(this);
    			progress.setMessage(getString(R.string.getting_track_info));
    			progress.setIndeterminate(true);
    			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			    @Override
    			    public final void onCancel(DialogInterface dialog) {
    			        // A cancel with no task running only closes the dialog and leaves
    			        // pendingItem as it was.
    			        if (infoTask != null) {
    			            infoTask.cancel(true);
    			            infoTask = null;
    			            pendingItem = null;
    			            removeDialog(3);
    			        }
    			    }
    			});
    			return progress;
    		default:
    			return super.onCreateDialog(id);
    	}
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Dialog 2: each section, artist, album, year, shoutcast and description, shows its
    	// heading, divider and text only when its text is non-empty and hides all three otherwise;
    	// a missing title shows track_has_no_title.
    	if (id == 2) {
    		if ((showingTrackInfo) && (trackInfoView != null)) {
    			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (titleView != null) {
    				titleView.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
    			}
    			View headingView = trackInfoView.findViewById(R.id.artist_heading);
    			View lineView = trackInfoView.findViewById(R.id.artist_line);
    			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			headingView = trackInfoView.findViewById(R.id.album_heading);
    			lineView = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			headingView = trackInfoView.findViewById(R.id.year_heading);
    			lineView = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			headingView = trackInfoView.findViewById(R.id.description_heading);
    			lineView = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// The scroll is posted so it runs after the text is laid out,
    						// restoring the offset saved in onSaveInstanceState.
    						scrollView.post(new Runnable() {
    							@Override
    							public final void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams query stream metadata unless
            // their URL already failed, in which case the plain info is shown at once; other items
            // read tags from a bundled asset or through an HTML fetch of the URI. Without a
            // pending item a toast runnable is posted instead.
            AudioItem trackInfoItem = pendingItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewFailedUrl(trackInfoItem.uri)) {
                        pendingItem = trackInfoItem;
                        MetadataFetchTask.AudioTaskCallback callback = new MetadataFetchTask.AudioTaskCallback() {
                            @Override
                            public final void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(trackInfoItem, metadata);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Recording the URL lets the next request for this stream skip the
                                // network fetch.
                                lastFailedUrl = url;
                                showTrackInfo(trackInfoItem, StreamMetadata.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                    else {
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = trackInfoItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // No info falls back to the stream path, which shows only title and
                            // description.
                            if (info == null) {
                                showTrackInfo(trackInfoItem, StreamMetadata.empty());
                                return;
                            }
                            // Same hand-off as showTrackInfo but with the tag fields, done
                            // directly in the callback.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = trackInfoItem.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are relative to the playlist folder, so folder "f" and uri
                    // "a.mp3" open "f/a.mp3". An empty or null folder leaves the uri as it is.
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String assetPath = trackInfoItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // A missing asset still ends in the info dialog, posted to the main
                            // thread, with empty metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }
            else if (mainHandler != null) {
                mainHandler.post(new Audio458337$UnableToGetTrackInfoToast(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar when enabled; the refresh item is kept only while
        // needRefreshAction holds, and a progress request made before the menu existed is
        // replayed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the effective shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu shuffle = modeMenuItem.getSubMenu();
            if (shuffle != null) {
                modeMenuItem =
                        shuffle.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu repeat = modeMenuItem.getSubMenu();
            if (repeat != null) {
                int itemId;
                switch (getEffectiveRepeatMode()) {
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                modeMenuItem = repeat.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Repeat items count as handled only with a playlist; shuffle items leave handled false,
        // so after the mode is set the superclass also receives them.
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a shareable URI of its
                // current item, then the activity playlist's current item through describeTrack,
                // then the app name. Now playing "Song" without a shareable URI gives listening_to
                // applied to "Song".
                String description = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.hasShareableUri())) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", description);
                startActivity(i);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores every value onCreate reads back; the dialog scroll offset is taken from the live
        // view only while the dialog shows, otherwise the key is left out and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the playback service unless a bind is bound or pending, binds the cache service,
        // registers the four receivers and refreshes the controls. Binding does not deliver the
        // START intent as a command; it only names the service.
        streamMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent playIntent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            filter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ObviLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ObviLio.Audio458337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service has not connected yet this shows the disabled state; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding. Then
        // the sync task is cancelled, both services unbound, all receivers unregistered, cached
        // views dropped and the refresh action collapsed; onStart redoes each step.
        if (playlistExpandable) {
            if (!Audio458337_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the superclass finishes destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // prev and next go to the service only when it plays this playlist; otherwise they
            // just move the selection in the activity's playlist and redraw the rows. Play hands
            // this playlist to the service and starts it at the current index, or at 0 without a
            // playlist.
            switch (v.getId()) {
                case R.id.prev:
                    if (isPlayingQueue()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ObviLio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                case R.id.next:
                    if (isPlayingQueue()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, each time with a toast.
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
                    // toast.
                    switch (repeatMode) {
                        default:
                            break;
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
                    }
                    return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet. Access is
        // checked again because the user may come back without granting it; a granted request
        // continues with the storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage permission request from `requestStorageThenSet`. `pendingTrackIndex`
     * holds the track index here, and the request code picks the type (1 → 1, 2 → 2, 3 → 4).
     * Nothing is set unless the first result is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
        }
        // The pending fields are cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's stored status decides: EXPANDED expands again,
        // SAVED loads the file with a 24-hour age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio458337_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 86400000L;
                    startPlaylistLoad(maxAge);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings the cache state of the playlist items in line with the files on disk and the
     * current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio458337 activity;

        /**
         * Brings every cache entry in the playlist in line with the file on disk, stopping early
         * when cancelled. A pinned entry loses its flag when caching is off or the file is
         * gone. A DOWNLOADED entry gets the flag when its file exists and is reset to NONE
         * otherwise. A QUEUED local, non-live entry is downloaded when auto-download is on.
         * PLAYING or STREAMING entries that are not the current item become STOPPED. Returns
         * whether anything was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields directly, so it works with
            // whatever playlist and services the activity holds when the loop reaches them.
            Playlist playlist = activity.playlist;
            boolean stateChanged = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingQueue = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist each item is compared with an empty
                    // item, so no row counts as current.
                    AudioItem currentItem = playingQueue ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable item that is not a
                                // live stream starts downloading; a PLAYING or STREAMING state on
                                // a row that is not the service's current track becomes STOPPED.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((!playingQueue) || (!current))) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; this runs even for items without
                            // a cache entry.
                            if ((playingQueue) && (current)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the pinned and DOWNLOADED rules run;
                    // playback states are left alone.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return stateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // Rows are redrawn only when the task was not cancelled and reported a change.
            Boolean changed = (Boolean) resultObject;
            if ((!isCancelled()) && (changed && (activity.recyclerView != null))) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns playback broadcasts into UI updates, but only while the service plays this activity's
     * playlist; other broadcasts are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingQueue()) {
                return;
            }
            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and clears the title unless it is already
                    // no_track or unset.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position counts as 0.
                        int position = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else {
                    if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track; non-empty text is blanked while the service
                        // is stopped and a track title is shown, so a stopped screen keeps an
                        // empty title.
                        if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                    (statusText != null) && (!statusText.equals(Audio458337.this.getString(R.string.no_track)))) {
                                nowPlaying = "";
                            }
                        }
                        else {
                            nowPlaying = getString(R.string.no_track);
                        }
                        setTrackTitle(nowPlaying);
                    }
                    else {
                        if (!"com.ObviLio.broadcast.TRACK_CHANGED".equals(action)
                                && "com.ObviLio.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ObviLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcasts.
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

    /**
     * Receives the playlist manager's results and installs newly loaded or expanded playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService;
            String actionName = intent.getAction();
            if ("com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before the field is replaced: the new list goes to the service when the
                // service exists and has no playlist or one matching the old activity playlist, so
                // a service playing another screen's list keeps it.
                assignToService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from the preferences and override those stored with the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist updatedPlaylist = Audio458337_PlaylistManager.getLoadedPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistFile();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingQueue()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else {
                // No usable file: the playlist is built from the resources instead.
                if ("com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                    expandPlaylist();
                }
                else {
                    if ("com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                        // Expansion follows the loaded path but skips the save and the UI refresh,
                        // and ends the refresh progress.
                        assignToService = !((audioService == null) ||
                                ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                        Playlist updatedPlaylist = Audio458337_PlaylistManager.getLoadedPlaylist();
                        if (updatedPlaylist != null) {
                            playlist = updatedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateModeIndicators();
                            if (assignToService) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }
                        hideRefreshAction();
                    }
                    else {
                        if (!"com.ObviLio.Audio458337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
                                && "com.ObviLio.Audio458337.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                            // Only ERROR_EXPANDING ends the refresh progress; valueOf throws for
                            // an unknown status name.
                            String statusName = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
                }
            }
        }
    }
}
