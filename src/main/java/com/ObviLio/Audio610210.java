/*
 * Runs an Android screen that plays a fixed audio playlist built from resource arrays. It has
 * play, pause, previous and next buttons, a seek bar, shuffle and repeat indicators, and a context
 * menu on each row. onStart binds AudioService for playback and AudioCacheService for download
 * state, and registers local broadcast receivers for the playback, cache, ringtone and
 * playlist-manager services; onStop undoes all of this, so audioService and audioCacheService may
 * be null at any time. The playlist is built directly from resources in onCreate, or arrives from
 * the playlist manager service through load and expand broadcasts. Those broadcasts replace the
 * playlist field, push it to AudioService and redraw the RecyclerView. Shuffle and repeat modes
 * are stored in shared preferences, and those stored values take priority over the playlist's own
 * modes.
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
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every input path ends up acting on the single playlist field
 * below.
 */
public class Audio610210 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it,
     * to decide whether up-navigation is offered.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    /**
     * Managed-dialog ids passed to showDialog and removeDialog, and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry the
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

    /**
     * The receivers are created and registered in onStart, then unregistered and set back to null
     * in onStop. A null field means that receiver is not registered, which is what keeps onStart
     * from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position, so it stays null until the track info dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. It is saved and restored across
     * recreation and applied again when the dialog is prepared; onTrackInfoReady resets it to 0
     * for new results.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows. It is saved as a
     * Parcelable, so a fetch that was in progress survives recreation, and onCreate treats a
     * non-null value as meaning info is still being fetched.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared in onTrackInfoReady.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's address by isNewBadHtml to choose between fetching metadata
     * and showing empty metadata. It is volatile because it is read across threads, and it is kept
     * in saved state.
     */
    volatile String lastBadHtml;
    /**
     * Started when the cache service connects and cancelled in onStop, so at most the latest task
     * is tracked.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Mirrors the last text given to setTitleText even when the title view is missing. Other code
     * compares it to the no_track placeholder to decide whether to overwrite or clear the title.
     */
    private String statusText;

    /**
     * True when the track arrays need expanding by the playlist manager rather than being read
     * directly. It decides whether onCreate loads, onRestart reloads and onStop saves through that
     * service.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0; it is consumed
     * once and reset to false.
     */
    private boolean refreshOnResume;
    private boolean pausedByRetain;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu acts on it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it tracks playlistExpandable and survives recreation
     * through saved state.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * Pending sound request: the type is 1 for ringtone, 2 for notification and 3 for alarm, and
     * the track is a playlist index. Both are -1 when nothing is pending, and they let a request
     * resume after a permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onCreate uses it to pick the playlist's maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share text passes it when
     * naming the app.
     */
    int accentColor = -1;

    /**
     * Refreshed from podcast preferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default semi-opaque white colors, used until applyThemeColors derives real ones from the
     * toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only by the connection callbacks. bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even if the
     * connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when the row context menu is built and when its items are
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blinker applies to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run on that thread and can touch views.
     */
    private final Handler handler = new Handler();
    private int displayRotationValue = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1. The first of the service
     * connection or refreshPlaylistView that has both playlist and service plays it and resets it
     * to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Handles binding to AudioService. On connect it stores the service, makes sure the service
     * and this screen share a playlist, plays a requested track, and syncs the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the service object from it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called only after audioService is set, so the seek bar, times and title reflect the
            // service's real state right away.
            refreshPlaybackUi();

            // A paused service on this playlist makes the current time blink, the same as a Paused
            // state broadcast would.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // This will start blinking the CurrentTime indicator
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no tracks it takes this screen's playlist. If it holds the same
            // playlist, this screen adopts the service's instance so both share one current index
            // and state. A different, non-empty service playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Rebinding the adapter to the service's instance keeps row highlighting in
                    // step with what the service actually plays.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay index wins over refreshOnResume, and both are consumed here
                // so a later refreshPlaylistView does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            // Run after binding because getShuffleMode and getRepeatMode can fall back to the
            // service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private boolean cacheBound;

    /**
     * Handles binding to AudioCacheService: it selects the cache file, merges this screen's cache
     * file into it, and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the service object from it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set and merged before the sync task starts, so that task's
            // hasItem and getCacheItem calls run against the chosen file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio610210_cache.dat");
            // A new task is started on each connect; the activity reference is passed through a
            // field rather than a constructor.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio610210.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            mediaAdapter = null;
        }
    };

    private AudioCacheApi mediaAdapter;
    private AudioCacheService audioCacheService;

    /**
     * Each tick flips the current-time view between visible and invisible. blinkVisible starts
     * false, so the first tick hides the view, the next shows it, and so on. resetBlinking stops
     * it and forces the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Nothing happens while the view has not been looked up yet; setCurrentTimeText
                // and refreshPlaybackUi do that lookup.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time, then reposts itself every 1000 ms while the service
     * reports playing. The loop ends once playback stops, or once onStop clears seekBar or
     * audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the time text reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Creates a line of text describing the given item
    private String describeItem(AudioItem item) {
        // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
        // A remote item then gets " " plus its file. An item with no title falls back to its file,
        // and a null item gives the empty string. Non-empty text goes inside R.string.listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String parenthetical = "";

                // Include the artist, album, and year if we have them
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parts follow the order artist, album, year, joined by ", " and skipping missing
                // ones. For example, title "Song" with only album "B" gives "Song (B)", and with
                // album "B" and year "2001" gives "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    parenthetical = title + " (";
                    if (haveArtist) {
                        parenthetical += artist;
                        if (haveAlbum) {
                            parenthetical += ", " + album;
                        }
                        if (haveYear) {
                            parenthetical += ", " + year;
                        }
                    } else if (haveAlbum) {
                        parenthetical += album;
                        if (haveYear) {
                            parenthetical += ", " + year;
                        }
                    } else if (haveYear) {
                        parenthetical += year;
                    }
                    parenthetical += ")";
                } else {
                    parenthetical = title;
                }

                // For a remote item, append its address
                if (item.hasShareableUri()) {
                    String callsign = item.uri;
                    if (parenthetical.length() > 0) {
                        parenthetical += " ";
                    }
                    parenthetical += callsign;
                }
                text = parenthetical;
            } else {
                // An item with no title is described by its address alone, without the
                // shareable-address suffix.
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. A null or empty
     * message means no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Save the new shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local playlist is reshuffled on every switch to SHUFFLE, and the adapter is
                // redrawn because the row order changed.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // The service may hold the same or a different playlist; it gets the mode either way.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from this
                // screen's, so a shared, already shuffled playlist is not shuffled a second time.
                // With no local playlist it is always shuffled.
                boolean emptyOrDifferent = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (emptyOrDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the on-screen indicator
        updateShuffleIndicator(mode);

        // Save the new shuffle mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode reads it back with valueOf, so
                // renaming an enum constant would make old stored values throw. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint. OFF and any other value use the plain icon in the secondary
     * color, ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS uses the plain icon in the
     * primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * it under REPEAT_MODE and optionally shows a toast. Unlike shuffle, the service is told
     * through setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Save the new mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the on-screen indicator
        updateRepeatIndicator(mode);

        // Save the new repeat mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both the yes and no buttons share one listener, which tells them apart by the which
     * argument. The cancel listener covers back presses and taps outside the dialog, where no
     * button is reported.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
     * service is on this screen's playlist; otherwise play shows, even if the service is playing
     * another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button instead of the play button while our own playlist is playing
        boolean enableBoth = isPlaying && isPlayingCurrentPlaylist();

        // The buttons are looked up lazily and cached, so this works before or after onCreate
        // caches them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enableBoth) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enableBoth) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml, and false for null. For example,
     * with lastBadHtml null, "x" gives true; once lastBadHtml equals "x", it gives false and no
     * stream fetch is started.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then asks the user whether to open the system write-settings
     * screen. The answer comes back through onActivityResult with code 50; declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackNumber) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is opened for this package by a package:
                                // URI, so the user grants the permission to this app alone.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.ObviLio"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The no button and any unexpected which value drop the pending
                                // request, so a later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. When the service has no
        // playlist, the new one is handed over with no index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.syncState();
                // Callers pass the playlist field itself, so this asks whether the service already
                // holds that exact playlist. If it does, index matching is skipped.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    // A different playlist in the service is left untouched, and the method
                    // returns without handing anything over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item being played.
                    // Otherwise the item is searched in the new playlist, first as an item and
                    // then by address. Example: the service plays the item at index 3 of an old
                    // copy, and the reloaded copy has it at 5, so the result is 5.
                    int playIndex = serviceList.getCurrentIndex();
                    if ((playIndex == -1) || !AudioItem.areSame(serviceList.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The playback state is copied so the rows of the new playlist show the same
                // playing, paused or stopped state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Runs whether or not the service already had a playlist, and resets the service's
            // retry counter for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created on first use and
     * its text replaced, so rapid messages do not stack.
     */
    private void showToast(String message) {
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

    /**
     * After the write-settings screen returns, the pending request is retried only if permission
     * is now granted and both the type and track were kept. The storage-permission check in
     * applyAudioTypeWithPermission runs again on retry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Retry the operation
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    // Retrying goes through the storage-permission step, not straight to
                    // setAsSound.
                    applyAudioTypeWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Clear the stored parameters
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Colors the player controls. A value of -1 means the primary color is taken from the toolbar
     * theme's text color; the secondary color is derived from the primary through the same theme.
     * Primary tints buttons and times, secondary tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int primaryColorToUse) {
        // If the primary color is not specified, use toolbar_theme's foreground color
        if (primaryColorToUse == -1) {
            // If the theme attribute does not resolve (0), primaryColor keeps its previous value,
            // which starts as the semi-opaque white default.
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColorToUse = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                primaryColor = primaryColorToUse;
            }
        } else {
            primaryColor = primaryColorToUse;
        }

        // Derive the secondary color from the toolbar theme
        secondaryColor = primaryColor;
        // Starts equal to the primary color and is only changed when the toolbar theme resolves.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicator tints set here are replaced again by updateShuffleIndicator and
        // updateRepeatIndicator whenever a mode is shown.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, there is a playlist, the index names an item,
     * the item is not a live stream, and a ringtone is only set on a phone-capable device. Each
     * failure shows its own toast. On success the work goes to SetRingtoneService, whose outcome
     * arrives as broadcasts.
     */
    private void setAsSound(int trackNumber, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
                if (item != null) {
                    // getSoundTypeName throws for anything but the three RingtoneManager types;
                    // every caller here passes one of those.
                    if (item.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the type travel as extras, so the
                            // service can find the track file relative to the folder.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    // Used by onStop and after a playlist has been loaded
    private void savePlaylist() {
        // The playlist is passed through the manager's static current-playlist slot, not as an
        // extra. It must be set before startService so the SAVE action finds it.
        Intent intent = new Intent("com.ObviLio.Audio610210.PlaylistManager.action.SAVE", null, this, Audio610210_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610210_playlist.json");
        Audio610210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long expirationTime) {
        Intent intent = new Intent("com.ObviLio.Audio610210.PlaylistManager.action.LOAD", null, this, Audio610210_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610210_playlist.json");
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    // Fills in the track info fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;
        // StreamMetadata.empty() is compared by reference, so only that exact instance counts as
        // having no metadata.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            // The stream title follows the item title after a blank line. For example, title
            // "Radio" and stream title "Song" give "Radio", newline, newline, "Song"; an empty
            // stream title leaves "Radio" alone.
            trackInfoTitle = (metadata.getStreamTitle().length() > 0) ?
                    audioItem.title + newLine + newLine + metadata.getStreamTitle() :
                    audioItem.title;
            // Any non-zero status counts as online; the listener counts, peak, maximum and bitrate
            // then follow on separate lines.
            shoutcast = getString((metadata.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast += newLine + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += newLine + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            shoutcast += newLine + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            shoutcast += newLine + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Can be called from fetch callbacks. The task references are cleared at once, and the dialog
     * work is posted to the handler. Showing the dialog runs onPrepareDialog, which copies the
     * fields set by fillTrackInfo into the views.
     */
    void onTrackInfoReady(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The ProgressDialog is showing, so remove it
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value restore the shuffle icon with the secondary tint. SHUFFLE
     * only changes the tint to primary and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The icon is not replaced here, so it stays the one set by the last SEQUENTIAL or
                // default case.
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
     * The view is looked up lazily and cached. onStop does not clear this cache, unlike titleView
     * and seekBar.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. A fresh, empty playlist
     * with this screen's key and current modes is published first, and the EXPAND action then
     * fills it from the four track arrays. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ObviLio.Audio610210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610210_PlaylistManager.class);

        // Create a new Playlist to hold the data
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key as the playlist built directly in onCreate, so both ways of building produce
        // the same playlist identity.
        builder.key = "Audio610210/playlist_13";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Published before startService, so the manager finds this builder's playlist when it
        // handles EXPAND.
        Audio610210_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610210_track_files);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610210_track_titles);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610210_track_descriptions);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610210_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610210_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress, or defers it until the options menu exists.
        showRefreshItem();
    }

    /**
     * Gives the adapter the current playlist, creating the adapter on first use, and restores the
     * scroll position. It then decides whether to start an autoplay track or track 0. A stopped
     * service always plays; a paused one plays only if it holds a different playlist; a playing
     * one is left alone, but the request is still consumed.
     */
    private void refreshPlaylistView() {
        // recyclerView is set in onCreate, so this guard only matters if called before then.
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610210));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // Autoplay waits until both the playlist and the service exist. Until then the index is
        // kept for the service connection callback.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrackIndex);
                } else if (audioService.isPaused()) {
                    // Restart only if the service holds a different playlist
                    if (!playlistMatches) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                }
                // Cleared even when nothing played, so a request is acted on at most once.
                autoPlayTrackIndex = -1;
                refreshOnResume = false;
            } else {
                if (refreshOnResume) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused()) {
                        // Restart only if the service holds a different playlist
                        if (!playlistMatches) {
                            playTrackAt(0);
                        }
                    }
                    refreshOnResume = false;
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position lives in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ObviLio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Prefer the value from the user's prefs; then the playlist's mode;
        //   then the service's mode; otherwise repeat is off
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        // When preferences are available the loaded mode is never null, because a missing key
        // defaults to OFF. So the playlist and service fallbacks apply only when
        // getSharedPreferences returns null.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Prefer the value from the user's prefs; then the playlist's mode;
        //   then the service's mode; otherwise play sequentially
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException if the stored
     * name matches no enum constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A name that is not a RepeatMode constant throws here, and the exception propagates
            // to every caller of getRepeatMode.
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, into
     * this activity's private preferences. Only listIndex is read back, by restoreListPosition.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // We're "playing" this playlist if there's an audioService object and it's for
        //   our playlist
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Carries out a row context-menu choice. The item id holds the playlist position, and -1 or
     * unknown groups go to the superclass. Ringtone, notification and alarm need write-settings
     * permission and then storage permission. Download choices go to AudioCacheService directly
     * when bound, and otherwise as Intents that start it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id carries the playlist position and the group id picks the action.
        // onCreateRowContextMenu uses group 6 for track info, 1 to 3 for the sound types, 4 for
        // share, 15 to 18 for play, pause, stop and reset, and 11 to 13 and 19 for the downloads.
        if (id != -1) {
            // Group 6 (track info) is handled in the else branch below. Every other known group is
            // handled in this switch.
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 map to request types 1 to 3, which are carried through the
                    // permission prompts and later turned into RingtoneManager types.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applyAudioTypeWithPermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applyAudioTypeWithPermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applyAudioTypeWithPermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    case 4:
                        // Builds a plain-text share of the item's description. An item with no
                        // description falls back to the listening_to text with the app name.
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null) {
                                    String msg = describeItem(selectedItem);
                                    if (msg.length() == 0) {
                                        msg = getString(R.string.listening_to, AppInfo.getAppName(Audio610210.this, accentColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download and play: a PLAY intent for AudioService is wrapped in a
                    // PendingIntent and handed to the cache service, so playback starts once the
                    // download finishes. It carries the track index, playlist id, the manager's
                    // action prefix, the title and a pending load intent, so the service can
                    // reload the saved playlist file first.
                    case 11:
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Two separate request codes from RequestCodes.next keep the
                                // playback and load PendingIntents from matching and being reused
                                // as one another.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio610210_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                                }
                                // Lets the service rebuild this playlist from its saved file if it
                                // is no longer in memory when the download completes.
                                Intent loadIntent = Audio610210_PlaylistManager.createLoadIntent(this, "Audio610210_playlist.json");
                                playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // The bound service is called directly. Without a binding, the
                                    // same download, autoplay flag and PendingIntent go out as
                                    // extras of a DOWNLOAD Intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download with no autoplay; live streams and non-downloadable items are
                    // ignored.
                    case 12:
                        // Download the track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Unbound means the download is requested through a DOWNLOAD
                                // Intent with autoplay set to false.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service. Without it the choice does nothing
                    // but is still reported as handled.
                    case 13:
                        // Cancel the download
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Group 15 is the menu's play item; group 14 is treated the same way.
                    case 14:
                    case 15:
                        playTrackAt(id);
                        getEventAction();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only if the service holds this playlist and the row is
                    // its current track, the same test that decides whether these items are added
                    // to the menu.
                    case 16:
                        // Pause the track if it's the current one
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        // Stop the track if it's the current one
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Starts the track from the beginning. The playing track is sought to 0, and
                    // any track's stored cache progress is set to 0 when the cache service is
                    // bound. Rows are redrawn only if something changed.
                    case 18:
                        // Start the track over from the beginning
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setKeepPosition(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                // A track that is not playing has its saved progress reset through
                                // the cache service alone.
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file for the row, directly when bound or through a DELETE
                    // Intent otherwise.
                    case 19:
                        // Delete the downloaded file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.ObviLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info: stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch for pendingTrackInfoItem.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Handled items return true even when a feature switch or a missing playlist meant
            // nothing happened.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, the list and the playlist. The playlist is either built synchronously
     * from resources or requested from the playlist manager, whose broadcast fills it in later.
     * Saved state restores the track info dialog fields, the status text and the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored once; onStart and onStop use it to register and unregister the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio610210_activity_title);

        // The control bar is a ViewStub inflated into the music_controls layout. If inflation
        // returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate the stub
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root id, which is what
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons are only wired to this click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio610210.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio610210.this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView. Several methods call
        // recyclerView.getAdapter() without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it unresolved.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Keys must match the ones written in onSaveInstanceState. A fetch that was in progress is
        // detected through the restored pending item.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text is shown at once, so the title does not flash the placeholder
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An Intent may ask us to auto-play a specific track
        Intent intent = getIntent();
        // The Intent's AutoPlayTrack extra chooses a track to play once both the playlist and the
        // service are ready; -1 means none.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Resume-triggered playback is off for a fresh creation; only the autoplay index can start
        // playback.
        refreshOnResume = false;

        // Load the playlist
        if (!Audio610210_PlaylistManager.isLoading(this)) {
            // If the manager is already loading, a broadcast will deliver the playlist and no new
            // request is made. Otherwise an expandable playlist is requested from the manager, and
            // a fixed one is built here from the arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio610210_track_types, R.array.Audio610210_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only let a saved playlist expire if no track info is being shown or fetched
                long maxAgeMilliseconds = (!showingTrackInfo && !gettingTrackInfo) ?
                        (24 * 60 * 60 * 1000) :
                        0;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day maximum age. While track info is
                // shown or being fetched, 0 is passed instead.
                requestPlaylistLoad(maxAgeMilliseconds);
            } else {
                // Create a new playlist builder
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key as expandPlaylist uses, so playlists built here and by the manager are
                // treated as the same playlist.
                builder.key = "Audio610210/playlist_13";

                // Initialize it from our resources
                builder = builder.fromResources(this,
                        R.array.Audio610210_track_files, R.array.Audio610210_track_titles, R.array.Audio610210_track_descriptions, R.array.Audio610210_track_types);
                // Modes come from stored preferences first, so a rebuilt playlist keeps the user's
                // shuffle and repeat choices.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Set the shuffle and repeat modes
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClassName = getClass().getName();

                // Build the playlist
                playlist = builder.build();

                // Update the view
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed. After recreation the saved flag values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio610210_track_types, R.array.Audio610210_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows refresh progress, or defers it until the menu is created.
            if (Audio610210_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume control should change music playback by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Volume keys adjust the music stream, and an ad is loaded into the content layout if it
        // exists.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Stores the current display rotation.
            displayRotationValue = display.getRotation();
        }

        // Use the toolbar theme's colors
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog discards the dialog, and
     * onPrepareDialog refreshes the content on every show. The track info dialog is built around
     * trackInfoView. The indeterminate progress dialog cancels the running fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so saved state does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Cancelling the progress dialog cancels and forgets the running fetch, so no
                // results dialog follows. If no task is running, the dialog is left as it is.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to row 0 when no position has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference. Unbinding was already done in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches control-bar clicks. Play always hands this screen's playlist to the service and
     * starts its current index, replacing whatever the service held. Previous and next go to the
     * service only when it is on this playlist, and otherwise just move the local selection. The
     * shuffle indicator toggles; the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back
     * to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Replaces the service's playlist unconditionally, so pressing play takes the
                    // service over from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is requested.
                    intent.putExtra("com.ObviLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio610210.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio610210.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Only a service on this playlist gets the previous command; otherwise only the
                // highlighted row changes and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio610210.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Local advance uses MANUAL as the reason, so the playlist applies its own rules
                // for a user-requested skip.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio610210.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from OFF a click gives ONE_TRACK with the repeating_current_song toast,
                // the next click gives ALL_TRACKS, then OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Builds the row context menu. Every item is added with the row position as its item id and
     * the action's number as its group id, and onContextItemSelected reads both back.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Positions outside the playlist get an empty menu.
            if (!playlist.isValidIndex(position)) {
                // Not a track in the playlist, so do nothing
                return;
            }

            // The track info item appears only when the row has an item, so group 6 always refers
            // to a real item.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice is hidden on devices without phone service, matching the check
            // in setAsSound.
            if (ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
            // Play is always offered. Pause and stop only appear for the current track of a
            // service that holds this playlist.
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            // Download choices are offered only for downloadable, non-live items, the same test
            // used when they are handled.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // Return whether the device has a phone, so that setting a ringtone makes sense
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as phone-capable; only PHONE_TYPE_NONE
        // returns false.
        if (tManager != null) {
            int phoneType = tManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    // On Android 6.0 (Marshmallow) and later, one needs permission to modify the settings
    private boolean canWriteSettings() {
        // Before API level M, writing settings needs no runtime check, so this returns true there.
        boolean canChange = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChange = Settings.System.canWrite(this);
        }
        return canChange;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        // Begin playing the track
        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Second permission step for a sound request. It records the request, and if storage write
     * permission is missing it requests it, with a rationale dialog first when Android advises
     * one. The request code is the type (1 to 3), which onRequestPermissionsResult maps back. With
     * permission already granted it calls setAsSound at once.
     */
    private void applyAudioTypeWithPermission(int type, int trackNumber) {
        // If we don't have permission to write to external storage, ask for it first
        pendingPermissionType = type;
        pendingPermissionTrack = trackNumber;
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first. Yes requests the permission with
            // pendingPermissionType as the code; no or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio610210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                // Returns so the permission is not requested a second time while the rationale
                // dialog is open.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            // We have permission
            switch (type) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value does
                // nothing except clear the pending request.
                case 1:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared because the request has been carried out.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Start playing from the given track
    private void playTrackAt(int trackNumber) {
        // Start by setting the track number that the user wants to play
        if (playlist != null) {
            // The index is set first, so the playlist handed to the service below already points
            // at the requested track.
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so without an adapter, or for an index the adapter
        // cannot supply, nothing is sent to the service.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;

        // Hands this playlist to the service and sends its play action with the track index.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);

            // The same action Intent is used for both startService and bindService.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio610210.this, audioService.getClass());
            intent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Bind to the service, or ensure that we're bound, so we can be signaled when
            //    the playback status text changes.
            titleView = null;
            // titleView was just cleared, so the title view is looked up again. When not yet
            // bound, binding is requested and onServiceConnected refreshes the controls; otherwise
            // they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // We were already bound: refresh now
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action if enabled, and keeps the
     * refresh item only when the playlist is expandable. A refresh-progress request made before
     * the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show this action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set an icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be assigned before showRefreshItem runs, or the request would only
        // be deferred again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            // Clearing the reference makes later showRefreshItem calls only set the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles option items. Anything marked unprocessed, including the shuffle items on purpose,
     * is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before expanding so restoreListPosition can return to it
            // once the new playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            // Builds share text from the service's now-playing text, ignoring the no_track
            // placeholder, and appends the address for a shareable item. With no loaded track it
            // describes the playlist's current item. An empty result falls back to listening_to
            // with the app name.
            case R.id.share: {
                String msg = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // A track is loaded. See if we have the track title
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            // We have the title
                            msg = getString(R.string.listening_to, title);
                        }
                    }

                    // For a remote item, append its address
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean isStation = audioItem.hasShareableUri();
                        if (isStation) {
                            String stationName = audioItem.uri;
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += stationName;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Describe the playlist's current track
                    msg = describeItem(playlist.getCurrentItem());
                }
                // Example: no track loaded and no current index, so msg stays empty and the app
                // name is used.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(Audio610210.this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                // The superclass also gets to handle the shuffle items
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Unlike the repeat items, the shuffle items fall through to the superclass as
                // well, and also work without a playlist.
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio610210.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                processed = false;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on each pause, so it survives stopping and recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the current list index
        saveListPosition();

        pausedByRetain = false;
    }

    /**
     * Fills dialogs before each show. For track info, each section (artist, album, year, stream
     * status, description) shows its heading, rule and text only when the text is non-empty, and
     * is GONE otherwise. For the progress dialog, it starts the fetch that later calls
     * onTrackInfoReady.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs only while showingTrackInfo is set and the view exists, so a dialog prepared
            // after being dismissed keeps its old contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to fetch: live streams read stream metadata from their address, asset
            // tracks read tags through an asset file descriptor, and other tracks are fetched by
            // address. A null item posts the unable-to-get-info task instead.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // It's a live stream, so get the metadata from the stream's address
                    if (isNewBadHtml(audioItem.uri)) {
                        // A new address starts a metadata fetch. An address equal to lastBadHtml
                        // skips it and shows the dialog with empty metadata right away.
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.AudioTaskCallback callback = new TrackInfoDownloadListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        onTrackInfoReady(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoLoadCallback(this, audioItem);
                    // Asset paths are relative to the playlist folder. For example, folder "music"
                    // and address "a.mp3" open "music/a.mp3"; with no folder, only "a.mp3" is
                    // opened.
                    if (audioItem.isAsset()) {
                        // It's an asset file so get the metadata using the fd
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String filename = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if ((path != null) && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If that didn't work, display the default
                            trackInfoTask = null;
                            // If the asset cannot be opened, the task is forgotten and the info
                            // dialog is posted with null metadata, which fillTrackInfo treats like
                            // having no stream metadata.
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        // Hide the "getting metadata" dialog
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // Show the default track info dialog
                                        onTrackInfoReady(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Otherwise get the metadata using the item's address
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        // Neither live nor asset: the item's address is fetched, and
                        // TrackInfoLoadCallback receives the result.
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // The item reference was lost: hide the "getting metadata" dialog, with a toast
                if (handler != null) {
                    // Posted so the dialog is removed after this prepare call has finished.
                    handler.post(new UnableToGetTrackInfoTask(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes each time the menu
     * is about to show. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the Shuffle and Repeat menus
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem itemToCheck = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemIdToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemIdToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = repeatMenu.findItem(itemIdToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage-permission request. Codes 1 to 3 come from applyAudioTypeWithPermission
     * and retry setAsSound for the stored track only if the first result is granted. Other codes
     * go to the superclass. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform sends when a request is
                // interrupted, counts as denied.
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist on restart: an EXPANDED status expands again, and a SAVED status
     * reloads with a one-day maximum age. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Depending on the PlaylistManager's status, expand the playlist again or reload it
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio610210_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = (24 * 60 * 60 * 1000);
                requestPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the pending fetch item, the status text and the refresh
     * flags, under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate reads a missing key as null, meaning no
        // fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and written only while the dialog shows, so
        // otherwise onCreate restores the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates the layout resource and attaches it to the content view parent
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the player type, binds both services, registers the four local receivers, and syncs
     * the controls. Binding results arrive later through the connection callbacks, so the first
     * refresh usually finds audioService null and shows the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service so we can be signaled when
        //    the playback status text changes.
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so a second onStart before the connection
            // completes does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.ObviLio.audio.action.START", null, Audio610210.this, AudioService.class);
            intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheBound) {
            // cacheBound stores bindService's return value at once, so it is true while the
            // connection is still pending and onStop unbinds in that case too.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls
        // without onStop register nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ObviLio.Audio610210.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called even before binding completes; with no service it resets the seek bar, times and
        // title to the idle state.
        refreshPlaybackUi();
    }

    /**
     * Syncs the seek bar, times, title, buttons and blinking with the service. When the service
     * holds this playlist and has a track, the seek bar spans the duration and tracks the
     * position. Otherwise everything is reset to 0:00 and the no_track title. The seek bar is
     * looked up on every call because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service on another playlist counts as idle for this screen; its track is not
            // shown.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only if there is no title
                    // view yet, no status, or only the no_track placeholder. That keeps an error
                    // or custom status on screen.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    setTotalTimeText((duration != -1) ?
                            TimeFormatter.format(duration) :
                            "0:00");

                    // See if we should keep updating the clock
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only user drags (b true) are acted on. The service seeks only when it
                        // plays this playlist, but the time text follows the drag either way.
                        if (b && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Resetting also stops blinking and redraws the rows, so no row still shows a
                // playing state.
                setTitleText(getString(R.string.no_track));
                resetBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the time visible. It does nothing until the current-time view
     * has been looked up.
     */
    private void resetBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it. It cancels the sync
     * task, unbinds both services, unregisters all four receivers, and clears the cached title
     * view and seek bar so onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the PlaylistManager is already saving it
        if (playlistExpandable) {
            if (!Audio610210_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service so we no longer get signaled when
        //    the playback status text changes.
        if (serviceBound || bindRequested) {
            // Unbinds even when only the request was made, so a pending connection does not
            // outlive this start/stop cycle.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Clearing seekBar also ends the progress loop, which stops when it finds no seek bar.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventAction() {
        String action = "Audio".toLowerCase() + "_event";
        return action;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's palette color. A color other than -1 becomes the control bar
     * background, and swatchID is passed to applyThemeColors, where -1 means deriving colors from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchID) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Set the music_controls background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchID);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu acts on it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and cancels any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610210_activity_title);
    }

    /**
     * Background pass that brings cache records in line with files on disk and with playback.
     * Pinned and downloaded items are checked against their files, queued items are downloaded
     * when auto-download is on, and stale playing or streaming marks are stopped. The service's
     * current item is then marked with its real state. Its result says whether anything changed,
     * and onPostExecute redraws the rows on the main thread in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection right after construction and before execute; doInBackground
         * reads the activity's fields through it.
         */
        Audio610210 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = audio.playlist;
            boolean updated = false;

            if ((playlist != null) && (audio.audioCacheService != null)) {
                // A false cache setting makes every pinned or downloaded item fail the file check
                // below, so its pin or downloaded state is dropped.
                boolean shouldUsePrefs = CacheSettings.isCacheEnabled();
                boolean shouldAutoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service present, playback state is reconciled too. Without it, only the
                // file checks in the else branch run.
                if (audio.audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with an empty
                    // item instead of its current item, so no row here counts as current.
                    AudioItem currentItem = samePlaylist ?
                            audio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioFile = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (audio.audioCacheService.hasItem(audioFile)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(audioFile);
                            // A pinned item keeps its pin only if caching is on and its file name
                            // is non-empty and names an existing file.
                            if (cacheItem.pinned) {
                                // Keep the flag only if the cache is in use and the file exists
                                boolean useCachedFile = shouldUsePrefs &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!useCachedFile) {
                                    audio.audioCacheService.setItemFlag(audioFile, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item gets its flag set when the file exists.
                                // Otherwise its state goes back to NONE, so the row no longer
                                // claims a download.
                                boolean useCachedFile = shouldUsePrefs &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (useCachedFile) {
                                    // The file exists
                                    audio.audioCacheService.setItemFlag(audioFile, true);
                                } else {
                                    // The file doesn't (or shouldn't) exist
                                    audio.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                                // Marked as changed in both cases, so the rows are redrawn.
                                updated = true;
                            }

                            // Read from the record fetched above, after any status set in this
                            // iteration.
                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued items are started only when auto-download is on, and only if
                            // they are downloadable and not live.
                            if (shouldAutoDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                // The item is queued and we should auto-download it
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming mark stays only on the service's current
                                // item of this playlist; any other such mark becomes STOPPED.
                                boolean stillPlaying;
                                if (!samePlaylist) {
                                    stillPlaying = false;
                                } else if (isCurrentItem) {
                                    stillPlaying = true;
                                } else {
                                    stillPlaying = false;
                                }
                                if (!stillPlaying) {
                                    audio.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Mark the service's current item with its playback state
                        if (samePlaylist) {
                            // The current item's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above, with no playback reconciliation.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioFile = item.uri;

                        if (audio.audioCacheService.hasItem(audioFile)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(audioFile);
                            if (cacheItem.pinned) {
                                // Keep the flag only if the cache is in use and the file exists
                                boolean useCachedFile = shouldUsePrefs &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!useCachedFile) {
                                    audio.audioCacheService.setItemFlag(audioFile, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean useCachedFile = shouldUsePrefs &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (useCachedFile) {
                                    // The file exists
                                    audio.audioCacheService.setItemFlag(audioFile, true);
                                } else {
                                    // The file doesn't (or shouldn't) exist
                                    audio.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean and unboxed in onPostExecute.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw if the task was cancelled by onStop.
            if (isCancelled()) {
                return;
            }
            Boolean updated = (Boolean) result;
            if (updated && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives playback broadcasts from AudioService and updates the controls, but only while the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the player isn't playing our playlist, don't adjust the display
            if (isPlayingCurrentPlaylist()) {
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.ObviLio.extra.STATE");
                    intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing: shows the service's now-playing text, switches to the pause
                        // button, stops blinking and zeros the position.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped: zeros the position and shows play. A real status text is
                        // blanked, while the no_track placeholder is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        // Playing: a full refresh, which also restarts the progress loop.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlinking();
                            break;

                        // Paused: shows play and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so the playing-row markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates only apply once the seek bar has been looked up; a
                        // missing extra moves it to 0.
                        int position = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. When the service is stopped and
                    // a real status is showing, the title is blanked instead of showing the new
                    // text.
                    String text = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                // Stopped, but a status is present: clear it
                                text = "";
                            }
                        }
                    }

                    setTitleText(text);
                } else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a missing message leaves the title
                    // as it is.
                    String message = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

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
            String action = intent.getAction();
            if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist-manager broadcasts. LOADED and EXPANDED install the manager's playlist with
     * the current modes, sync it with the service and redraw. NOT_LOADED starts an expansion, and
     * an ERROR with ERROR_EXPANDING status hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager's playlist is read from its static slot, not from the broadcast's
            // extras.
            if ("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it asks whether the service
                // is empty or holds the previous playlist.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap, so the modes come from preferences, or from the old
                // playlist if preferences are unavailable, rather than from whatever the loaded
                // file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // A null playlist leaves the screen unchanged.
                Playlist p = Audio610210_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Successfully loaded. Activate the playlist
                    playlist = p;

                    // Restore the shuffle and repeat modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Matches the service's current track inside the new playlist before the view
                    // and the service use it.
                    syncWithServicePlaylist(playlist);

                    // Refresh the view
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Only a service that was empty or on the old playlist is switched to the new
                    // instance; a service playing another playlist is not touched.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Refreshes the controls against the new playlist, and blinks the current time
                    // if the service is paused on it.
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // This will start blinking the CurrentTime indicator
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist couldn't be loaded: expand it again
                expandPlaylist();
            } else if ("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expansion is done: build the list
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Same installation as for LOADED but without saving, because the EXPAND request
                // already asked the manager to save after expanding.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio610210_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Successfully expanded. Activate the playlist
                    playlist = p;

                    // Restore the shuffle and repeat modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    // Refresh the view
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hide the Refresh menu item
                hideRefreshItem();
            } else if ("com.ObviLio.Audio610210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ObviLio.Audio610210.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that matches no PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the screen, by hiding refresh progress.
                String statusName = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
}
