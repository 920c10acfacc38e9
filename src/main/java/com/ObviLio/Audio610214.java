/*
 * Runs an audio playlist screen that binds to a playback service and an audio cache service in
 * onStart and unbinds from both in onStop. It builds the playlist from resource arrays, or has a
 * playlist manager service load or expand it and waits for the answer as a local broadcast. It
 * mirrors playback into a seek bar, time labels, a title and play/pause buttons. Inner receivers
 * registered in onStart handle broadcasts from the playback service, the cache service, the
 * ringtone service and the playlist manager. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the screen's playlist and the service's. Row context menus carry
 * the action in the group id and the row in the item id, and a background task brings cache flags
 * in line with the files on disk.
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
 * Serves as the click listener for the transport and mode buttons, and through the two
 * PlaylistAdapter interfaces it gets row taps and builds row context menus; refreshPlaylistView
 * passes this activity to the adapter for its first three arguments. State lives mostly in fields
 * shared by the lifecycle methods, the two service connections, the inner receivers and the
 * dialogs. CacheSyncTask also reads some of these fields from its background thread.
 */
public class Audio610214 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether up navigation can be offered.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the result of bindService in onStart and again when cacheConnection connects;
     * cleared on disconnect and in onStop, where it decides whether cacheConnection must be
     * unbound.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app's accent color, and both share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, captured in onSaveInstanceState only while that
     * dialog is showing and applied again by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * shows or hides one section per field depending on whether it is empty, and all of them are
     * saved and restored under the TrackInfo keys so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is set by the
     * context menu and cleared by showTrackInfo, by a failed asset open or by cancelling. A
     * non-null value restored in onCreate makes the playlist load use a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which a stream lookup is skipped: when a live stream's uri equals it,
     * onPrepareDialog shows empty metadata at once. Being volatile, a write from any thread is
     * visible to later reads on the main thread. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * Whether the track arrays need expanding through the playlist manager. It chooses between
     * loading through the manager and building from resources in onCreate, and it gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play row 0 once both the playlist and the service exist. onCreate sets it false,
     * and each path that acts on it clears it afterwards.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu starts the animation once it has found refreshMenuItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing; its OK button and cancel clear it. A
     * true value restored in onCreate also makes the playlist load use maximum age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi trackLoader;
    /**
     * Sound request waiting for a permission: type 1, 2 or 3 (ringtone, notification, alarm, the
     * same numbers as the context-menu groups) and the playlist row. -1 in either means nothing is
     * pending; a decline, a cancel or a completed request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls; the defaults hold until applyThemeColors derives
     * them from the toolbar theme or a swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is set when audioConnection connects, serviceBinding as soon as bindService is
     * called. onStart binds only when both are false, so a second bind is not issued while the
     * first is pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so posted runnables run there; the track-info path uses it to update views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index taken from the AutoPlayTrack intent extra, or -1. It wins over autoPlayFirst and
     * is set back to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Once the playback service is bound, reconciles its playlist with this screen's one,
        // redraws the controls and performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks on audioService
            // below cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws seek bar, times, title and buttons now that service state can be read.
            refreshPlaybackUi();
            // A paused track of this playlist restarts the blinking time label, as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Blinker blinker = blinkTimer;
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service holds a non-empty playlist that isSamePlaylist matches, the screen
            // adopts the service's object so both share one current index and order. If the
            // service has no playlist or an empty one, it receives this screen's playlist. A
            // non-empty service playlist that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                // An explicit AutoPlayTrack row wins over autoPlayFirst, and both requests are
                // cleared once either one plays.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Gets the cache service once bound and starts the background pass that reconciles cache state
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before mergeAndDelete is called with the activity-specific
            // file, and CacheSyncTask starts only after both calls, so the task reads the service
            // after both have run.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio610214_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this reference from
            // its background thread.
            cacheSyncTask.activity = Audio610214.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackLoader = null;
        }
    };
    /**
     * Toggles the current-time label on each tick while paused. blinkVisible starts false, so the
     * first tick hides the label, the second shows it and so on; stopBlink stops the timer and
     * forces the label visible again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It reposts itself only when
     * isPlaying is true, so a pause or stop ends the loop, and refreshPlaybackUi starts it again
     * on the next refresh.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    // -1 means there is no position; ProgressBar clamps the value to its range,
                    // and the label shows 0:00.
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
        }
    };

    /**
     * For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", and
     * title "Song" with only an album "Live" gives "Song (Live)". A remote item appends a space
     * and its uri. With no title the uri alone is used, and with neither an empty string is
     * returned. A non-empty result passes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist == null || artist.length() <= 0)
                    hasArtist = false;
                else
                    hasArtist = true;
                if (album == null || album.length() <= 0)
                    hasAlbum = false;
                else
                    hasAlbum = true;
                if (year == null || year.length() <= 0)
                    hasYear = false;
                else
                    hasYear = true;
                // With at least one detail the title gets a bracketed suffix whose parts are
                // joined by ", ". For example title "Song", artist "Band" and year "Y" give "Song
                // (Band, Y)", and year "Y" alone gives "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist) {
                        details = (new StringBuilder()).append(details).append(artist).toString();
                        if (hasAlbum)
                            details = (new StringBuilder()).append(details).append(", ").append(album).toString();
                        if (hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else
                    if (hasAlbum) {
                        details = (new StringBuilder()).append(details).append(album).toString();
                        if (hasYear)
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                    } else
                    if (hasYear)
                        details = (new StringBuilder()).append(details).append(year).toString();
                    title = (new StringBuilder()).append(details).append(")").toString();
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0)
                        title = (new StringBuilder()).append(title).append(" ").toString();
                    title = (new StringBuilder()).append(title).append(audioItem.uri).toString();
                }
                text = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        // An empty result stays empty instead of becoming an empty listening_to message, so the
        // share handlers can put the app name in its place.
        return text.length() > 0 ? getString(R.string.listening_to, new Object[] {
            text
        }) : "";
    }

    /**
     * Sets a sound once the storage-write permission is held, or asks for it first. The ringtone
     * type doubles as the permission request code, so onRequestPermissionsResult maps codes 1, 2
     * and 3 back to the sound type and reads the row from pendingTrackIndex; that is why both
     * values are stored before anything else.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the app's own yes/no dialog comes first: yes
            // issues the request with the pending type as its code, no or cancel drops the pending
            // sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showDialogWithCancel(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio610214.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Audio610214.this.pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio610214.this.pendingRingtoneType = -1;
                                Audio610214.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio610214.this.pendingRingtoneType = -1;
                                Audio610214.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio610214.this.pendingRingtoneType = -1;
                        Audio610214.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // On a first request, or after the user chose not to be asked again, the request goes
            // straight to the system; the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Permission held: types 1, 2 and 3 map to the RingtoneManager ringtone, notification and
        // alarm types. Any other value sets nothing, and the pending values are cleared either
        // way.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver call
     * expandPlaylist. onCreate passes 0 when track info was showing or being fetched; the other
     * onCreate path and onRestart pass a fixed nonzero age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ObviLio.Audio610214.PlaylistManager.action.LOAD", null, this, Audio610214_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610214_playlist.json");
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata, then swaps the
     * progress dialog (id 3) for the info dialog (id 2). The work is posted to the handler, so it
     * runs on the main thread whatever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch is over, so the task and item are dropped; a non-null item left behind would
        // be saved and would force a fresh load after recreation.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String streamStatus;
                    // Metadata counts only when it is present and is not the shared empty()
                    // instance, which is compared by reference. With a stream title the dialog
                    // title becomes the item title, two line separators and the stream title; item
                    // "Radio" with stream title "Live set" gives "Radio", a blank line, then "Live
                    // set".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getStreamTitle() : item.title;
                        // The status block has five lines joined by the line separator: online or
                        // offline from status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each taken from a formatted string
                        // resource.
                        streamStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        }) + lineBreak + getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(metadata.peakListeners)
                        }) + lineBreak + getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(metadata.maxListeners)
                        }) + lineBreak + getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(metadata.bitrate)
                        });
                    } else {
                        trackInfoTitle = item.title;
                        streamStatus = "";
                    }
                    trackInfoShoutcast = streamStatus;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only switches the tint to the active color and keeps the current drawable;
     * SEQUENTIAL and any other mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case SHUFFLE:
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and optionally shows a toast. Turning shuffle on
     * reorders the local list and redraws the rows; turning it off only changes the mode field,
     * with no reshuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service's playlist always gets the mode, but it is reshuffled only when there is no
        // local playlist or hasSameOrder reports that it does not match the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the next getShuffleMode call reads the new
                // mode from preferences.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Picks icon and tint per mode: ONE_TRACK shows the repeat-one icon in the active color,
     * ALL_TRACKS the plain repeat icon in the active color, and OFF or anything else the plain
     * icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
    }

    /**
     * Same steps as setShuffleMode, for repeat: the service first, then the local playlist, the
     * indicator, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share clickListener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing with back or an outside touch reaches cancelListener instead.
     */
    private void showDialogWithCancel(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and this playlist is the service's; otherwise the
     * play button shows. After each call exactly one of the two visible buttons is shown, and both
     * views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * False for null and for the uri stored in lastBadHtml; onPrepareDialog relies on this to skip
     * a stream lookup.
     */
    private boolean isDifferentFromLastBad(String htmlPage) {
        return htmlPage != null && !htmlPage.equals(lastBadHtml);
    }

    // Only a synthetic accessor in the compiled class; the file name comes from the cache entry.
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the path the service gives for the name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when canWriteSettings is false. Yes opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles by replaying the stored sound
     * request; no or cancel drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showDialogWithCancel(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ObviLio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // callers have just stored newPlaylist in playlist, so this compares the service's
                // list with the new one. When they are not equal and isSamePlaylist also rejects
                // them, the service keeps its own playlist and the method returns without
                // replacing it.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first by indexOf and then by uri. For example, a service playing the item at
                    // index 4 keeps 4, but if index 4 now holds a different item the lookup yields
                    // that item's new position or -1.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            position = newPlaylist.indexOf(currentAudio);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentAudio.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied so the new list reflects what the service is doing,
                // and the retry counter restarts for the new list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a later message replaces the text of the same
     * toast instead of adding another. Null or empty text shows nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Takes the active color from the given toolbar text color, or from the toolbar theme's text
     * color when -1 is passed, and the inactive color from the theme's secondary color. Transport
     * buttons, title and times get the active color, and both mode indicators start with the
     * inactive color.
     */
    private void applyThemeColors(int toolbarTextColor) {
        int i;
        if (toolbarTextColor != -1) {
            activeColor = toolbarTextColor;
        } else {
            i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (i != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, i));
        }
        // Starts equal to the active color, so without a toolbar theme attribute both colors are
        // the same.
        inactiveColor = activeColor;
        i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (i != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, i), activeColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active color for a mode that is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
     * not a live stream and, for a ringtone, that the device has telephony. The first failing
     * check shows a long toast and stops. Otherwise the item, the playlist folder and the type go
     * to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                                getSoundTypeName(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices whose phone type is PHONE_TYPE_NONE cannot get a ringtone;
                    // notification and alarm sounds are still allowed on them.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(ringtoneType)
        }), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Selects the row, then, if the adapter has an item there and the service object exists, hands
     * the playlist to the service and starts the play action for that index. Without the service
     * nothing is started, although the current index has already moved.
     */
    private void playTrackAt(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter == null ? null : (AudioItem) playlistAdapter.getItem(i);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ObviLio.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi look it up again and take the
            // now-playing text from the service.
            trackTitleView = null;
            // If the connection is not up, the same intent is used to bind; onServiceConnected
            // then redraws the UI, so the direct refresh is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Returns "audio_event", built from the lowercased activity type "Audio".
     */
    private static String getAnalyticsEvent() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps the three RingtoneManager types to display names. The menu's codes 1, 2 and 3 are
     * converted to these types before reaching here, so a raw 3 would throw
     * IllegalArgumentException with "Invalid type: 3".
     */
    private String getSoundTypeName(int soundType) {
        int i;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(soundType).toString());
        }
        return getString(i);
    }

    /**
     * statusText is updated before the view lookup, so it holds the latest text even while the
     * view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and to
     * save it to the playlist file afterwards. The shell playlist with key, modes and owner class
     * goes into the manager's shared slot before the service is started. The refresh animation
     * runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ObviLio.Audio610214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610214_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio610214/playlist_14";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio610214_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610214_track_files);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610214_track_titles);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610214_track_descriptions);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610214_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610214_playlist.json");
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls back to the saved row and handles a pending auto-play request. Without the
     * RecyclerView it does nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610214));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // && binds tighter than ||, so playback starts only when the service is stopped,
                // or paused on a different playlist; a paused track of this same playlist is not
                // restarted. The request is cleared whether or not playback starts.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrackAt(0);
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Mode preferences live in a file with a fixed name, separate from getPreferences, the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. Because getSavedRepeatMode falls back to OFF, the playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null)
            if (playlist != null)
                result = playlist.repeatMode;
            else
            if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null)
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text names no RepeatMode constant;
     * getSavedShuffleMode below follows the same rule for ShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            String s = sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            String s = sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }
        return result;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because no row is fully visible, together with the playlist's player state and current
     * index.
     */
    private void saveListPosition() {
        int i;
        if (layoutManager == null)
            return;
        i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1)
            i = 0;
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service object exists, the screen has a playlist and isSamePlaylist
     * matches the two. The play/pause state, the seek bar, the service receiver and the
     * previous/next buttons all depend on it.
     */
    private boolean isPlaylistActive() {
        boolean active;
        if (audioService == null)
            active = false;
        else
        if (playlist == null)
            active = false;
        else
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr == null) {
            result = true;
        } else if (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the animation once the item is
     * found.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the deferred request so a
     * later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. The seek bar is looked
     * up on every call because onStop clears it; if it is missing, nothing at all is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // The seek bar range is the track duration, the title is refreshed when it was never set
        // or shows the no_track text, and a position or duration of -1 shows 0:00.
        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int i;
                String s;
                int j;
                i = audioService.getCurrentPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    s = TimeFormatter.format(i);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTime(s);
                j = audioService.getDuration();
                if (j != -1)
                    s = TimeFormatter.format(j);
                else
                    s = "0:00";
                setTotalTime(s);
                // Polling starts only while playing, and progressUpdater keeps itself going from
                // there.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist is still the service's; the time
            // label follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
            return;
        }
        // Inactive: the seek bar is disabled and zeroed, times show 0:00, the title shows
        // no_track, blinking stops and the rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The playlist goes into the manager's shared slot before SAVE is started, and the manager
     * writes it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ObviLio.Audio610214.PlaylistManager.action.SAVE", null, this, Audio610214_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610214_playlist.json");
        Audio610214_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Acts only when the label exists, and leaves it visible so a blink cycle cannot end with the
     * label hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        } else {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * The group id carries the action and the item id the row position, and onContextItemSelected
     * reads both back. Track info (group 6) is added only for a non-null item. The ringtone entry
     * also needs telephony. Pause and stop (16, 17) are added for the playing row, and the
     * downloads (11, 12, 13, 19) for a downloadable track.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // This matches setRingtone, which refuses TYPE_RINGTONE on a device without telephony.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Play and reset are offered for every row; onContextItemSelected treats reset
            // differently for the row that is playing.
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            if (isPlaylistActive() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610214_activity_title);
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
        // Asks the shared helper, with the "material" style, whether up navigation applies to this
        // activity.
        return parentChecker.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing is now allowed and a sound
     * is pending, the request is replayed through setSoundWithPermission, which may still ask for
     * storage permission; if not, the pending sound is dropped. Every result also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the screen's playlist to the service, even if the service was on another
        // list, and starts at the playlist's current index, or at 0 when there is no playlist,
        // with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this playlist is the service's, previous and next go to the service; otherwise
            // only the local selection moves and the rows redraw, with no playback started.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each change announced by a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    /**
     * Reads the action from the group id and the row from the item id, as set in
     * onCreateRowContextMenu. An item id of -1 or an unknown group goes to super; a handled group
     * returns true even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            case 1:
                // For ringtone, notification and alarm, the write-settings permission is handled
                // first and the storage permission afterwards inside setSoundWithPermission; the
                // pending fields carry the row through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // When buildNowPlayingText returns empty, the shared text is
                            // listening_to with the app name.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                        AppInfo.getAppName(this, accentColor)
                                });
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to choose the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent carries the row, the playlist id, the manager's action
                        // prefix and an optional title, plus a PendingIntent that reloads the
                        // playlist file. Each PendingIntent gets its own code from
                        // RequestCodes.next(), because PendingIntents with the same code and an
                        // equal intent would be matched to one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX", Audio610214_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio610214_PlaylistManager.createLoadIntent(this, "Audio610214_playlist.json");
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the play PendingIntent to the
                            // cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download uses the same two routes, without autoplay.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrackAt(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track in this
                // playlist; the retry counter and keep-position flag are reset before the intent
                // is sent.
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playlistActive) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playlistActive) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Reset rewinds the playing row with seekTo(0) and zeroes its stored progress; for
                // any other row only the stored progress is zeroed, which needs the cache service.
                // The rows redraw only when something was reset.
                boolean positionReset = false;
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playlistActive) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        positionReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            positionReset = true;
                        }
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deleting goes to the bound cache service or, when it is not bound, to a DELETE
            // intent for the same uri.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ObviLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, then gets a playlist in
     * one of three ways: through the manager for expandable tracks, straight from resources
     * otherwise, or by waiting for a load the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610214_activity_title);
        // The controls come from a ViewStub; if inflation returns null the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);
        boolean forceExpand = false;
        // A restored trackInfoItem means a lookup was interrupted; forceExpand then makes the load
        // below use maximum age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                forceExpand = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not already loading, this screen starts a load or builds the
        // playlist itself; otherwise the running load's broadcast will deliver the playlist.
        if (!Audio610214_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610214_track_types, R.array.Audio610214_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed when track info was showing or being fetched; otherwise a fixed
                // nonzero maximum age.
                loadPlaylist(showingTrackInfo || forceExpand ? 0L : 0x5265c00L);
            } else {
                // Not expandable: the playlist is built here from the four resource arrays with
                // the effective modes and shown at once, with no round trip through the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio610214/playlist_14";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio610214_track_files, R.array.Audio610214_track_titles, R.array.Audio610214_track_descriptions, R.array.Audio610214_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: the flags are recomputed only on a fresh start, because a
            // restored bundle already carried them, and the refresh animation resumes while the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio610214_track_types, R.array.Audio610214_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio610214_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is taken from the default display of the window manager.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Initial tint from the toolbar theme; onToolbarSwatchReady can apply a swatch color
        // later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 is the track-info view, id 3 an indeterminate progress
     * dialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        default:
            return super.onCreateDialog(id);
        case 2:
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its text fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // When a fetch task is running, cancelling the progress dialog cancels it and removes
            // the dialog, so the next showDialog(3) builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
    }

    /**
     * Share is shown always as an action with its icon when enabled, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation
     * starts as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an outstanding track-info fetch and drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here fall through to super; the shuffle items leave handled false, so they
     * reach super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String statusMessage = "";
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share prefers the service's now-playing text wrapped in listening_to, skipping empty
            // or no_track text, and appends the current item's uri when it is shareable. Without a
            // service track it uses buildNowPlayingText for the playlist's current item, and the
            // app name as a last resort.
            if (audioService != null && audioService.hasTrack()) {
                statusMessage = audioService.getNowPlayingText();
                if (statusMessage != null && statusMessage.length() > 0 && !statusMessage.equals(getString(R.string.no_track)))
                    statusMessage = getString(R.string.listening_to, new Object[] { statusMessage });
                else
                    statusMessage = "";
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri())
                    if (statusMessage.length() > 0)
                        statusMessage = (new StringBuilder()).append(statusMessage).append(" ").append(audioItem.uri).toString();
                    else
                        statusMessage = audioItem.uri;
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                statusMessage = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (statusMessage.length() == 0)
                statusMessage = getString(R.string.listening_to, new Object[] {
                        AppInfo.getAppName(this, accentColor)
                });
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", statusMessage);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Saves scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown: for id 3 it starts the lookup for trackInfoItem,
     * for id 2 it fills the info view from the track-info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3)
                return;

            AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // A live stream gets a stream-metadata fetch unless its uri equals lastBadHtml, in
                // which case empty metadata is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamTrackInfoCallback streamCallback = new StreamTrackInfoCallback(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(streamCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {
                                audioItem.uri
                        });
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    AssetTrackInfoCallback trackInfoCallback = new AssetTrackInfoCallback(this, audioItem);
                    // An asset is read through an AssetFileDescriptor with a non-empty playlist
                    // folder in front, so folder "tracks" and uri "a.mp3" open "tracks/a.mp3". Any
                    // other non-stream item is fetched by uri with HtmlFetchTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String audioPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioPath : audioPath;
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetPath)
                            });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // failure runnable is posted to the handler instead of showing info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new AssetOpenFailedRunnable(this, audioItem));
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(trackInfoCallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {
                                audioItem.uri
                        });
                    }
                }
            } else if (handler != null) {
                // With no item, a runnable reporting that track info is unavailable is posted.
                handler.post(new TrackInfoUnavailableRunnable(this));
            }
            return;
        }
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its field is non-empty and is hidden otherwise; the title
        // falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titelText;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titelText = trackInfoTitle;
                } else {
                    titelText = getString(R.string.track_has_no_title);
                }
                textView.setText(titelText);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artisLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextLable = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artisLineView != null) {
                    artisLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextLable != null) {
                    artistTextLable.setText(trackInfoArtist);
                    artistTextLable.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artisLineView != null) {
                    artisLineView.setVisibility(View.GONE);
                }
                if (artistTextLable != null) {
                    artistTextLable.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextLable = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextLable != null) {
                    albumTextLable.setText(trackInfoAlbum);
                    albumTextLable.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextLable != null) {
                    albumTextLable.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextLable = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextLable != null) {
                    yearTextLable.setText(trackInfoYear);
                    yearTextLable.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextLable != null) {
                    yearTextLable.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextLable = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextLable != null) {
                    shoutcastTextLable.setText(trackInfoShoutcast);
                    shoutcastTextLable.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextLable != null) {
                    shoutcastTextLable.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextLable = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextLable != null) {
                    descriptionTextLable.setText(trackInfoDescription);
                    descriptionTextLable.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the new text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio610214.this.trackInfoScrollY);
                            }
                        });

                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextLable != null) {
                    descriptionTextLable.setVisibility(View.GONE);
                }
            }
            return;
        }

    }

    /**
     * Checks the submenu items that match the effective shuffle and repeat modes; OFF and any
     * repeat mode not listed check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem menuItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMode = repeatSubMenu.findItem(repeatItemId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types set by setSoundWithPermission. A grant in the
     * first result sets that sound for pendingTrackIndex. The pending values are reset afterwards
     * for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: the manager's stored status chooses between expanding again
     * (EXPANDED) and reloading the saved file (SAVED); any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio610214_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and refresh state under the keys onCreate reads back. The description
     * scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers each of the four local receivers if it is not already
     * registered, and refreshes the playback UI. onStop undoes each step and nulls the receivers,
     * so every start registers them anew.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter intentfilter;
        if (audioServiceReceiver == null) {
            intentfilter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.ObviLio.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null) {
            intentfilter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            intentfilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if (playlistReceiver == null) {
            intentfilter = new IntentFilter("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.ObviLio.Audio610214.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and clears the cached title
     * view and seek bar so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio610214_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding also leads to an unbind, because a requested bind must be undone even if
        // the connection never arrived.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 as header color means no swatch color; otherwise the controls bar takes that background.
     * The text color goes on to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int toolbarTextColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Inner Class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    /**
     * Walks the playlist on a background thread and brings each cached item's pinned flag and
     * state in line with the cache setting, the file on disk and what the service is playing.
     * doInBackground returns whether anything changed, and onPostExecute redraws the rows for a
     * true result unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the task reads the activity's fields through it.
         */
        Audio610214 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistActive = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the current item is
                    // AudioItem.empty(), so isSameTrack compares rows with it instead of with the
                    // service's track.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                // A pinned item loses its pin when caching is off or its file is
                                // gone. An unpinned DOWNLOADED item gains the pin when caching is
                                // on and the file exists, and otherwise drops back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream is downloaded; an item still marked PLAYING or
                                // STREAMING that is not the service's current track becomes
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state the item is left as it
                            // is.
                            if (playlistActive && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemUri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pin and downloaded state are
                    // reconciled, and play states are left alone.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The result is unboxed, so doInBackground has to return a non-null value, and every
            // path there returns the boolean changed.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors playback-service broadcasts into the controls, but ignores every broadcast while
     * this playlist is not the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws for any other text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button straight away and resets the time to 0:00
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // polling; Paused starts the blinking time label instead.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                }
            } else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; non-empty text that arrives while the service is
                // stopped and a title is already shown is blanked instead.
                String nowPlaying = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the screen's
     * one, a missing saved file starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean audioServicePlayingCurrentPlaylist;
            String action;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            action = intent.getAction();
            if ("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it asks whether the service has no
                // playlist or the previous one; only in that case is the new list handed to the
                // service below.
                audioServicePlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610214_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list's modes are overridden with the effective ones from
                    // preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back, so the file holds the modes just applied.
                    savePlaylist();
                    if (audioServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                                blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as a load but does not save, since the expand request
                // asked the manager to save, and it ends the refresh animation.
                audioServicePlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610214_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (audioServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.ObviLio.Audio610214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.ObviLio.Audio610214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        Audio610214.this.stopRefreshAnimation();
                        break;
                    default:
                        return;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ObviLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
