/*
 * Runs a music-player screen: a RecyclerView lists the tracks of a Playlist, and a control bar
 * (play, pause, previous, next, shuffle, repeat, seek bar, time labels) both shows and drives a
 * bound AudioService. onStart binds that service and an AudioCacheService and registers local
 * broadcast receivers, and onStop undoes all of it. The service references stay null until the
 * connections fire, which is why handlers test them before use. The playlist is built straight
 * from resource arrays, or, when it is expandable, comes from Audio459097_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts swap in a new Playlist and push it to the playback service. A
 * per-row context menu sets sounds after permission checks, shares, shows fetched track info and
 * drives downloads, while shuffle and repeat modes persist in SharedPreferences.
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

public class Audio459097 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so all instances share it; only isParentReachable uses it, asking whether up
     * navigation is possible under the "material" style.
     */
    private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAccentColor.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, carries the sound type (1 ringtone, 2 notification, 3
     * alarm) and the row index across a permission request or a visit to the write-settings
     * screen. A value of -1 in either means nothing is pending, and each path resets both to -1
     * when it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Icon and text tints for the control bar. applyThemeColors replaces both, and the shuffle and
     * repeat indicators use inactiveColor while their mode is off.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    private int toolbarColor;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * One-shot request to start track 0 once both the playlist and the service are available;
     * onServiceConnected and refreshTrackList clear it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the track list must be expanded by the playlist manager service rather than built
     * locally. onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spin was requested before the options menu existed; onCreateOptionsMenu
     * starts the spin then, and both startRefreshSpin and stopRefreshSpin clear it.
     */
    private boolean progressPending;
    /**
     * serviceBound means connected, and serviceBinding means a bind was issued. onStop unbinds
     * when either is set, so a bind that has not connected yet is still released, and onStart
     * skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareOption = true;
    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1. isNewBadHtml
     * compares against it so the same stream is not fetched again. It is volatile because a fetch
     * callback writes it and the UI path reads it.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields hold the text of the info dialog (id 2). They are set before
     * showDialog(2), read in onPrepareDialog and saved in onSaveInstanceState, so the dialog can
     * be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * and a non-null restored value marks a fetch that was in progress.
     */
    AudioItem pendingItem;
    /**
     * Fetch task behind dialog 3. Cancelling that dialog or destroying the activity cancels it,
     * and completion or failure paths set it back to null.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    private String statusText;
    private int displayRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configChanging;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1. It is played
     * once, when the service connects or the list is refreshed with a bound service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    /**
     * Connection to AudioService. When connected, it reconciles the activity's playlist with the
     * one the service holds and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and the result may still be null,
            // so the steps below check audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called first so the controls reflect the service state at once, even if the playlist
            // steps below find nothing to do.
            refreshPlayerControls();
            // A paused track from this same playlist makes the current time blink, matching the
            // state shown after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // The steps below only run once a playlist exists. If it arrives later,
            // PlaylistManagerReceiver does the same hand-over through syncServicePlaylist.
            if (playlist != null) {
                if (audioService != null) {
                    // If the service already holds a non-empty copy of the same playlist, the
                    // activity adopts that object, so it sees the service's current index and
                    // playback state. A different playlist in the service is left alone.
                    Playlist playlistCopy = audioService.getPlaylist();
                    if (playlistCopy != null && playlistCopy.size() != 0) {
                        if (playlist.isSamePlaylist(playlistCopy)) {
                            playlist = playlistCopy;
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlistCopy);
                            }
                        }
                    } else {
                        // Service has no playlist (null or empty), so it is given the activity's
                        // list, with the retry count reset and no kept position.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                    }

                    // An explicit auto-play index wins over playFirstOnLoad. Both are one-shot and
                    // cleared here, so a later reconnect does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad){
                        playTrackAt(0);
                        playFirstOnLoad = false;
                    }
                }
            }
            // Run last because getShuffleMode and getRepeatMode may fall back to the service's
            // modes, which are only reachable now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. It sets "audio_cache.dat" as the current file, merges the
     * older "Audio459097_cache.dat" into it, and only then starts a CacheSyncTask, so the sync
     * sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio459097_cache.dat");
            // The task reads playlist, cacheService and audioService through its activity field,
            // so that field must be set before execute. onStop cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio459097.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and the callback. cacheService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheCallback;
    /**
     * While paused, each tick flips the current-time label between visible and invisible.
     * stopBlinking stops the ticks and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and the time label. It reposts itself every
     * 1000 ms only while the service reports playing, so it stops on its own after a pause or
     * stop. refreshPlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means none is known; the label then reads 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds share text for an item, for example title "Song", album "A", year "Y" giving "Song
     * (A, Y)". With only artist "B" and year "Y" the result is "Song (B, Y)", and with none of the
     * three it is just "Song". If the item has a shareable uri, a space and the uri are appended.
     * A blank title falls back to the bare uri.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear =  year != null && year.length() > 0;
                // The parenthesised part lists album, artist and year in that order, joined by ",
                // ", and leaves out any that are null or empty.
                if (includeAlbum || includeArtist || includeYear) {
                    title += " (";
                    if (includeAlbum) {
                        title += album;
                        if (includeArtist) {
                            title += ", " + artist;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeArtist) {
                        title += artist;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string. A null item, or one with neither
        // title nor uri, gives an empty string.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Negative indices (such as a row with no adapter position) are ignored. Otherwise the track
     * starts at once.
     */
    @Override
    public void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The item id carries the row index and the group id carries the
     * action, which onContextItemSelected switches on. An index that is out of range adds nothing.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, since setTrackAsType
            // also refuses ringtones without one.
            if (allowRingtone) {
                if (hasPhoneService()) {
                    menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotificationSound) {
                menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(Menu.FIRST + 14, index, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row the service is currently on, and only
            // when the service holds this playlist.
            if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                menu.add(Menu.FIRST + 15, index, 0, R.string.audio_context_menu_pause);
                menu.add(Menu.FIRST + 16, index, 0, R.string.audio_context_menu_stop);
            }
            menu.add(Menu.FIRST + 17, index, 0, R.string.audio_context_menu_reset);
            // Download actions apply only to downloadable items that are not live streams; the
            // same test is repeated in the handler.
            if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                menu.add(Menu.FIRST + 10, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(Menu.FIRST + 11, index, 0, R.string.audio_context_menu_download);
                menu.add(Menu.FIRST + 12, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(Menu.FIRST + 18, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio459097_activity_title);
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
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation depends on themeChecker's answer for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen, opened with request code 50 by
     * requestWriteSettingsThenSet. If the permission is now granted and a request is pending, it
     * continues with setTrackAsSound, which may still ask for storage permission. If the
     * permission was refused, the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returning from the system "modify system settings" screen
            case 50: {
                // When permission is granted but nothing is pending, nothing happens and the
                // pending fields keep their -1 values.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles control-bar clicks. Play, pause and stop act only with a bound service. Previous and
     * next go through the service when it holds this playlist, and otherwise only move the local
     * selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // The action strings come from the service instance, and the class comes from
                    // audioService.getClass(), so the intent reaches the running service. The
                    // track is the playlist's current index, or 0 without a playlist.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ObviLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // Without a service playing this list, the step only changes which row is current
                // and redraws the list. No audio starts.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }  else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast announces the new
                // state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                }
            }
        }
    }

    /**
     * Runs a row context-menu action. The row index arrives as the item id and the action as the
     * group id, matching onCreateRowContextMenu. Groups not listed fall to the superclass. Every
     * handled group returns true, even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items not built by the row menu carry id -1 and are passed on untouched.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case Menu.FIRST:
                // Sound types 1, 2 and 3 map to ringtone, notification and alarm. Without the
                // write-settings permission, the user is first sent to the system screen, and
                // onActivityResult resumes the request.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;

            case Menu.FIRST + 1:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;

            case Menu.FIRST + 2:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;

            case Menu.FIRST + 3:
                if (allowShare) {
                    // share stays null on any failure, so no chooser starts after an error toast.
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = nowPlayingText(audioItem);
                            // nowPlayingText returns an empty string for an item with neither
                            // title nor uri, and then the app name is used instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Set before showDialog(3), because onPrepareDialog case 3 reads
                        // pendingItem to decide which fetch to start.
                        pendingItem = audioItem;
                        // progress dialog while the track info is fetched
                        showDialog(3);
                    }
                }

                break;

            // Download-and-play: builds a PendingIntent that plays this row in this playlist. The
            // cache service fires it once the file is ready, for example row 4 of the playlist
            // whose id is put in PLAYLIST_ID.
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play intent and the load intent stay distinct and do not replace earlier
                        // ones.
                        int id = RequestCodes.next();
                        PendingIntent playIntent = null;
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ObviLio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.ObviLio.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX", Audio459097_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ObviLio.extra.TITLE", title);
                        }
                        // The play intent also carries a pending LOAD intent for the saved
                        // playlist file, so the service can ask the manager to reload that list.
                        Intent loadPlaylistIntent = Audio459097_PlaylistManager.createLoadIntent(this, "Audio459097_playlist.json");
                        PendingIntent loadPlaylistPending = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        intent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
                        playIntent = PendingIntent.getService(this, id, intent, 0);
                        if (playIntent != null) {
                            // With a bound cache service the download starts by a direct call.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                            // and hands it the same play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Plain download with no autoplay, under the same downloadable, non-live check as
            // above.
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // Cancel works only through a bound cache service; without one the action does
            // nothing.
            case Menu.FIRST + 12:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            
            // Groups 13 and 14 both start the row's track.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only if the service holds this same playlist and is on this row,
            // so a stale menu cannot pause another track.
            case Menu.FIRST + 15:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case Menu.FIRST + 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Reset rewinds the row. For the service's current track it seeks to 0 and clears the
            // stored progress. For any other row only the cache service's progress is cleared. The
            // list is redrawn only if something changed.
            case Menu.FIRST + 17:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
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

            // Delete goes to the bound cache service, or else through a DELETE intent that starts
            // it.
            case Menu.FIRST + 18:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ObviLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons, restores the dialog,
     * status and refresh state, then obtains the playlist, either building it from resources or
     * leaving it to the playlist manager service. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio459097_activity_title);

        // The control bar is inflated from a ViewStub first, so the findViewById calls below can
        // find the play, pause and other buttons inside it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause fields may already be set by updatePlayPauseButtons, so they are
        // looked up only if still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        // recyclerView is used without a null check here and in later handlers, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still -1, so the value survives any later call.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when a track-info fetch was in progress before recreation, which makes the
        // playlist load below use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved-state keys must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status line is shown again right away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch with an "AutoPlayTrack" extra, for example 2, plays track 2 once the service
        // and the list are ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // If the manager is already loading or expanding, no new request is made here; the
        // playlist is left for PlaylistManagerReceiver to set when the manager broadcasts.
        if (! Audio459097_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager service, which receives the file name and a
            // max age in milliseconds.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio459097_track_types, R.array.Audio459097_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean expandNow = (gettingTrackInfo || showingTrackInfo);
                // The usual max age is 24 × 60 × 60 × 1000 = 86,400,000 ms. It is 0 when a
                // track-info dialog or fetch is being restored.
                loadPlaylist(!expandNow ? 24 * 60 * 60 * 1000L : 0);
            } else {
                // A fixed list is built at once from the four resource arrays, with the stored
                // shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio459097/playlist_7";
                builder = builder.fromResources(this, R.array.Audio459097_track_files, R.array.Audio459097_track_titles,
                        R.array.Audio459097_track_descriptions, R.array.Audio459097_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh flags are recomputed. After
            // recreation, the saved values from above are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio459097_track_types, R.array.Audio459097_track_files);
            }

            // The spinner starts, or is deferred until the menu exists, while an expansion is
            // running.
            if (Audio459097_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no toolbar colour yet, so the text colour of the toolbar theme is used;
        // onToolbarSwatchReady applies the final colours later.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track-info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is the fetch progress
     * dialog. Both are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // track info dialog
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog by OK or by cancel clears showingTrackInfo, so
                        // the state saved afterwards no longer asks to show it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // progress dialog while the track info is fetched
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one. With no task running, the cancel
                // does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
     * Inflates the options menu. Share is either pinned to the toolbar or removed. Refresh is kept
     * only when refreshNeeded is set, and its item is remembered so startRefreshSpin and
     * stopRefreshSpin can expand and collapse it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed (progressPending) starts now that
            // refreshItem is known.
            if (progressPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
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
     * Cancels any running info fetch and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu items. Refresh, share, the repeat items (when a playlist exists) and
     * stop mark the event as handled. Anything not handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a toast; it does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first, because the expanded list replaces the adapter
            // data and refreshTrackList restores the position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service when it has a track, then from the local
            // playlist's current item, and finally from the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The service's now-playing text is skipped when it is the no_track
                    // placeholder, so "no track" is never shared.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, nowPlayingTitle);
                    }
                    // A shareable uri of the current item is appended after a space, or stands
                    // alone if there is no title text.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only reached when the service has no track. A current index of -1 means no
                    // row is selected.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = nowPlayingText(currentItem);
                }
                // Both sources gave nothing, so the share reads "listening to" plus the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The menu's shuffle and repeat items pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position on every pause, so a return to the screen scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. Id 2 copies the trackInfo fields into
     * the info layout. Id 3 starts the fetch for pendingItem that will later show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view from onCreateDialog
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // An empty or null title is shown as the track_has_no_title text.
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, stream data, description) has a
                    // heading, a divider line and a text view. All three are shown only when the
                    // string is non-empty, and all three are GONE otherwise.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out and the scroll range is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the info fetch for pendingItem. Live streams fetch stream metadata, assets
            // are read through AssetInfoTask, and other items go through HtmlFetchTask. Each path
            // ends in showTrackInfo or the onTrackInfo callback below.
            case 3:
                // Held in a final local so the callbacks keep the item even after pendingItem is
                // cleared.
                final AudioItem itemCopy = pendingItem;
                if (itemCopy != null) {
                    if (itemCopy.type.isLiveStream()) {
                        // A stream whose URL matches lastBadHtml is not fetched again; its dialog
                        // is shown at once with empty metadata.
                        if (isNewBadHtml(itemCopy.uri)) {
                            pendingItem = itemCopy;
                            MetadataFetchTask.AudioTaskCallback callback = new MetadataFetchTask.AudioTaskCallback() {
                                @Override
                                public void onMetadata(final StreamMetadata metadata) {
                                    showTrackInfo(itemCopy, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 record the URL in lastBadHtml, so the next
                                    // request for this stream skips the fetch.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{itemCopy.uri});
                        } else {
                            showTrackInfo(itemCopy, StreamMetadata.empty());
                        }
                    } else {
                        // For files the callback fills artist, album and year from the TrackInfo
                        // result and closes the progress dialog before showing dialog 2.
                        pendingItem = itemCopy;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // The title and description are the item's own; a track without
                                // tags leaves the other fields empty. The stream section is
                                // cleared because this is not a live stream.
                                trackInfoTitle = itemCopy.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = null;
                                trackInfoDescription = itemCopy.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset paths are relative to the playlist folder, for example folder
                        // "music" and uri "a.mp3" give "music/a.mp3". An empty or null folder
                        // leaves the uri as it is.
                        if (itemCopy.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String assetPath = itemCopy.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                // openFd throws IOException if the asset cannot be opened, which
                                // leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                // On failure the task and item are cleared, and the progress
                                // dialog is removed in a posted runnable rather than from inside
                                // onPrepareDialog.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are handed to HtmlFetchTask with their uri.
                            HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                            metadataTask = htmlTask;
                            htmlTask.execute(new String[]{itemCopy.uri});
                        }
                    }
                } else {
                    // No item is pending, for example after recreation without one, so the
                    // progress dialog is closed, with a toast, instead of fetching anything.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio459097$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current modes. Repeat defaults to the "off" entry
     * unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            Menu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by setTrackAsSound. On a grant, the
     * track in pendingTrackIndex is set as ringtone, notification or alarm.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Brings an expandable list up to date on return: re-expands if the manager status is
     * EXPANDED, or reloads with a 24-hour max age if SAVED. Other statuses, and fixed lists,
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Ads are refreshed only for expandable lists, in the same branch.
            PlaylistStatus playlistStatus = Audio459097_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is stored only while a fetch is in progress, so a restored non-null value
        // means the fetch should resume.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and written, only while the info
        // dialog is shown. onCreate defaults it to 0 otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. onStop undoes each of them, so
     * they exist only between start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start, so a preference change takes effect after
        // returning.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null. onStop unregisters them and sets them back to
        // null, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            filter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ObviLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ObviLio.Audio459097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Resets the controls at once. While audioService is still null this shows the no-track
        // state until the connection arrives.
        this.refreshPlayerControls();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters every
     * receiver and drops cached views, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only if the manager is not already saving or expanding, so a
        // running operation is not overlapped.
        if (playlistExpandable) {
            if (!Audio459097_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        // Cancelled before unbinding, so the task's onPostExecute does not redraw after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind was issued and not yet connected.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        if (this.ringtoneReceiver != null) {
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
        // titleView and seekBar are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A swatch colour of -1 means none was found; the control bar then keeps its background, but
     * the title colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor, either from the given colour or, when it is -1, from the toolbar theme's
     * text colour. inactiveColor is derived from activeColor through the theme's secondary colour.
     * Both are then applied: play, pause, previous, next and the time and title texts use the
     * active tint, while shuffle and repeat use the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.activeColor = color;
        } else {
            int current_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (current_theme_id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, current_theme_id));
                this.activeColor = color;
            }
        }
        // If the theme attribute cannot be resolved, inactiveColor simply equals activeColor.
        this.inactiveColor = activeColor;
        int current_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (current_theme_id != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, current_theme_id), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label text for toasts.
     */
    private String getSetAsLabel(int ringtoneType) {
        int labelResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResourceId = R.string.alarm_sound;
                break;

            // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(labelResourceId);
    }

    /**
     * The three text setters look their view up lazily and do nothing while it is missing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved and shown again
     * after recreation.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (this.titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved list file. maxage is in milliseconds and is passed
     * through unchanged. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.ObviLio.Audio459097.PlaylistManager.action.LOAD", null, this, Audio459097_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio459097_playlist.json");
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ObviLio.Audio459097.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Audio459097_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio459097/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The template playlist (key, modes, owner) is passed through the manager's static
        // setLoadedPlaylist before the service starts, so the manager can find it when the intent
        // arrives.
        Playlist playlist = builder.build();
        Audio459097_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459097_track_files);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459097_track_titles);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459097_track_descriptions);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459097_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio459097_playlist.json");
        // The manager is told to save the file after expanding, which is why the EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshSpin();
    }

    /**
     * Saves the current playlist through the manager. The list is passed through the static
     * setLoadedPlaylist, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ObviLio.Audio459097.PlaylistManager.action.SAVE", null, this, Audio459097_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio459097_playlist.json");
        Audio459097_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Puts playlist into the adapter, creating it on first use with this activity as click and
     * menu listener, restores the scroll position, and then performs any pending auto-play if the
     * service is bound.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459097);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after each data change, so a refreshed list scrolls back to the saved row.
        restoreListPosition();

        if (playlist != null) {
            // Without a bound service the auto-play flags are kept, and onServiceConnected handles
            // them later.
            if (this.audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // A track starts only if the service is stopped, or paused on a different
                    // playlist. A paused track of this same list is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        this.playTrackAt(autoPlayTrack);
                    }
                    // autoPlayTrack is consumed even when the service was busy and nothing
                    // started.
                    autoPlayTrack = -1;
                } else if (playFirstOnLoad) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        this.playTrackAt(0);
                    }
                } else {
                    // With nothing pending, the method returns here and leaves playFirstOnLoad
                    // unchanged.
                    return;
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Shared app-wide preferences for the shuffle and repeat modes; the list position is kept
     * separately in getPreferences.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedShuffleMode returns null only when getAppPrefs gives null. The playlist, then the
     * service, then SEQUENTIAL are fallbacks for that case only.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (this.audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode, and toasts the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE reorders the local list and redraws it. Switching back to
        // SEQUENTIAL only changes the mode field.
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

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder says it differs from
                // playlist. It can be the same object after onServiceConnected adopts it, and then
                // it was already reordered above.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so a following read sees the new mode.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Defaults to SEQUENTIAL. The stored string must be a ShuffleMode constant name, as written by
     * setShuffleMode's mode.name(); otherwise valueOf throws.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: stored value first, and the playlist, service and OFF only
     * when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the icon, stores the
     * name, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Defaults to OFF. Like the shuffle mode, the stored name must match a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and dim it. SHUFFLE only changes the tint to
     * the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
               case SEQUENTIAL:
                   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                   imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                   break;

                case SHUFFLE:
                   imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                   break;

                default:
                   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                   imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                   break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon, and ALL_TRACKS the
     * plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast, so quick mode toggles replace the text of the shown toast instead of
     * queuing new ones.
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
     * Both buttons share one listener, which tells them apart by the which argument. A cancel goes
     * to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio459097.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences. When no row is fully
     * visible (NO_POSITION), 0 is stored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // With a playlist, its player state name and current index are stored as well.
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
     * Always returns "audio_event", the lower-cased "Audio" plus "_event".
     */
    private static String getEventName() {
        String className = "Audio".toLowerCase();
        return className + "_event";
    }

    /**
     * Expands the refresh action view as a spinner. If the menu is not created yet, it records
     * progressPending for onCreateOptionsMenu to pick up.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears a deferred request.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Syncs the control bar with the service. If the service does not hold this playlist,
     * everything resets to the no-track state. Otherwise the seek range, times and title are read
     * from the service, the poller starts and the seek listener is attached.
     */
    private void refreshPlayerControls() {
        // Looked up on each call, because onStop drops the seekBar reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingPlaylist also requires a non-null service and playlist, so the branch below
            // can call audioService directly.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(this.getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Seek bar units are those of getDuration and getCurrentPosition, the same values
            // TimeFormatter formats.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it is missing, unknown or the no_track
                // placeholder, so a status or error message already shown is kept.
                if (this.titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                    this.setTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the 1000 ms poller only while playing; progressUpdater stops itself once
                // playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each refresh and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service holds this playlist. The
                    // label follows the thumb in either case.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // Play and pause visibility follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Only acts once currentTimeView has been looked up, and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from the last failing stream; null gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * True when the service holds the same playlist as the activity, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different version of the same
     * playlist, the service's current track is carried over first. A service on an unrelated
     * playlist is left untouched. With no service list, newPlaylist is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // If the service list is not equal to playlist, the current-track position must be
                // mapped into the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service returns early, without setPlaylist, so
                    // the service keeps what it is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the service's
                    // current item. Otherwise the item is searched in newPlaylist, first as an
                    // object and then by uri. For example, a track at index 3 in the old list may
                    // be found at index 5 in the new one.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the lists were equal.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows dialog 2 for a live stream. The task state is cleared at once, and the dialog fields
     * are filled in a posted runnable that first removes the progress dialog. Artist, album and
     * year are emptied because they do not apply to streams.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Given metadata, the title becomes the item title, a blank line and the
                    // stream title (if non-empty), and the stream section lists the status,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                                : item.title;
                        // Any non-zero metadata.status shows the online text; 0 shows offline.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcast = status
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. The permission request uses soundType as its request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void setTrackAsSound(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        // With the permission already held, the sound is set at once and the pending pair is
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a yes/no dialog comes first. Yes requests the
            // permission, while no or cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(Audio459097.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio459097.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
               case 1:
                   setTrackAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                   break;

                case 2:
                    setTrackAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks that external storage is mounted, that the row is valid, that it is not a live
     * stream, and that a ringtone has a phone radio. Then SetRingtoneService gets the item, the
     * playlist folder and the type. Each failed check shows a toast instead.
     */
    private void setTrackAsType(int contextIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            // An out-of-range index leaves audioItem null and gives the "could not get selected
            // item" toast.
            if (playlist.isValidIndex(contextIndex)) {
                audioItem = playlist.getItem(contextIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type is refused on devices without a phone radio;
                    // notification and alarm sounds still proceed.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below Android M no permission is needed, so this is true. From M on it follows
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) ? false : true;
    }

    /**
     * Records the request and asks the user to grant write-settings access. Yes opens the system
     * screen with request code 50, which onActivityResult handles, while no or cancel clears the
     * pending pair.
     */
    private void requestWriteSettingsThenSet(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(Audio459097.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ObviLio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Selects row index in the local playlist and, with a bound service and a row item, hands the
     * playlist to the service and sends a play intent for that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so index must be an adapter position; a missing
        // adapter or item means nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ObviLio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes refreshPlayerControls take the new now-playing text from
            // the service.
            titleView = null;
            // If the connection was lost, the same play intent is used to bind again, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist,
     * keep the stored modes, sync it into the service and redraw. NOT_LOADED triggers an
     * expansion, and an ERROR during expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's list
                // with the old playlist. It is true when the service has no list or holds the same
                // one.
                boolean resumeServicePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio459097_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list takes the modes from preferences, so a reload does not reset
                    // the user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (resumeServicePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ObviLio.Audio459097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumeServicePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio459097_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (resumeServicePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshSpin();
            } else if ("com.ObviLio.Audio459097.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING changes anything here.
                String statusName = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies playback broadcasts to the control bar: state changes, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another screen's playback does not change this bar.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                   case Preparing:
                       if (audioService != null) {
                           setTitleText(audioService.getNowPlayingText());
                       }
                       // Preparing already shows the pause button and resets the position, before
                       // playback has started.
                       updatePlayPauseButtons(true);
                       stopBlinking();
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setCurrentTimeText("0:00");
                       break;

                    // Stopped resets position and buttons, and blanks the title unless it is the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // An empty title, not no_track, is left after a stop. The NOW_PLAYING
                        // handler below keeps it blank while the service stays stopped.
                        if (statusText != null && ! statusText.equals(Audio459097.this.getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking current-time label; Preparing, Stopped and
                    // Playing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so the current-row marking follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a title other than no_track is shown.
                String nowPlayingText = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio459097.this.getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && ! statusText.equals(Audio459097.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache service's entries for this playlist into line with the cache settings and
     * the current playback, on a background thread, and redraws the rows if anything changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio459097 activity;

        /**
         * The return value is whether any cache entry changed; the loops stop early once the task
         * is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isDirty = false;
            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // alwaysCacheNext comes from CacheSettings.isCacheEnabled and autoPlayNext from
                // CacheSettings.isAutoDownloadEnabled.
                boolean alwaysCacheNext = CacheSettings.isCacheEnabled();
                boolean autoPlayNext = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used, and the
                    // isSameList test below excludes that case anyway.
                    AudioItem serviceItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int itemPos = 0; itemPos < trackCount && ! isCancelled(); itemPos++) {
                        AudioItem playlistItem = playlist.getItem(itemPos);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            boolean isSameService = playlistItem != null && playlistItem.isSameTrack(serviceItem);
                            if (cacheService.hasItem(playlistUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(playlistUrl);
                                // A pinned entry stays pinned only if caching is enabled and its
                                // file still exists on disk; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean deleteCache = true;
                                    if (alwaysCacheNext && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        deleteCache = false;
                                    }
                                    if (deleteCache) {
                                        cacheService.setItemFlag(playlistUrl, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned if caching is enabled
                                    // and its file exists; otherwise its state is set to NONE.
                                    // Either way the list counts as changed.
                                    boolean deleteFile = true;
                                    if (alwaysCacheNext && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        deleteFile = false;
                                    }
                                    if (deleteFile) {
                                        cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setItemFlag(playlistUrl, true);
                                    }
                                    isDirty = true;
                                }
                                // Queued items start downloading when auto-download is on and the
                                // item is downloadable and not live.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (autoPlayNext && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
                                        cacheService.downloadFile(playlistUrl);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is set to STOPPED.
                                    if (!isSameList || !isSameService) {
                                        cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The service's current track then gets STREAMING, PLAYING or PAUSED,
                            // according to the service state.
                            if (isSameList && isSameService) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    /*
                     * Audio service is currently unbound.
                     */
                    int trackCount = playlist.size();
                    // Without a bound service only the pin and download reconciliation runs;
                    // playback states are left as they are.
                    for (int itemPos = 0; itemPos < trackCount && ! isCancelled(); itemPos++) {
                        AudioItem playlistItem = playlist.getItem(itemPos);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            if (cacheService.hasItem(playlistUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(playlistUrl);
                                if (cacheItem.pinned) {
                                    boolean deleteCache = true;
                                    if (alwaysCacheNext && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        deleteCache = false;
                                    }
                                    if (deleteCache) {
                                        cacheService.setItemFlag(playlistUrl, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean deleteFile = true;
                                    if (alwaysCacheNext && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        deleteFile = false;
                                    }
                                    if (deleteFile) {
                                        cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setItemFlag(playlistUrl, true);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCache = cacheService;
            }
            return isDirty;
        }

        /**
         * Redraws the list only if the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            if (! isCancelled()) {
                if (isDirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
