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

@SuppressWarnings({"ConstantConditions", "unused", "WeakerAccess"})
public class Audio469746 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;

    // Shared by every instance; isParentReachable asks it whether up navigation can reach a parent
    // activity, passing this activity and the string "material".
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Package-private so other classes can use the same name. Every load, save and expand request
    // here, and the reload intent built for download-then-play, names this one file, so they all
    // read and write the same saved playlist.
    static final String PLAYLIST_FILENAME = "Audio469746_playlist.json";

    // Request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    // Each code doubles as the runtime permission request code and as the value kept in
    // permissionRequestCode. The storage dialog, the write settings screen and
    // onRequestPermissionsResult all map it back to one sound type: 1 ringtone, 2 notification
    // sound, 3 alarm sound.
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    // -1 until onCreate fills in the theme's accent colour.
    int accentColor = -1;

    // Properties
    private int toolbarSwatch;

    // Set at the start of onCreate. onStart registers all four receivers with it and onStop
    // unregisters them, so the receivers only hear broadcasts sent through LocalBroadcastManager
    // inside this process.
    private LocalBroadcastManager broadcastManager;

    // Data
    private Playlist playlist;

    // Media player
    private int primaryColor = -536870913;
    // primaryColor and secondaryColor start at the same fixed value and are replaced in
    // applyThemeColors. primaryColor tints the playback buttons, the texts and any mode indicator
    // that is on; secondaryColor tints the indicators that are off.
    private int secondaryColor = -536870913;
    // Found lazily by setTitleText. playTrack and onStop set it back to null, which also makes
    // updateSeekBar take the title from the service on its next run.
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // updateSeekBar looks this up again on every call, resetProgress looks it up when it is null,
    // and onStop sets it to null.
    private SeekBar seekBar;
    // Service
    private boolean serviceBound = false;
    // bindRequested is set as soon as bindService is called, serviceBound only when the connection
    // arrives. onStart binds only if both are false and onStop unbinds if either is true, so a
    // bind that has not yet connected is still released and is never doubled.
    private boolean bindRequested = false;
    // Taken from the binder's serviceRef in onServiceConnected and cleared only in onDestroy. A
    // disconnect clears serviceBound but not this reference.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    // Holds bindService's return value from onStart and is set true again when the connection
    // arrives. It is cleared on disconnect and in onStop, which unbinds only while it is true.
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingSession;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Started each time the cache service connects and cancelled in onStop; its loops check
    // isCancelled between tracks.
    private CacheRefreshTask cacheTask;
    // Flags
    boolean showingTrackInfo;
    // Inflated when dialog 2 is created. onPrepareDialog fills its sections, and
    // onSaveInstanceState reads the scroll offset of its scroll view.
    private View trackInfoView;
    // Scroll offset of the track info text. onSaveInstanceState captures it only while the dialog
    // is showing, and onPrepareDialog applies it after layout; showTrackInfo resets it to 0 for
    // newly fetched info.
    int trackInfoScrollY;
    // The trackInfo strings hold what dialog 2 shows. showTrackInfo sets them, onSaveInstanceState
    // and onCreate carry them across recreation, and onPrepareDialog hides the heading, line and
    // text of any section whose string is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whose info is being fetched while progress dialog 3 is open. It is saved as a
    // parcelable, and on recreation its presence makes onCreate ask for the saved playlist with a
    // maximum age of 0.
    AudioItem pendingItem;
    // The running fetch for pendingItem. It is cancelled when the progress dialog is cancelled or
    // the activity is destroyed, and cleared by showTrackInfo when results arrive.
    TrackInfoTask trackInfoTask;
    // Volatile, so a write from another thread is seen by the UI thread. hasNewBadHtml compares a
    // stream uri with it, and a live stream whose uri matches gets empty metadata instead of a new
    // fetch. It is kept in the saved instance state.
    volatile String lastBadHtml;
    // Action bar items
    private boolean playlistExpandable;
    // When true and no auto play track is waiting, refreshAdapter plays track 0 if the service is
    // stopped, or paused on another playlist, while the audio connection plays it without that
    // check. Both then clear the flag, and onCreate starts it at false.
    private boolean refreshPending;
    // Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
    // after onPause, and cleared in onPause.
    private boolean retainingInstance;
    // Recycler views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Non-null only while the options menu keeps its refresh item. showRefreshItem and
    // hideRefreshItem expand and collapse its action view, and onStop collapses it.
    private MenuItem refreshMenuItem;
    // Remembers a showRefreshItem call made before the menu existed. onCreateOptionsMenu replays
    // it, and it is kept across recreation.
    private boolean progressWhenReady;
    // Set for playlists that can be expanded. onCreateOptionsMenu keeps the refresh item only
    // while it is true, and it is kept across recreation.
    private boolean refreshNeeded;
    // Last text given to setTitleText, recorded even when the view is missing. Comparing it with
    // the no_track string decides whether updateSeekBar and the state receiver may replace or
    // blank the title.
    private String statusText;
    // Both are -1 while no sound request is pending. They carry the chosen request code and
    // playlist position across the storage rationale dialog, the write settings screen and the
    // runtime permission result, and the paths that end a request put them back to -1.
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;
    // Read again from PodcastPreferences on each onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // Made once by showToast and then reused, so each message goes through setText and show on the
    // same Toast.
    private Toast toast = null;
    // These flags gate both the row context menu entries and their handling in
    // onContextItemSelected, so an action whose flag is false is ignored even if its item is
    // selected.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private int displayRotation = -1;
    // Track index from the AutoPlayTrack intent extra, -1 for none. It is played once both the
    // playlist and the service exist, by refreshAdapter or by the audio connection, and then set
    // back to -1 so it is tried only once.
    private int autoPlayTrack = -1;

    // Below API 23 (M) there is no runtime check for writing system settings, so the result is
    // true. From M on, Settings.System.canWrite reports whether the user granted it.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    // A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE gives false.
    // False hides the ringtone menu entry and makes setAsSound refuse a ringtone.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.ObviLio.Audio469746.PlaylistManager.action.SAVE", null,
            this, Audio469746_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the action and the file name, so the playlist object is handed
        // over through this static setter before the service is started.
        Audio469746_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    // False when either the service or the local playlist is missing; otherwise the result of
    // isSamePlaylist against the service's playlist. Controls use it to choose between driving the
    // service and only moving the local list, and the audio receiver drops every broadcast while
    // it is false.
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }
    /***
     * Loads the playlist (if possible).
     * @param maxAgeMillisecs  The maximum age of the file, in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Results are handled by PlaylistManagerReceiver: PLAYLIST_LOADED adopts the loaded
        // playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist. onCreate passes 0 while
        // track info was in progress and 86400000 ms (24 hours) otherwise; onRestart also passes
        // 24 hours.
        Intent intent = new Intent(
            "com.ObviLio.Audio469746.PlaylistManager.action.LOAD", null,
            this, Audio469746_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    // Throws IllegalArgumentException for any value other than the three RingtoneManager types;
    // every caller here passes one of those three.
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }
    // Builds an empty playlist carrying the key, the current effective modes and this class name,
    // and hands it to the manager through the static setter. It then asks the manager to fill the
    // playlist from the four resource arrays and save it. A PLAYLIST_EXPANDED broadcast, or an
    // ERROR with ERROR_EXPANDING, collapses the refresh item this method expands.
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.ObviLio.Audio469746.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio469746_PlaylistManager.class);
        // The same key onCreate uses when it builds the playlist directly from resources.
        String playlistKey = "Audio469746/playlist_15";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = playlistKey;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio469746_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469746_track_files);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469746_track_titles);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469746_track_descriptions);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469746_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }
    // Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
    // back to the saved row. When the playlist and the service both exist, it also starts a
    // pending auto play or refresh play; with either missing, the audio connection does that
    // later.
    private void refreshAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469746)
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A paused track of this same playlist
                // stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the intent's track is tried only on the
                // first run that has both a playlist and a service.
                autoPlayTrack = -1;
            }
            else {
                // No refresh play is pending, so refreshPending is left as it is.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }
    // A preferences file with a fixed name that holds the shuffle and repeat modes. It is separate
    // from the activity's own getPreferences file, which holds the list position.
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    // getSavedRepeatMode returns null only when getPrefs does, since getString falls back to OFF.
    // So the saved mode, or OFF when none is stored, normally wins; the playlist, the service and
    // finally OFF are consulted only when there are no preferences.
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    // Same order as getEffectiveRepeatMode, with SEQUENTIAL as the default when nothing is stored.
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    // Only name() values are written under REPEAT_MODE, so valueOf gets a constant name; any other
    // stored string would throw IllegalArgumentException.
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }
    // Reads listIndex from the activity's own preferences, default 0, as written by
    // saveListPosition. The scroll is skipped while the layout manager does not exist yet.
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    // Stops blinking and forces the time back to visible, so stopping during the invisible phase
    // never leaves it hidden.
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // Started when playback is paused on this playlist, so the frozen current time flashes.
    private void pauseBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }
    private boolean blinkVisible = false;
    // Each run flips the current time view between visible and invisible and toggles blinkVisible.
    // Runs before the view is found do nothing.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });
    // Stores the first completely visible row, using 0 when there is none (for example, an empty
    // list), plus the playlist's player state name and current index. commit writes synchronously,
    // so the values are on disk before onPause returns or a refresh starts.
    private void saveListPosition() {
        if (layoutManager != null) {
            int list_pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_pos == RecyclerView.NO_POSITION) {
                list_pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", list_pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    // With no refresh menu item yet, progressWhenReady is set so onCreateOptionsMenu calls this
    // again once the item exists. Otherwise the item's action view is expanded and the flag
    // cleared.
    private void showRefreshItem() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            pending = true;
        }
        progressWhenReady = pending;
    }
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    // Looks the seek bar up again if it was cleared, then zeroes it and the current time text.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }
    // False without a cache service or for a null or empty name. Otherwise the service maps the
    // name to a path, and the result is true only if that file exists on disk.
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Hands the given playlist to the service, keeping the service's current track when it
     * still plays from the same playlist.
     */
    private void updateServicePlaylist(Playlist pl) {
        // Both callers pass the playlist field as pl. With no playlist in the service, the new one
        // is simply set. When the service holds another object for the same playlist, its current
        // index is carried over as traced below; when it holds a different playlist, the method
        // returns and the service is not touched.
        if (audioService != null && pl != null) {
            Playlist prevPL = audioService.getPlaylist();
            if (prevPL != null) {
                Playlist.syncState();
                // Compared with the playlist field, which is the same object as pl for both
                // callers; an equal object skips the index sync.
                if (!prevPL.isEqualTo((Object) playlist)) {
                    // The service plays a different playlist, so neither its playlist nor its
                    // retry count changes.
                    if (!prevPL.isSamePlaylist(pl)) {
                        return;
                    }
                    // Starts from the old object's index, which is kept only if it still points at
                    // the item the service is actually on.
                    int pos = prevPL.getCurrentIndex();
                    // If the old index is -1, or its item there is not the service's current item,
                    // that current item is looked up in the new list, first by item and then by
                    // uri. For example, found at index 2, pos becomes 2; with no current item pos
                    // becomes -1.
                    if (pos == -1 || !AudioItem.areSame(prevPL.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem pli = audioService.getCurrentItem();
                        if (pli != null) {
                            pos = pl.indexOf(pli);
                            if (pos == -1) {
                                pos = pl.indexOfUri(pli.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    // An index the new list does not hold, including -1, leaves the new list's own
                    // current index unchanged.
                    if (pl.isValidIndex(pos)) {
                        pl.setCurrentIndex(pos);
                    }
                }
                // The service's playback state is copied onto the new object before that object
                // replaces the old one.
                pl.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            // Each playlist hand-off to the service in this activity resets its retry count to 0.
            audioService.retryCount = 0;
        }
    }
    // When the service is absent or on another playlist, every control goes idle with the no_track
    // title. Otherwise the bar, the times and the title come from the service. The seek listener
    // is set again on each call, and a playing track schedules progressRunnable one second later.
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when titleView was cleared (by
                    // playTrack or onStop) or the status is missing or no_track, so a title set by
                    // a broadcast is not overwritten on every refresh.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                     }
                    String str = "";
                    int pos = audioService.getCurrentPosition();
                    // -1 stands for an unknown position, shown as 0:00 with the bar at 0; the
                    // duration below is handled the same way.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        str = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTimeText(str);
                    str = "";
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        str = TimeFormatter.format(pos);
                    } else {
                        str = "0:00";
                    }
                    setTotalTimeText(str);
                    // progressRunnable reschedules itself every second while the service plays, so
                    // this starts the periodic refresh.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls from the receivers and from
                        // progressRunnable report fromUser as false and would otherwise seek to
                        // the position playback already has. Off this playlist, only the time text
                        // follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    // Example: title Song, artist Band, no album and year 1999 give "Song (Band, 1999)"; with only
    // an album, "Song (Album)". A shareable uri is then added after a space. An item with no title
    // falls back to its uri alone, without the shareable check.
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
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
                nowPlaying = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Wrapped in listening_to only when nowPlaying is not empty (a null item, or no title and
        // no uri, give an empty string).
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }
    // Exactly one of play and pause is visible: pause only when playing is true and the service
    // plays this playlist, play in every other case. Both buttons are found lazily if onCreate did
    // not find them.
    private void updatePlayPauseButtons(boolean playing) {
        boolean ok_to_play = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ok_to_play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ok_to_play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // Moves the local index first, then reads the item through the adapter, so nothing plays
    // before the adapter exists or when it has no item at that index. A bound service gets the
    // playlist, with retries reset and keep position off, and then a play action carrying the
    // index.
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (this.audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setKeepPosition(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next updateSeekBar takes the new track's title from the service.
                titleView = null;
                // Not yet connected: binding with the same play intent makes the connection run
                // updateSeekBar once it arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }
    // Always returns "audio_event".
    private static String getEventAction() {
        String eventAction = "Audio".toLowerCase() + "_event";
        return eventAction;
    }
    // Null or empty messages show nothing. Otherwise one Toast is created on first use and its
    // text replaced, so a quick series of taps shows the latest message.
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
    // SHUFFLE only recolours the existing drawable with primaryColor. SEQUENTIAL and any other
    // value reset the shuffle drawable and use secondaryColor. A missing button makes this do
    // nothing.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    // Sets the mode on the local playlist and on the service's playlist, then updates the
    // indicator, stores the mode under PLAYLIST_MODE and shows the message if there is one.
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Turning shuffle on reshuffles the local list at once and redraws the rows in their
            // new order.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder says it differs from the
                // local one; with no local playlist it is always reshuffled.
                boolean sameOrder = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        // Stored so getEffectiveShuffleMode returns the new mode on the next call, including after
        // a restart.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    // OFF and unknown values show the plain repeat drawable in secondaryColor. ONE_TRACK shows the
    // repeat-one drawable and ALL_TRACKS the plain one, both in primaryColor.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int colorOn = primaryColor;
            int colorOff = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    // Updates the service, the local playlist, the indicator and the REPEAT_MODE preference in
    // that order, so the next getEffectiveRepeatMode returns the new mode. It then shows the
    // message if there is one.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    // Receives the fetched item and metadata, possibly off the UI thread. The task and pending
    // item are cleared at once. The dialog work is posted to uiHandler, which removes progress
    // dialog 3, fills the trackInfo fields and shows dialog 2.
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Only metadata other than the shared empty instance adds the stream title and
                    // listener status. Otherwise the title is the item's own, and the status
                    // section stays empty and hidden.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Example: item title Radio with stream title News gives Radio, a blank
                        // line, then News.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle += eol + eol + metadata.getStreamTitle();
                        }
                        String status;
                        // A nonzero status reads as online and 0 as offline. Current and unique
                        // listeners share one line, followed by separate peak, max and bitrate
                        // lines.
                        status = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections are hidden
                    // in dialog 2 for any track shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }
    // A swatch of -1 leaves the controls' background as it is. The theme value is passed on as the
    // toolbar text colour, where -1 again means derive it from the toolbar theme.
    @Override
    protected void onToolbarSwatchReady(int swatch, int theme) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(theme);
    }
    // With -1, primaryColor becomes the toolbar theme's text colour, or keeps its old value when
    // no toolbar theme resolves. secondaryColor is derived from primaryColor through the toolbar
    // theme, or equals it without one. Play, pause, prev, next, the title and both time texts get
    // primaryColor; the shuffle and repeat indicators get secondaryColor.
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeResId;
            toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                primaryColor = toolbarTextColor;
            }
        }
        else {
            primaryColor = toolbarTextColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackDuration = (TextView)findViewById(R.id.time_total);
        if (trackDuration != null) {
            trackDuration.setTextColor(primaryColor);
        }
    }
    // True for a non-null uri that differs from lastBadHtml; a null uri gives false.
    private boolean hasNewBadHtml(String uri) {
        boolean result = (uri != null && !uri.equals(lastBadHtml));
        return result;
    }
    // Checks in order: external storage mounted, a playlist, an item at the position, not a live
    // stream, and telephony when the type is a ringtone. Each failure shows a long toast naming
    // the problem. On success it starts SetRingtoneService with the item, the playlist folder and
    // the RingtoneManager type; SetRingtoneReceiver is registered for that service's broadcasts.
    private void setAsSound(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    // Stores the request code and position first, because the dialog callbacks and
    // onRequestPermissionsResult read them from the fields. Without storage permission it shows a
    // rationale dialog or asks directly; with it, it calls setAsSound at once and clears the
    // pending state.
    private void requestRingtonePermission(final int requestCode,
                                           final int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field rather than the parameter; the field still
                                    // holds requestCode, because only this dialog's own negative
                                    // and cancel paths clear it.
                                    ActivityCompat.requestPermissions(Audio469746.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 select ringtone, notification sound and alarm sound.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(position,  RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingPosition = -1;
        }

    }
    // Used when canWriteSettings is false. Yes opens the system write settings screen with request
    // code 50, and onActivityResult then goes on to the storage permission; no or cancel clears
    // the pending state.
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ObviLio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingPosition =  -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }
    // Request code 50 comes back from the write settings screen. If writing is now allowed and a
    // request is pending, the flow goes on to the storage permission with the stored values;
    // otherwise the pending state is cleared. Position 0 is valid, so only -1 counts as none.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.pendingPosition != -1) {
                        requestRingtonePermission(this.permissionRequestCode, this.pendingPosition);
                    }
                }
                else {
                    this.permissionRequestCode = -1;
                    this.pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // Yes and no share one listener, which tells them apart by its which argument. Dismissing the
    // dialog goes to the cancel listener instead.
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Pause and stop appear only for the current
        // track of the playlist the service plays, and download entries only for downloadable
        // items that are not live streams. A null item gets the generic title and no track info or
        // download entries, but the other entries still appear.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids are 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 15
                // play, 16 pause, 17 stop, 18 reset, and for a downloadable track 11 download then
                // play, 12 download, 13 cancel download, 19 delete download.
                // Each item id is the playlist position, which onContextItemSelected reads back.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    // Play hands the playlist to the service and starts the current index, or 0 without a
    // playlist. Pause and stop go straight to the service. Prev and next drive the service only
    // while it plays this playlist; otherwise they only move the local index and redraw. Shuffle
    // toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ObviLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode, so a saved mode counts even before the playlist
            // has loaded.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (getEffectiveRepeatMode()) {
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

    // The item id is the playlist position stored by onCreateRowContextMenu, and -1 goes straight
    // to super. Each group id selects one action. Unknown groups also go to super, and a known one
    // returns true even when its guards skipped the action.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens progress dialog 3; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // The write settings permission comes first. When it is missing, its grant
                    // leads through onActivityResult to the storage permission and then to
                    // setAsSound.
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION_REQUEST, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String nowPlaying = buildNowPlayingText(trackItem);
                            // An empty text, for an item with neither title nor uri, falls back to
                            // the listening_to text with the app name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download then play: a PendingIntent for the audio service's play action is passed to
            // the cache service as its autoplay intent, either directly when bound or inside a
            // DOWNLOAD intent. It carries the track index, playlist id, manager prefix, title, and
            // a PendingIntent that loads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep PendingIntents for
                        // different tracks apart. PendingIntents whose intents match in action,
                        // data and component and that share a request code are treated as the
                        // same, and extras do not count in that match.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio469746_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                        }
                        // Built by the manager for the same playlist file and wrapped in its own
                        // PendingIntent with a separate fresh request code.
                        Intent loadIntent = Audio469746_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Play sets the position as current and starts it through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track, so they never touch another playlist's playback.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Reset on the service's current track seeks to 0 and zeroes the cached progress. On
            // any other track only the cached progress is zeroed, which needs the cache service.
            // Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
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
            // Delete goes through the bound cache service when there is one, otherwise through a
            // DELETE intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ObviLio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ObviLio.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventAction();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    // Registered in onStart for the ringtone service's success and error broadcasts, and
    // unregistered in onStop.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ObviLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Runs on the UI thread for the audio service's local broadcasts and updates the controls.
    // Every broadcast is dropped while the service plays some other playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change updates the controls for that state and then redraws every row.
            // valueOf needs the state extra to be one of the PlaybackState names.
            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the service's title and the pause button right away and
                    // zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes progress, shows play, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing refreshes the whole bar, which also schedules progressRunnable.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Paused shows play and starts the blinker, so the frozen time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseBlinker();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and the time text; they are skipped while the seek bar
            // has not been found.
            if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                return;
            }
            // An empty text becomes no_track. While the service is stopped and the title is not
            // no_track, the new text is replaced by a blank title, matching the Stopped case.
            if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitleText(title);
                return;
            }
            if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message replaces the title; a null message leaves the title as it
            // is.
            if ("com.ObviLio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Registered in onStart for the cache service's status change broadcasts.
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

    // Handles the playlist manager's answers. Loaded and expanded playlists replace the field,
    // take the effective repeat and shuffle modes, are synced with the service and shown.
    // PLAYLIST_NOT_LOADED falls back to expanding from resources, and an expanding error collapses
    // the refresh item.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String action = intent.getAction();
            if ("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist field before it is replaced. It is also true
                // when the service has no playlist yet, and false without a service.
                samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the field changes, so without preferences they still come
                // from the old playlist.
                Playlist.RepeatMode rmode = getEffectiveRepeatMode();
                Playlist.ShuffleMode smode = getEffectiveShuffleMode();
                Playlist pl = Audio469746_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    // Update the saved file
                    savePlaylist();
                    // When the service was on the old playlist or had none, it now gets the new
                    // object, even if updateServicePlaylist has already set it.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseBlinker();
                    }
                }
                return;
            }
            if ("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it from the resources instead.
                expandPlaylist();
                return;
            }
            // The same steps as for a loaded playlist, without the save and without the seek bar
            // refresh. The expand request itself asked the manager to save after expanding.
            if ("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode rmode = getEffectiveRepeatMode();
                Playlist.ShuffleMode smode = getEffectiveShuffleMode();
                Playlist pl = Audio469746_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Collapses the refresh item even when no playlist came back.
                hideRefreshItem();
                return;
            }
            if ("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR_EXPANDING has an effect; valueOf needs the status extra to be a
            // PlaylistStatus name.
            if ("com.ObviLio.Audio469746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    // Reconciles the cache service's records for each track with the current playlist on a
    // background thread, reading the activity's fields directly. It returns whether anything
    // changed so onPostExecute can redraw. The activity must be assigned before execute. The loops
    // check isCancelled before each track, so the cancel in onStop ends them early.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio469746 activity;

        @Override
        protected Boolean doInBackground(Void... useless) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The two CacheSettings switches: whether cached files count at all, and whether
                // queued downloads are started here.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSame = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // mi only matters when isSame is true; every use of samePosition below is
                    // paired with isSame.
                    AudioItem mi = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem item = currentPlaylist.getItem(j);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean samePosition = item.isSameTrack(mi);
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(trackUri);
                                // A pinned item keeps its flag only while caching is on and its
                                // file exists.
                                if (ci.pinned) {
                                    if (!(autoCache && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto download on, a queued track that is downloadable and
                                // not a live stream is started here.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSame || !samePosition)) {
                                    // A playing or streaming mark on any track that is not the
                                    // service's current one becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left as it is.
                            if (isSame && samePosition) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(trackUri, state);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pinned and downloaded reconciliation
                    // runs and play states are left alone.
                    int trackCount = currentPlaylist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem item = currentPlaylist.getItem(j);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(trackUri);
                                if (ci.pinned) {
                                    if (autoCache && activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackUri, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dataChanged;
        }
        /**
         * A cancelled task does nothing; otherwise rows are redrawn only if some record changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
            // Ignored
        }
    }
    // On connect, the controls are refreshed before the playlists are synced. A service with no
    // playlist or an empty one gets ours. If it holds the same playlist, the activity adopts the
    // service's object, so both share it together with its index and state; a different playlist
    // is left alone. A pending auto play or refresh play then starts.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refresh the controls before syncing playlists. A paused service on this playlist
            // also starts the blinker.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                pauseBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist == null || savedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                else {
                    boolean samePlaylist = playlist.isSamePlaylist(savedPlaylist);
                    if (samePlaylist) {
                        playlist = savedPlaylist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                }

                // autoPlayTrack takes precedence over a refresh play, and both flags are cleared
                // after one play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    // On connect, the service's current file is set to the shared cache file, and the
    // activity-specific file name is passed to mergeAndDelete before the refresh task starts. The
    // task therefore reads the records after that step.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio469746_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio469746.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingSession = null;
        }
    };

    // Reads the position once a second while the service plays and stops rescheduling itself once
    // it no longer plays. With no service or seek bar it stops at once.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                String posText = "";
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    posText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    posText = "0:00";
                }
                setCurrentTimeText(posText);
                // Each run schedules at most one follow-up, so the refresh chain ends as soon as
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // Created with the activity on the main thread, so runnables posted from fetch callbacks run
    // there.
    private final Handler uiHandler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469746_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //************************************************************************
    // Standard Lifecycle Methods
    //************************************************************************

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        // Cleared on every pause, so it is true only between
        // onRetainCustomNonConfigurationInstance and the next pause.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Cancels a running track info fetch and drops the pending item and the service reference
    // before the superclass tears down.
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Managed dialogs: 2 is the track info alert, and 3 is the indeterminate progress shown while
    // info is fetched. Each is built once and refilled by onPrepareDialog before every show;
    // removeDialog(3) makes the next showDialog(3) build a fresh one and rerun the fetch.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK or cancel clears showingTrackInfo, so onPrepareDialog stops filling
                        // the view and onSaveInstanceState stops saving its scroll.
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch; with no task running,
                        // the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    // Dialog 2 copies the trackInfo fields into the view while showingTrackInfo is true. Dialog 3
    // starts the fetch that fits pendingItem: stream metadata for a live stream, asset file info
    // for an asset, otherwise an HTML fetch. With no pending item, it posts ClearPendingRunnable
    // instead.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Example: an empty artist hides the artist heading, its line and its text.
                    // The album, year, stream status and description sections follow the same
                    // rule.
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
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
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
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem ae = pendingItem;
                    if (ae.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml is not fetched again; the dialog
                        // opens with the item's own title and no status.
                        if (hasNewBadHtml(ae.uri)) {
                            pendingItem = ae;
                            StreamMetadataCallback callback = new StreamMetadataCallback(this, ae);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{ae.uri});
                        }
                        else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(ae, metadata);
                        }
                    }
                    else {
                        pendingItem = ae;
                        MetadataCallback callback = new MetadataCallback(this, ae);
                        // An asset task gets an AssetFileDescriptor. With a playlist folder the
                        // asset path is folder/uri; for example, folder sounds and uri a.mp3 give
                        // sounds/a.mp3.
                        if (ae.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = ae.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String itemUri = uri;
                                if (folder != null && !"".equals(folder)) {
                                    itemUri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(itemUri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio469746AssetErrorRunnable(this, ae));
                                }
                            }
                        }
                        else {
                            HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{ae.uri});
                        }
                    }
                }
                else {
                    if (uiHandler != null) {
                        uiHandler.post(new ClearPendingRunnable(this));
                    }
                }
                break;
        }
    }
    // Binds the audio service once, binds the cache service, registers each receiver only if
    // onStop cleared it, and finally refreshes the bar. The receivers are called on the UI thread
    // through LocalBroadcastManager.
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter;
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 0, and connection results go to
        // audioServiceConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache refresh task
        if (!cacheBound) {
            // cacheBound is false if the service could not be bound, so the next onStart tries
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            filter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ObviLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ObviLio.Audio469746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ObviLio.Audio469746.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    // Saves a playlist that can be expanded unless the manager is already saving, cancels the
    // cache task, unbinds both services, unregisters all receivers and drops the cached title and
    // seek bar views. The audioService reference itself is kept until onDestroy.
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio469746_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    // For a playlist that can be expanded, a restart refreshes ads and follows the manager's
    // stored status. EXPANDED expands again, and SAVED reloads the saved file with a maximum age
    // of one day (86400000 ms); other statuses do nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status;
            status = Audio469746_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // An empty grantResults, as when the request is interrupted, counts as denied. The pending
    // state is cleared for every request code, including codes passed on to super.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingPosition = -1;
    }
    // Everything saved here is read back in onCreate, not in onRestoreInstanceState. The scroll
    // offset is stored only while dialog 2 shows, so in other cases onCreate restores 0.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we're being temporarily destroyed during a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // Share is always shown as an action with its icon, or removed when disabled. The refresh item
    // stays only for playlists that can be expanded, and it replays a spinner request made before
    // the menu existed.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem code = null;
            code = menu.findItem(R.id.share);
            if (code != null) {
                code.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (code != null) {
                    code.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    code.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }
    // Runs before each menu display and checks the submenu entries that match the effective
    // shuffle and repeat modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
    // entry.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int subid;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subid = R.id.shuffle_mode_off;
                }
                else {
                    subid = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(subid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int subid = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(subid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Share builds its text from the service's current track, or else from the local current item,
    // and otherwise falls back to the app name. The shuffle items leave handled false, so super
    // still receives them; the repeat items act only when there is a playlist.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // With a track in the service, its now playing text is used unless it reads
                // no_track, and a shareable uri is added after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String displayedTitle = audioService.getNowPlayingText();
                    if (displayedTitle != null && displayedTitle.length() > 0 &&
                        !displayedTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, displayedTitle);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playlistItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position first, so refreshAdapter can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Sets up the controls and the list, restores saved state, then gets the playlist. When the
    // manager is not already loading, a playlist that can be expanded is loaded from its saved
    // file, and any other playlist is built from resources and shown at once. When the manager is
    // loading, only the flags and the spinner are set here, and the playlist comes later through
    // PlaylistManagerReceiver.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469746_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton butt = (ImageButton)findViewById(R.id.prev);
        if (butt != null) {
            butt.setOnClickListener(this);
        }
        butt = (ImageButton)findViewById(R.id.next);
        if (butt != null) {
            butt.setOnClickListener(this);
        }
        butt = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (butt != null) {
            butt.setOnClickListener(this);
        }
        butt = (ImageButton)findViewById(R.id.indicator_repeat);
        if (butt != null) {
            butt.setOnClickListener(this);
        }

        // The result of findViewById is used without a null check, so audio_main must contain the
        // recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when a track info fetch was under way before recreation; it later forces a maximum
        // age of 0 on the playlist load.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        boolean loading = Audio469746_PlaylistManager.isLoading(this);
        refreshPending = false;
        // 0 while track info was showing or being fetched; otherwise 86400000 ms, which is 24
        // hours.
        long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
        if (!loading) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio469746_track_types, R.array.Audio469746_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the same key expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio469746/playlist_15";
                builder = builder.fromResources(this, R.array.Audio469746_track_files,
                    R.array.Audio469746_track_titles, R.array.Audio469746_track_descriptions,
                    R.array.Audio469746_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // When the manager is already loading, the flags are computed only on a fresh start,
            // since saved state has already restored them. An expand in progress shows the refresh
            // item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469746_track_types, R.array.Audio469746_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio469746_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Automatically adjust the volume to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Register advertisements
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's text colour.
        int colorOn = -1;
        applyThemeColors(colorOn);
    }
}
