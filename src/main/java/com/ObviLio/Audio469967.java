/*
 * Shows one audio playlist as a list and drives playback through a bound AudioService, with play,
 * pause, seek, previous and next controls, shuffle and repeat toggles, a context menu per row and
 * a track info dialog. onStart binds the audio service and an audio cache service and registers
 * four local broadcast receivers; onStop unbinds and unregisters them again. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio469967_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver applies.
 * The controls follow the service only while isPlayingCurrentPlaylist holds, and otherwise show an
 * idle state. Shuffle and repeat modes persist in a shared preferences file, while list position
 * persists in the activity's own preferences. Setting a track as ringtone, notification or alarm
 * sound passes through write-settings and storage permission steps, and pendingRequestCode and
 * pendingTrackIndex carry the request across them.
 */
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
 * The activity is its own click listener for every control button, and PlaylistAdapter calls back
 * into it for row clicks and for building each row's context menu.
 */
public class Audio469967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether up navigation can reach a parent screen.
     */
    private static AndromoActivity.NavigationHelper parentActivityChecker = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * service connects, so callers check it or go through isPlayingCurrentPlaylist, which requires
     * it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set to the result of bindService in onStart and to true again on connection; cleared on
     * disconnect and on the unbind in onStop, so onStart binds once per start.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and executed each time the cache service connects, and cancelled in onStop so it
     * stops walking the playlist after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and applied again once the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These fields hold what the track info dialog shows. setTrackInfo or the track info callback
     * fill them, onPrepareDialog reads them, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved in the bundle, so
     * a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch reported status -1 or -3. isNewHtml
     * compares against it. It is volatile, so a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource playlist needs the playlist manager; onRestart and onStop act only when
     * it is true.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both a playlist and the service exist; refreshAdapter or
     * onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be visible; both ways of closing the dialog
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate replaces it with AppInfo.getAccentColor; the share actions pass it
     * to AppInfo.getAppName.
     */
    int themeId = -1;
    /**
     * Together with pendingTrackIndex, holds a set-as-sound request while permission dialogs or
     * the settings screen are open; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated messages replace the text of one toast
     * rather than queuing several.
     */
    private Toast toast = null;
    /**
     * normalColor tints the main controls and texts, accentColor tints the shuffle and repeat
     * indicators; applyThemeColors replaces both initial values.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioBoundFlag is true only between connection and disconnect, while bindRequested is true
     * from the bindService call until onStop. onStop unbinds when either is set, because a bind
     * that is requested but not yet connected still needs unbindService.
     */
    private boolean audioBoundFlag = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The blinker flips this after each run, so the current time view alternates between hidden
     * and shown.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread, where the dialog calls are made.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * refreshAdapter and onServiceConnected first sees both a playlist and the service plays it
     * and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Receives the bound AudioService and reconciles its playlist with the one shown here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's serviceRef; the null checks below allow
            // for a missing instance.
            Audio469967.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio469967.this.audioBoundFlag = true;
            // The controls are redrawn as soon as the service is known, before the playlists are
            // reconciled.
            Audio469967.this.updatePlaybackUi();
            // When this playlist is loaded but paused, the current time starts blinking again, as
            // it does after a Paused broadcast.
            if (Audio469967.this.audioService != null && Audio469967.this.isPlayingCurrentPlaylist() && Audio469967.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio469967.this.startBlinking();
            }
            if (Audio469967.this.playlist != null && Audio469967.this.audioService != null) {
                Playlist servicePlaylist = Audio469967.this.audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's object so both share one current index and order. If the
                // service's playlist is missing or empty, it gets this one. A different non-empty
                // playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio469967.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio469967.this.playlist = servicePlaylist;
                        // A fresh retry count, and no kept position, go with each playlist handed
                        // over or adopted here.
                        Audio469967.this.audioService.retryCount = 0;
                        Audio469967.this.audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio469967.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio469967.this.audioService.setPlaylist(Audio469967.this.playlist);
                    Audio469967.this.audioService.retryCount = 0;
                    Audio469967.this.audioService.setKeepPosition(false);
                }
                // An explicit track from the intent wins over autoPlayPending, which starts track
                // 0. Both flags are cleared after use so a later reconnect does not restart
                // playback.
                if (Audio469967.this.pendingAutoPlayTrack >= 0) {
                    Audio469967.this.playTrack(Audio469967.this.pendingAutoPlayTrack);
                    Audio469967.this.pendingAutoPlayTrack = -1;
                    Audio469967.this.autoPlayPending = false;
                } else if (Audio469967.this.autoPlayPending) {
                    Audio469967.this.playTrack(0);
                    Audio469967.this.autoPlayPending = false;
                }
            }
            // The shuffle and repeat icons can use the service's modes only once it is connected,
            // so they are redrawn at the end.
            Audio469967.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio469967.this.audioBoundFlag = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service gets its current file, and the activity's own cache file is passed
            // to mergeAndDelete, before CacheSyncTask starts. The task therefore reads the cache
            // service only after both calls have returned.
            Audio469967.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio469967.this.cacheBound = true;
            Audio469967.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio469967.this.audioCacheService.mergeAndDelete("Audio469967_cache.dat");
            Audio469967.this.cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field, so it must be set before execute,
            // since doInBackground reads it at once.
            Audio469967.this.cacheSyncTask.activity = Audio469967.this;
            Audio469967.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio469967.this.cacheBound = false;
            Audio469967.this.cacheMonitor = null;
        }
    };
    // Toggles the current time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The toggle needs the view. Since the flag starts false, the first run hides the
            // time, the second shows it, and so on until stopBlinking forces it visible.
            if (Audio469967.this.currentTimeView != null) {
                if (Audio469967.this.timeBlinkVisible) {
                    Audio469967.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio469967.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio469967.this.timeBlinkVisible = !Audio469967.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once a second while playback runs, reposting itself for
     * as long as that lasts.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio469967.this.audioService != null && Audio469967.this.seekBar != null) {
                int currentPosition = Audio469967.this.audioService.getCurrentPosition();
                // The service reports -1 when it has no position, and the label then shows "0:00"
                // instead of a formatted time.
                if (currentPosition != -1) {
                    Audio469967.this.seekBar.setProgress(currentPosition);
                    Audio469967.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    Audio469967.this.seekBar.setProgress(currentPosition);
                    Audio469967.this.setCurrentTimeText("0:00");
                }
                // Reposts only while playing, so the loop ends by itself once playback pauses or
                // stops; updatePlaybackUi starts it again.
                if (Audio469967.this.audioService.isPlaying()) {
                    Audio469967.this.seekBar.postDelayed(Audio469967.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text from an item. For example, title "Run", album "Gym" and year "2001" give
     * "Run (Gym, 2001)", and streams add a space and the uri. With no title the uri alone is used;
     * a null item, or one with neither, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present fields go in the brackets, joined by ", ". For example, title "Run"
                // with artist "Ann" and year "1999" but no album gives "Run (Ann, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after one space; otherwise the text is the title
                // alone.
                str = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                str = audioItem.uri;
            }
        }
        // Non-empty text is wrapped in the listening_to string. An empty result lets callers
        // substitute the app name instead.
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm sound, and the same number is
     * the storage permission request code, so onRequestPermissionsResult can map the answer back.
     * The request is stored first because every later step reads it from the fields.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, a rationale dialog is shown when the platform asks for one,
        // and otherwise permission is requested directly. Either way nothing is set as a sound
        // yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Declining or dismissing the rationale clears the pending request, so no
                        // later result acts on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio469967.this.pendingRequestCode = -1;
                                Audio469967.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent here is the stored pendingRequestCode,
                                // which is the requestCode given to this method.
                                ActivityCompat.requestPermissions(Audio469967.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio469967.this.pendingRequestCode);
                                return;
                            default:
                                Audio469967.this.pendingRequestCode = -1;
                                Audio469967.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio469967.this.pendingRequestCode = -1;
                        Audio469967.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set until onRequestPermissionsResult uses and clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already granted, so the sound is set at once and the pending request is
        // cleared after it.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the playlist from its JSON file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis goes to the manager
     * unchanged; callers here pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ObviLio.Audio469967.PlaylistManager.action.LOAD", (Uri) null, this, Audio469967_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio469967_playlist.json");
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a stream. With metadata, a non-empty stream title is added
     * after two line separators, so "Radio" and "Song" give "Radio", a blank line, then "Song".
     * The listener text holds five lines: status, current and unique listeners, peak, max and
     * bitrate.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String shoutcast;
        // The test compares references with what StreamMetadata.empty() returns, and a null is
        // treated the same way.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = streamMetadata.getStreamTitle().length() > 0 ? audioItem.title + property + property + streamMetadata.getStreamTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year, so those fields are blanked and their sections
        // are hidden in the dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called with the result of a stream metadata fetch. The fetch bookkeeping is cleared at once,
     * and the dialog work is posted to the UI thread handler, where progress dialog 3 is removed
     * before info dialog 2 is shown.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog makes the next showDialog(3) create a fresh progress dialog,
                    // and showDialog(2) triggers onPrepareDialog to fill the info view.
                    Audio469967.this.removeDialog(3);
                    Audio469967.this.setTrackInfo(audioItem, streamMetadata);
                    Audio469967.this.trackInfoScrollY = 0;
                    Audio469967.this.showingTrackInfo = true;
                    Audio469967.this.showDialog(2);
                    Audio469967.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor, and SHUFFLE keeps the current drawable and
     * tints it normalColor. Any other value gets the accent look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and reshuffles it when SHUFFLE is chosen, with a
     * redraw so the rows show the new order. It then updates the service's copy, redraws the icon,
     * persists the choice and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when it is absent here or hasSameOrder
            // reports it differs, so a playlist just shuffled above is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under "PLAYLIST_MODE" and read back with valueOf in
                // readSavedShuffleMode; commit writes synchronously before continuing.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so only the toolbar toggle in onClick shows a toast.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both finally tinted normalColor by the shared setColorFilter
     * after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so playback follows it at once, then the local playlist, the
     * icon and the "REPEAT_MODE" preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The buttons are looked up on first use and kept, so calls before the controls exist do
        // nothing.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache holds an existing file for the given cache path.
    private boolean cacheFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty, so a missing
        // service counts as a missing file.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri other than the last failed stream. After a fetch of "u" fails with
     * status -1, isNewHtml("u") is false and the dialog shows without fetching again.
     */
    private boolean isNewHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * From Android 6.0 onward, changing system sounds needs the user to allow write settings in a
     * system screen. The positive button opens that screen for this package with request code 50,
     * and onActivityResult resumes from the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio469967.this.pendingRequestCode = -1;
                        Audio469967.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ObviLio"));
                        Audio469967.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio469967.this.pendingRequestCode = -1;
                        Audio469967.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio469967.this.pendingRequestCode = -1;
                Audio469967.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. If the
     * service holds a different playlist, nothing changes. If it holds the same one, its current
     * index carries over and its playback state is copied. A service with no playlist simply
     * receives the new one.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's playlist already equals the activity's, the index step is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item. Otherwise that item is searched in the new playlist, first by
                    // equality and then by uri. For example, a track that moved from row 3 to row
                    // 5 yields 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means the text color of the toolbar theme is used, while any other value is taken
     * as is. accentColor is derived from the theme's secondary color relative to normalColor, and
     * it stays equal to normalColor when the theme attribute resolves to 0.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.normalColor = color;
        }
        this.accentColor = this.normalColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), this.normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.normalColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and a phone radio when a ringtone is wanted. If all pass, SetRingtoneService gets
     * the item, the playlist folder and the sound type; each failed check shows its own long
     * toast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            } else if (hasCellularRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
                return;
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Selects the row in the local playlist. Then, if the adapter has an item at that index and
     * the service exists, it hands the playlist to the service and starts the play action for that
     * index. With no service, only the selection changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setKeepPosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.ObviLio.extra.TRACK_INDEX", index);
            // startService makes the service run as a started service, so playback does not depend
            // on this activity staying bound.
            startService(intent);
            // Dropping the cached title view makes the next title update look the view up again.
            this.trackTitleView = null;
            // When not yet bound, it binds with the same intent, and onServiceConnected redraws
            // the controls. Otherwise they are redrawn here.
            if (!this.audioBoundFlag) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * Lower-casing "Audio" gives the event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    private void setTrackTitleText(String str) {
        // The text is kept in statusText even when the view is missing, so it survives in the
        // bundle and updatePlaybackUi can compare against it.
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Parks an empty playlist built with the same key, modes and owner as onCreate's, then asks
     * the manager to expand it from the resource arrays and save it afterwards. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until one of them stops
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ObviLio.Audio469967.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio469967_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio469967/playlist_18";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio469967_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469967_track_files);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469967_track_titles);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469967_track_descriptions);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469967_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio469967_playlist.json");
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, and later only swaps its playlist, then scrolls back to
     * the saved row. Pending autoplay is handled only when a playlist and the service are both
     * present, so otherwise the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio469967));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Playback starts only when the service is stopped, or paused on another playlist, so
            // playback of this playlist is not restarted. For example, AutoPlayTrack 2 with a
            // stopped service plays track 2.
            if (this.pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * This named file holds the play modes, while list position and track use getPreferences, a
     * file named after the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Since the preference read defaults to OFF, the fallbacks to the
     * playlist, the service and OFF matter only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as for repeat: stored mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key reads as OFF, so a fresh install starts with repeat off.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved under "listIndex", defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns the seek bar and current time to zero, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service exists, a playlist is loaded, and the service holds the same
     * playlist. Seeking, previous and next, pause and stop from the menu, and the broadcast
     * receiver all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager is counted as having a radio; only a reported phone type of NONE
     * means no radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage is readable
     * and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it only records the
     * wish in progressWanted, for onCreateOptionsMenu to apply.
     */
    private void startRefreshAnimation() {
        boolean wanted;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            wanted = false;
        } else {
            wanted = true;
        }
        this.progressWanted = wanted;
    }

    /**
     * Also clears progressWanted, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWanted = false;
    }

    /**
     * Draws the controls in one of two states. When the service is missing or plays another
     * playlist, they show an idle zero state with "no track". Otherwise they show the current
     * track's title, position and duration, start the once-a-second progress updates while
     * playing, and enable seeking.
     */
    private void updatePlaybackUi() {
        // Looked up every time, because onStop clears the seek bar reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // The idle state also redraws the rows so none stays marked as playing.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when nothing real is shown yet, so text set by a
                // NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                // A position or duration of -1 from the service is shown as "0:00".
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // User drags always update the time label, but they seek the service only while it
            // plays this playlist; programmatic progress changes are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio469967.this.audioService != null) {
                        if (Audio469967.this.isPlayingCurrentPlaylist()) {
                            Audio469967.this.audioService.seekTo(progress);
                        }
                        Audio469967.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Parks the current playlist with the manager and asks it to save to the JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ObviLio.Audio469967.PlaylistManager.action.SAVE", (Uri) null, this, Audio469967_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio469967_playlist.json");
        Audio469967_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Needs the current time view. After stopping the blinker it forces the view visible, since a
     * blink may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative row indices are ignored; any other index starts that track through playTrack.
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

    /**
     * Each menu item carries the row index as its item id. Group ids: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 15 play, 16 pause, 17 stop, 18 reset, and for a downloadable
     * track 11 download then play, 12 download, 13 cancel download, 19 delete download.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row has an item, since the info
                // dialog needs one.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setTrackAsSound applies.
            if (this.ringtoneEnabled && hasCellularRadio()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only on the row the service is playing from this playlist.
            if (isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(index)) {
                contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            contextMenu.add(18, index, 0, R.string.audio_context_menu_reset);
            // Download actions appear only for downloadable tracks that are not live streams, the
            // same test the handlers repeat.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469967_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the shared helper finds a parent for the "material"
        // style.
        return parentActivityChecker.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the settings screen opened by requestWriteSettingsPermission. If writing is
        // now allowed and a request is pending, the flow resumes with the storage permission step.
        // Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and plays its current index, or 0
            // without a playlist, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.ObviLio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist. Otherwise they
                // only move the selection in the local playlist and redraw the rows, and with no
                // playlist they show an error toast.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode, not
                // only the stored one.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatModeOrDefault()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id carries the playlist row, and -1 means no row. The group id picks the action and
     * must match the groups added in onCreateRowContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only stores the row's item and shows progress dialog 3. onPrepareDialog for
        // that dialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Set only by the actions that start playback or a download to play, and checked after the
        // switch.
        boolean logEvent = false;
        switch (groupId) {
            case 1:
                // With write-settings already allowed, the flow moves to the storage permission
                // check; otherwise the system settings screen is asked for first. A disabled
                // option does nothing but still counts as handled.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            // An item with neither title nor uri shares a message naming the app
                            // instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Request code for the play PendingIntent, drawn before the load intent's
                        // code so the two differ.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // The play intent targets AudioService directly with the row index, player
                        // type 0, the playlist id, the manager's action prefix and, when present,
                        // the title. It also carries a PendingIntent for the manager's load
                        // intent.
                        Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX", Audio469967_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio469967_PlaylistManager.buildLoadIntent(this, "Audio469967_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // The platform matches PendingIntents with equal intents and equal request
                        // codes, so sharing a code could let one replace the other's extras.
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service gets the pending play intent directly. Without
                            // it, a DOWNLOAD intent with AUTOPLAY true carries the same pending
                            // intent to the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // As with download and play, a bound cache service is called directly and
                        // an unbound one is reached through a DOWNLOAD intent, here with AUTOPLAY
                        // false.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; no intent is sent when it is not
                // bound.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Group 14 shares the play branch with 15.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            case 16:
                // The playlist and row are checked again because playback can change between
                // building the menu and choosing the item. The action is sent only for the row the
                // service is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setKeepPosition(false);
                    startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setKeepPosition(false);
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            // On the row being played, reset seeks to 0 and, when the cache service is bound,
            // clears its stored progress. On other rows only the stored progress is cleared, which
            // needs the cache service. The rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setKeepPosition(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deleting follows the same pattern: a direct call when bound, otherwise a
                        // DELETE intent.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ObviLio.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ObviLio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            // Group ids not listed here are handed to the superclass, which reports its own
            // handled result.
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469967_activity_title);
        // The control bar is inflated from its stub. NO_ID leaves the inflated root with the id
        // from its own layout instead of replacing it. If inflation yields nothing, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, so the RecyclerView can skip relayout of
        // itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getAccentColor(this);
        }
        boolean trackInfoPending;
        // A track info dialog that was showing, or a fetch that was running, marks track info as
        // pending; that choice sets the load age below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressWanted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no track to play.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Unless the manager is already loading or expanding, an expandable resource playlist is
        // loaded through the manager and any other is built directly from the resource arrays.
        if (!Audio469967_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469967_track_types, R.array.Audio469967_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A max age of 0 is used when track info is showing or pending, and 86400000 ms,
                // 24 hours, otherwise.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio469967/playlist_18";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio469967_track_files, R.array.Audio469967_track_titles, R.array.Audio469967_track_descriptions, R.array.Audio469967_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start works out the expandable flags from the
            // resources, and a recreated activity keeps those from the bundle. The refresh
            // animation resumes if an expansion is running.
            if (bundle == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469967_track_types, R.array.Audio469967_track_files);
            }
            if (Audio469967_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady applies them again with
        // the toolbar's title color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the progress shown while info is fetched.
     * Closing dialog 2 either way clears showingTrackInfo, so onSaveInstanceState does not record
     * it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio469967.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio469967.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next showDialog(3) builds a new one and runs prepare
                        // again.
                        if (Audio469967.this.trackInfoTask != null) {
                            Audio469967.this.trackInfoTask.cancel(true);
                            Audio469967.this.trackInfoTask = null;
                            Audio469967.this.pendingTrackInfoItem = null;
                            Audio469967.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon, or removed when sharing is off.
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while needsRefresh is true. A wish recorded in
        // progressWanted before the menu existed is applied now that the item is known.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWanted) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String str = "";
                // While the service has a track, the share text is its now-playing text, unless
                // that text is empty or "no track", followed by a shareable uri. Otherwise the
                // local playlist's current item is used. With neither, the app name is shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = str.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId)) : str;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but report not handled, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and current track each time the screen loses focus.
        saveListPosition();
        this.retainedInstance = false;
    }

    /**
     * Dialog 2 fills each section of the info view. A section with empty text is hidden along with
     * its heading and divider. Dialog 3 starts the fetch for pendingTrackInfoItem, or removes
     * itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text rather than a blank
                    // heading.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // description has been laid out.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio469967.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata, unless the uri is the last stream that
                // failed, in which case the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask streamMetadataTask = new MetadataFetchTask(new MetadataFetchTask.AudioTaskCallback() {
                            @Override
                            public void onMetadata(StreamMetadata streamMetadata) {
                                Audio469967.this.showTrackInfoDialog(audioItem, streamMetadata);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // Only statuses -3 and -1 record the uri as failed; other error
                                // statuses leave lastBadHtml unchanged.
                                if (status == -3 || status == -1) {
                                    Audio469967.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                // Called with the tag info of a file track. The fetch bookkeeping is cleared, and
                // the dialog switch is posted to the UI thread. A null info leaves artist, album
                // and year empty, and file tracks never show the listener section.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio469967.this.trackInfoTask = null;
                        Audio469967.this.pendingTrackInfoItem = null;
                        if (Audio469967.this.handler != null) {
                            Audio469967.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio469967.this.removeDialog(3);
                                    Audio469967.this.trackInfoTitle = audioItem.title;
                                    Audio469967.this.trackInfoArtist = info != null ? info.artist : "";
                                    Audio469967.this.trackInfoAlbum = info != null ? info.album : "";
                                    Audio469967.this.trackInfoYear = info != null ? info.year : "";
                                    Audio469967.this.trackInfoShoutcast = "";
                                    Audio469967.this.trackInfoDescription = audioItem.description;
                                    Audio469967.this.trackInfoScrollY = 0;
                                    Audio469967.this.showingTrackInfo = true;
                                    Audio469967.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor. Any other uri is fetched
                // by HtmlFetchTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined to the uri when the folder
                        // is set. For example, folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio469967.this.removeDialog(3);
                                    Audio469967.this.setTrackInfo(audioItem, null);
                                    Audio469967.this.trackInfoScrollY = 0;
                                    Audio469967.this.showingTrackInfo = true;
                                    Audio469967.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlFetchTask remoteTrackInfoTask = new HtmlFetchTask(listener);
                this.trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed, with a toast. The removal is
            // posted instead of done during prepare, so it runs after the dialog has been shown.
            if (this.handler != null) {
                this.handler.post(new Audio469967$19(this));
            }
        }
    }

    /**
     * Checks the submenu item matching the effective shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatModeOrDefault()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setTrackAsSoundWithPermission. The sound is set only when the first
     * result is granted, and the pending request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's saved status decides the next step. EXPANDED expands
     * again, SAVED reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio469967_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
     * dialog is showing, and onCreate defaults it to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWanted);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action, guarded by both flags so a pending bind is
     * not repeated. It binds the cache service, registers each receiver once, and redraws the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioBoundFlag && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ObviLio.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so starts and stops stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Create the cache status receiver; the rows show each track's cache state
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ObviLio.Audio469967.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds both services and unregisters all receivers. Cached view references
     * are dropped so later updates look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio469967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBoundFlag || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioBoundFlag = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the control bar background unchanged, while the title color always
        // goes to applyThemeColors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the manager's answers. LOADED and EXPANDED take the playlist the manager parked,
     * reapply the effective repeat and shuffle modes, sync it with the service and redraw.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist shown before this broadcast. The service is updated
                // only when it exists and holds no playlist or the same one, so playback of
                // another playlist is not replaced.
                if (Audio469967.this.audioService == null || Audio469967.this.audioService.getPlaylist() != null && !Audio469967.this.audioService.getPlaylist().isSamePlaylist(Audio469967.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio469967.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio469967.this.getShuffleModeOrDefault();
                // getCurrentPlaylist hands over the playlist the manager parked. A null result
                // means nothing is applied and the UI is not refreshed.
                Playlist loadedPlaylist = Audio469967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio469967.this.playlist = loadedPlaylist;
                    // The saved modes are read before the swap and applied to the new playlist, so
                    // modes stored in the file do not override the user's choice.
                    Audio469967.this.playlist.repeatMode = repeatMode;
                    Audio469967.this.playlist.shuffleMode = shuffleMode;
                    Audio469967.this.syncPlaylistState(Audio469967.this.playlist);
                    Audio469967.this.refreshAdapter();
                    Audio469967.this.updateModeIndicators();
                    // A loaded playlist is saved straight back, and the controls and blink state
                    // are refreshed; an expanded one was already saved by the manager.
                    Audio469967.this.savePlaylist();
                    if (updateService) {
                        Audio469967.this.audioService.setPlaylist(Audio469967.this.playlist);
                        Audio469967.this.audioService.retryCount = 0;
                    }
                    Audio469967.this.updatePlaybackUi();
                    if (Audio469967.this.audioService != null && Audio469967.this.isPlayingCurrentPlaylist() && Audio469967.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio469967.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio469967.this.expandPlaylist();
                return;
            }
            if ("com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio469967.this.audioService == null || Audio469967.this.audioService.getPlaylist() != null && !Audio469967.this.audioService.getPlaylist().isSamePlaylist(Audio469967.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio469967.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio469967.this.getShuffleModeOrDefault();
                Playlist expandedPlaylist = Audio469967_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio469967.this.playlist = expandedPlaylist;
                    Audio469967.this.playlist.repeatMode = repeatMode;
                    Audio469967.this.playlist.shuffleMode = shuffleMode;
                    Audio469967.this.syncPlaylistState(Audio469967.this.playlist);
                    Audio469967.this.refreshAdapter();
                    Audio469967.this.updateModeIndicators();
                    if (updateService) {
                        Audio469967.this.audioService.setPlaylist(Audio469967.this.playlist);
                        Audio469967.this.audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops even when the manager parked no playlist.
                Audio469967.this.stopRefreshAnimation();
                return;
            }
            if (!"com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ObviLio.Audio469967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio469967.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered only for the cache service's status change broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = Audio469967.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Follows the service's broadcasts, ignoring each of them while the service plays another
     * playlist. State changes set the buttons, the title and the blink and then redraw the rows.
     * Position changes move the seek bar, text changes set the title, and errors show their
     * message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio469967.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the title and the pause button and zeroes the progress,
                    // before the duration is known.
                    case Preparing:
                        if (Audio469967.this.audioService != null) {
                            Audio469967.this.setTrackTitleText(Audio469967.this.audioService.getNowPlayingText());
                        }
                        Audio469967.this.updatePlayPauseButtons(true);
                        Audio469967.this.stopBlinking();
                        if (Audio469967.this.seekBar != null) {
                            Audio469967.this.seekBar.setProgress(0);
                        }
                        Audio469967.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio469967.this.resetSeekBar();
                        Audio469967.this.updatePlayPauseButtons(false);
                        Audio469967.this.stopBlinking();
                        // Stopping clears a real title but leaves the "no track" text in place.
                        if (Audio469967.this.statusText != null && !Audio469967.this.statusText.equals(Audio469967.this.getString(R.string.no_track))) {
                            Audio469967.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio469967.this.updatePlaybackUi();
                        Audio469967.this.updatePlayPauseButtons(true);
                        Audio469967.this.stopBlinking();
                        break;
                    case Paused:
                        Audio469967.this.updatePlayPauseButtons(false);
                        Audio469967.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio469967.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio469967.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    Audio469967.this.seekBar.setProgress(intExtra);
                    Audio469967.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio469967.this.getString(R.string.no_track);
                } else if (Audio469967.this.audioService != null && Audio469967.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio469967.this.statusText != null && !Audio469967.this.statusText.equals(Audio469967.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio469967.this.setTrackTitleText(nowPlayingText);
                return;
            }
            if (!"com.ObviLio.broadcast.TRACK_CHANGED".equals(action) && "com.ObviLio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio469967.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the service is
     * playing, for every row of the playlist, off the UI thread. It returns whether any record
     * changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio469967 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned record gets setItemFlag false when caching is disabled
                                // or its file is missing. An unpinned DOWNLOADED record gets
                                // setItemFlag true when caching is enabled and the file exists,
                                // and state NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(isCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, a QUEUED record starts downloading
                                // when the track is downloadable and not a live stream.
                                if (isDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while
                            // playing, depending on isStreaming, or PAUSED while paused.
                            if (isSamePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, so no playing, paused or
                    // stopped states are written.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (isCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when the task was not cancelled and a
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
