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
 * The activity implements the button click listener and both PlaylistAdapter listener interfaces
 * itself, so refreshPlaylistView passes this three times when it creates the adapter. Row taps
 * then arrive in onPlaylistItemClick, and long-press menus are built by onCreateRowContextMenu.
 */
public class Audio610198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; within this class it is
     * read only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Created by the cache connection each time that service binds. onStop cancels it with
     * interruption and drops it, so a task never outlives the visible period that started it.
     */
    private Audio610198.CacheSyncTask cacheTask;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Until the first
     * connection it is null, which is why nearly every use below is guarded by a null check or by
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True once bindService for the cache service has succeeded, or once it connects. onStop uses
     * it to decide whether to unbind, and onStart uses it to avoid binding twice.
     */
    private boolean cacheBound;
    /**
     * The two flags together stop onStart and playTrackAt from issuing a second bind.
     * serviceBindPending is set when a bind is requested and cleared only in onStop, so while
     * either flag is true onStart skips binding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindPending = false;
    /**
     * The same connection object is passed to both bindService calls and to unbindService in
     * onStop; unbinding needs the very instance that was bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once a bind from onStart or playTrackAt completes. The binder exposes the service
        // through serviceRef, which can yield null, so every use of audioService below
        // checks it. The order is: refresh the playback UI, reconcile the playlists, run any
        // pending auto-play, and redraw the indicators from the stored modes last.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            refreshPlaybackState();
            if (audioService != null) {
                // A service that is paused on this playlist starts the blinker, which alternately
                // hides and shows the current-time view to mark the pause. This matches what the
                // Paused broadcast does, so a freshly bound screen looks the same as one that saw
                // the state change.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that matches ours replaces the activity's
                    // instance and the adapter's, so the rows follow the service's current index
                    // and state. A non-empty service playlist that does not match is left alone:
                    // the service keeps playing it, and this screen shows its own list as not
                    // playing.
                    if (servicePlaylist != null && !(servicePlaylist.size() == 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setKeepPosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist means nothing is queued there, so
                        // the activity's list is handed over, with the retry count reset and
                        // keepPosition turned off.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                    }
                    // autoPlayIndex comes from the launching intent's AutoPlayTrack extra. For
                    // example, an extra of 3 plays row 3 here and then resets the index to -1, so
                    // a later reconnect does not start that track again.
                    if (autoPlayIndex >= 0) {
                        Audio610198.this.playTrackAt(autoPlayIndex);
                        autoPlayIndex = -1;
                        needsPlaylistRefresh = false;
                    } else if (needsPlaylistRefresh) {
                        Audio610198.this.playTrackAt(0);
                        needsPlaylistRefresh = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared. audioService keeps its last reference until onDestroy, so code
        // guarded only by a null check can still reach the old object.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };
    /**
     * On connect, the cache service is told which data file to use, asked to merge and delete the
     * per-activity file, and only then is a sync task started. The sync therefore runs after both
     * calls have been made.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio610198_cache.dat");
            cacheTask = new CacheSyncTask();
            // doInBackground reads the playlist and both services through this field, so it must
            // be assigned before execute; a task without it would throw as soon as it starts.
            cacheTask.activity = Audio610198.this;
            cacheTask.execute();
        }
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * All four receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop. That pairing keeps one registration per start and avoids leaking a
     * receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both tints start with the same ARGB value and are replaced in applyThemeColors. primaryTint
     * colours active controls and an active shuffle or repeat indicator; secondaryTint colours
     * indicators that are off.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    private AudioCacheApi cacheLoader;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean needsPlaylistRefresh;
    /**
     * The list this screen shows. It is replaced when the service connects with a matching list,
     * and on PLAYLIST_LOADED or PLAYLIST_EXPANDED; onCreate builds it directly only for a playlist
     * that cannot be expanded.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Despite the names, the runnable toggles currentTimeView, not the title. Each run sets the
     * view from titleVisible and then flips the flag, so successive runs alternate between visible
     * and invisible. startTitleBlink stops the blinker and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it reports playing, writing the position to the seek
     * bar and the time label. Reposting stops as soon as the service is not playing, audioService
     * is null, or seekBar has been cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00 instead of formatting -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean titleVisible = false;
    /**
     * Lower-casing "Audio" gives "audio", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist accepts as
     * ours. Transport commands, broadcast handling and the pause button are all gated on this
     * test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * These codes serve both as the type argument of setAsSoundWithPermission and as permission
     * request codes. That lets onRequestPermissionsResult map a returned code straight back to a
     * sound type. They must stay distinct from REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * -1 in both means no request is waiting. They are filled before any dialog, permission
     * request or settings screen is shown, read back when the answer arrives, and reset on every
     * exit path, including denial and cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Aliases of the RingtoneManager constants. They are passed to SetRingtoneService and
     * getSoundTypeName and compared in startSetRingtoneService.
     */
    private static final int RINGTONE_TYPE_SYSTEM = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * From Android 6.0 (API 23) writing system settings needs a runtime grant that
     * Settings.System.canWrite reports. Earlier versions have no such check, so they always return
     * true here.
     */
    private boolean canWriteSettings() {
        boolean value = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                value = true;
            }
        } else {
            value = true;
        }
        return value;
    }
    /**
     * Records the pending type and track, then asks for confirmation. Yes opens the system screen
     * for managing write-settings access for this package, and the result returns to
     * onActivityResult under request code 50. No, any other button and cancel all clear the
     * pending pair.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.ObviLio");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }
    /**
     * With storage permission already granted, the sound is set at once and the pending pair
     * cleared. Without it, a system request is made, shown after a rationale dialog when the
     * platform asks for one, and the pending pair stays set until onRequestPermissionsResult.
     */
    private void setAsSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // Test for WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here after the user has denied the permission once without
            // blocking further prompts, so the explanation dialog comes before the next request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType was set to type at the top of this method,
                                // so the request code matches the type, just as in the direct
                                // request below.
                                ActivityCompat.requestPermissions(Audio610198.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // An unknown type starts nothing but still clears the pending pair below.
            switch (type) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetRingtoneService(track, RINGTONE_TYPE_SYSTEM);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY:
                    startSetRingtoneService(track, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    startSetRingtoneService(track, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Yes and No share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back presses and taps
     * outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Defaults to true when no TelephonyManager is available. It is false only when the device
     * reports PHONE_TYPE_NONE. It hides the ringtone menu entry and blocks setting a system
     * ringtone.
     */
    private boolean hasPhoneService() {
        boolean phoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneService = false;
            }
        }
        return phoneService;
    }
    /**
     * Only MEDIA_MOUNTED counts. Read-only media, which report MEDIA_MOUNTED_READ_ONLY, are
     * treated like no storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }
    /**
     * Gives the localized sound name used in failure toasts. Values other than the three
     * RINGTONE_TYPE_* constants throw, so callers must pass one of those.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE_TYPE_SYSTEM:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // An unknown type is a programming error rather than user input, so the method
                // throws instead of returning a fallback name.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }
    /**
     * Checks run in this order: storage mounted, playlist present, valid index with a non-null
     * item, not a live stream, and phone service when the type is the system ringtone. The first
     * failure shows a long toast and starts nothing. A notification or alarm sound on a device
     * without phone service still goes through.
     */
    private void startSetRingtoneService(int itemNum, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemNum)) {
                    audioItem = playlist.getItem(itemNum);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to assign, so it is refused for all three
                    // sound types.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhoneService() && (type == RINGTONE_TYPE_SYSTEM)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder, which locates asset
                        // files, and the RingtoneManager type. Its outcome comes back as
                        // RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one item. With a title, the non-empty fields among artist, album
     * and year follow in parentheses, comma-separated, in that order. Examples: title "Run",
     * artist "A", year "2010" gives "Run (A, 2010)"; album "B" and year "2010" only gives "Run (B,
     * 2010)"; year only gives "Run (2010)"; no other field gives "Run". Without a title the other
     * fields are ignored and the URL is used alone. A non-empty result is formatted through
     * R.string.listening_to; with neither title nor URL the result is empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String value = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean processed = false;

                boolean hasAuthor = false;
                if ((author != null) && (author.length() > 0)) {
                    hasAuthor = true;
                }
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if (hasAuthor || hasAlbum || hasYear) {
                    processed = true;
                }
                String text = title;
                if (processed) {
                    text = text + " (";
                    boolean dataFound = false;
                    if (hasAuthor) {
                        text = text + author;
                        dataFound = true;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else
                    if (hasAlbum) {
                        text = text + album;
                        dataFound = true;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    // When author or album is present the year was already added inside that
                    // branch, so dataFound prevents a second copy. With title "Run" and year
                    // "2010" alone, the text becomes "Run (2010".
                    if (hasYear) {
                        if (!dataFound) {
                            text = text + year;
                        }
                    }
                    text = text + ")";
                }
                // When the item has a shareable URI it is appended after one space, so "Run (A,
                // 2010)" becomes "Run (A, 2010) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
                value = text;
            } else {
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        value = item.uri;
                    }
                }
            }
        }
        // Only a non-empty result is wrapped by R.string.listening_to; callers test for the empty
        // string to pick their own fallback.
        return value.length() > 0 ? getString(R.string.listening_to, value) : "";
    }
    /**
     * One Toast is created lazily and reused. setText and show replace the visible message instead
     * of queuing a new toast for each tap on shuffle or repeat. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no auto-play was requested. onServiceConnected or refreshPlaylistView consumes it,
     * whichever first sees a bound service together with a playlist, and resets it so it fires at
     * most once.
     */
    private int autoPlayIndex = -1;

    @Override
    public final void onPlaylistItemClick(int trackNum) {
        // Negative positions carry no row and are dropped before any playback state changes.
        if (trackNum < 0) {
            return;
        }
        playTrackAt(trackNum);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track position as its item id and the action as its group id;
     * onContextItemSelected recovers both from these. The ringtone entry also requires phone
     * service. Play, reset, and pause and stop for the track the service is on, are added for every
     * row; download then play, download, cancel and delete only for a downloadable track.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry needs a real item to describe; without one the header falls
                    // back to a generic title and no info entry is added.
                    menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A device without phone service never sees the ringtone entry, which matches the
                // check startSetRingtoneService makes.
                if (allowRingtone && hasPhoneService()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                menu.add(MENU_GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                // The row must be the service's current index on this same playlist; otherwise
                // pause and stop would act on some other track.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    menu.add(MENU_GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(MENU_GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_reset);
                // The download entries appear only for items that can be downloaded and are not
                // live streams; the play-cached handler repeats the same test.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(MENU_GROUP_PLAY_CACHED, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_CACHED, position, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_GROUP_CANCEL_CACHED, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(MENU_GROUP_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }
    /**
     * The item id is the track position set in onCreateRowContextMenu. An id of -1 marks an item not
     * built there and goes to super. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNum = item.getItemId();
        if (trackNum == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only the item is recorded here. showDialog then triggers onPrepareDialog for
            // DIALOG_WAIT, which reads trackInfoItem to start the fetch, so the field has to be
            // set first.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNum);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // Sound types take two steps. Write-settings access comes first, through the
                // system screen, and storage permission second. When write access is missing,
                // onActivityResult resumes at setAsSoundWithPermission with the stored pair.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackNum);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackNum);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY, trackNum);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY, trackNum);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackNum);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackNum);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNum);
                        if (trackItem != null) {
                            String text = buildTrackDescription(trackItem);
                            // An empty description means the item has neither title nor URI, so
                            // the app name fills in, formatted through the same listening_to
                            // string.
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case MENU_GROUP_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNum);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntent matching ignores extras, and flags 0 reuse an existing
                        // match, so a shared code could give this download another track's play
                        // intent.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = trackItem.title;

                        // This PLAY intent is not sent now. It is wrapped below and handed to the
                        // cache service to fire when the download completes, carrying the index,
                        // player type, playlist id, manager prefix and title.
                        Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackNum);
                        playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX", Audio610198_PlaylistManager.getActionPrefix());
                        if (title != null) {
                            if (!title.isEmpty()) {
                                playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                            }
                        }

                        // A second PendingIntent, which starts the playlist manager's load of the
                        // saved json file, travels inside the play intent as an extra.
                        Intent loadIntent = Audio610198_PlaylistManager.createLoadIntent(this, "Audio610198_playlist.json");
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent gets the error toast below and no download is
                        // started.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD start command with AUTOPLAY true and the play
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ObviLio.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                intent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_CACHED:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNum);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        // Same two routes as play-cached, but AUTOPLAY is false and no play intent
                        // is attached, so the file is only stored.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ObviLio.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_CACHED:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; unlike download and delete, this
                    // case has no start-command route.
                    if (audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackNum);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
            // Resume shares the play path; playTrackAt restarts the chosen row through the
            // service.
            case MENU_GROUP_RESUME_TRACK:
                playTrackAt(trackNum);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_TRACK:
                // Service state can change between building the menu and picking an entry, so the
                // current-track checks from onCreateRowContextMenu are repeated before the command
                // is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_REWIND_TRACK:
                // On the service's current track the playback position returns to 0 and the saved
                // cache progress is cleared. On any other track only the saved progress is
                // cleared, and only when the cache service is bound. The rows are redrawn only
                // when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackNum), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackNum), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNum);
                    if (trackItem != null) {
                        // Like download, deletion falls back to a DELETE start command that
                        // carries the URI when the cache service is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ObviLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ObviLio.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the event as handled, even when a guard such as a missing
        // playlist meant nothing happened.
        return true;
    }

    /**
     * All five flags start true and nothing in this class changes them. The first four gate both
     * the context menu entries and their handlers; showShareAction decides whether the toolbar
     * share action is kept.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Read once in onCreateOptionsMenu: true shows the share item as an icon, and false removes
     * it.
     */
    private boolean showShareAction = true;

    @Override
    public void onClick(View view) {
        // Only transport and indicator buttons registered in onCreate route here; any other id
        // falls through without effect.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always pushes the activity's playlist to the service first, then starts
                    // at that playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ObviLio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise only the local cursor moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping toggles between SEQUENTIAL and SHUFFLE; setShuffleMode saves the choice
                // and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            // A parcelable item is stored only while a fetch is still waiting; onCreate treats its
            // presence as a fetch in progress.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is taken from the live view at save time, so a rotation
        // reopens the description where the user left it.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is connected or still pending, so repeated onStart calls
        // before a connection do not stack up binds.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 are delivered with the bind.
            Intent serviceIntent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind that failed is never unbound
            // in onStop; calling unbindService on a connection that was never bound throws.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The null check allows one registration per start; onStop unregisters and nulls each
        // receiver.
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
            IntentFilter filter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI refresh runs now rather than waiting for the connection; onServiceConnected
        // refreshes again once the service is bound.
        refreshPlaybackState();
    }
    /**
     * Only expandable playlists are reloaded on return. If the manager last expanded, the list is
     * expanded again; if it last saved, the file is reloaded with a maximum age of 86400000 ms,
     * which is 24 hours.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio610198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has created the refresh item there is nothing to animate, so
     * progressPending is set and the spinner starts once the menu exists. The flag is also saved
     * across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    /**
     * Clearing progressPending here keeps a menu created later from starting a spinner for work
     * that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Order: save the playlist when allowed, cancel the sync task, unbind both services,
     * unregister all four receivers, drop the cached title view and seek bar, then stop the
     * spinner.
     */
    @Override public void onStop() {
        super.onStop();
        // While the manager is saving or expanding, no save is queued; expandPlaylist already asks
        // the manager to save after expanding.
        if (playlistExpandable && !Audio610198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound as well, because bindService was already called for it.
        if (serviceConnected || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // Clearing seekBar stops progressUpdater at its next run, since it reposts only while
        // seekBar is non-null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Looks up the seek bar again on every call. When the service plays this playlist, the bar,
     * times, title and play/pause buttons come from the service. Otherwise the controls reset to
     * zero, the title to the no-track text, and the rows are redrawn.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no title view is cached, no status is
                    // known, or the status is the no-track placeholder, so an error message shown
                    // by the receiver survives this refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position is available, so the bar and label show zero; the
                    // duration below uses the same convention.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll, which stops itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh. Only user drags seek,
                // and only while the service plays this playlist; the time label follows the drag
                // whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service on this playlist the bar is disabled, so a drag cannot seek
                // another playlist's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Every broadcast is ignored unless the service is playing this playlist, so events from
     * another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.ObviLio.extra.STATE");
                    intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    // The extra must name a PlaybackState constant; a missing or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blink and resets the position to zero while buffering starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        // The seek bar is looked up again in case the cached reference was
                        // cleared.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            // When stopped, any real title is blanked; the no-track placeholder is
                            // kept.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                        // Playing runs the full refresh, which also sets the duration and starts
                        // the progress poll.
                        case Playing: {
                            refreshPlaybackState();
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                        }
                        break;
                        // Paused starts the blinker, the same cue onServiceConnected gives for a
                        // paused service.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track placeholder. Non-empty text is blanked while
                    // the service is stopped and the title is not the placeholder, so "Song" sent
                    // during Stopped shows as an empty title.
                    String text = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                } else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    String extra = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        setTrackTitleText(extra);
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new list while keeping the
     * current shuffle and repeat modes, and push it to the service when the service had no
     * playlist or the same one. NOT_LOADED falls back to expanding, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playback ownership is decided before playlist is replaced; afterwards the
                // comparison would be made against the new list.
                boolean playing = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode rptMode = getRepeatMode();
                Playlist.ShuffleMode shufMode = getShuffleMode();

                Playlist newPlaylist = Audio610198_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved shuffle and repeat modes are carried over, so a reload does not
                    // reset the user's choice.
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shufMode;

                    // Moves the service's current track and player state into the new list before
                    // the rows are redrawn, so the highlighted row is right on the first draw.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // playing can be true only when audioService was non-null above, so the
                    // dereference here has a service behind it.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackState();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from resources, with the
                // spinner shown.
                expandPlaylist();
            } else if ("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except for the save, which the manager performs itself
                // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                boolean playing = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode rptMode = getRepeatMode();
                Playlist.ShuffleMode shufMode = getShuffleMode();

                Playlist newPlaylist = Audio610198_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shufMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ObviLio.Audio610198.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // STATUS must name a PlaylistStatus constant, otherwise valueOf throws; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Carries the current track and player state over from the service's playlist to the newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. With a service but no service playlist,
        // the new list is simply handed to the service at the end.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the item is found in the new list by item and then by URI.
                    // For example, a track at index 2 before a reload that now sits at index 5
                    // makes 5 the new current index.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((servicePlaylistIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not found leaves the new list's own cursor unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's playback state is copied onto the new list, which saveListPosition
                // later stores by name.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Lists that do not match returned earlier, so the service only ever receives a list
            // that matches its own, or a first list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The manager reads the playlist from a static slot rather than from the intent, so
     * setCurrentPlaylist has to run before startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ObviLio.Audio610198.PlaylistManager.action.SAVE", null, this, Audio610198_PlaylistManager.class);
        saveIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610198_playlist.json");
        Audio610198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's private preferences. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a row taller than the screen, so 0 is
            // stored instead.
            if (top == -1) {
                top = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // playerState.name() needs a non-null state; a list with a null playerState
                    // would throw here.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Only the scroll row is restored; the stored player state and track are not read back in this
     * class.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }
    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service is on this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private boolean progressPending;
    /**
     * SHUFFLE keeps the current drawable and uses the primary tint. SEQUENTIAL and any other value
     * reset the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon with the
     * primary tint, which is the last filter applied. OFF and any other value use the plain icon
     * with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(tint);
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    ////////////////////////////////////////////////////////////

    protected static final String PREFS_FILENAME = "com.ObviLio.AudioActivity";
    /**
     * Keys in the named preferences file: PLAYLIST_MODE holds a ShuffleMode name and REPEAT_MODE a
     * RepeatMode name. Any code that opens the same file by name shares these values.
     */
    protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String REPEAT_MODE = "REPEAT_MODE";

    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * A named file rather than getPreferences, so the modes are kept apart from the per-activity
     * scroll position saved by saveListPosition.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // A missing key yields SEQUENTIAL. A stored string that is not a ShuffleMode name makes
        // valueOf throw. Null is returned only when no preferences object is available.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    /**
     * The stored preference wins whenever it can be read. The playlist, the service and SEQUENTIAL
     * serve as fallbacks only when readSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }
    /**
     * Same precedence as getShuffleMode: the stored REPEAT_MODE first, then the playlist, the
     * service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    ////////////////////////////////////////////////////////////

    private int toolbarColor;
    private int lastRotation = -1;

    /**
     * -1 until onCreate resolves the app's accent colour; it is later passed to AppInfo.getAppName
     * for share fallbacks.
     */
    int accentColor = -1;

    private boolean retainingInstance;

    /**
     * Mirrors the last text given to setTrackTitleText, even when the view was missing. Several
     * checks compare it with the no-track string, and it is saved and restored across recreation.
     */
    private String statusText;

    ////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; all reads of the playlist and both services
         * go through it.
         */
        Audio610198 activity;

        /**
         * Returns true when any cache entry was changed, so onPostExecute redraws the rows. With
         * the playback service bound, the loop also matches entry states to the track being
         * played; without it, only the file checks run.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // When the cache is disabled, file existence is never checked, so exists stays
                // false: every pinned entry is unpinned and every DOWNLOADED entry is set to NONE.
                boolean offlineMode = CacheSettings.isCacheEnabled();
                boolean cacheAll = CacheSettings.isAutoDownloadEnabled();

                // nowPlayingItem is the service's current item only when the service plays this
                // playlist; otherwise a placeholder from AudioItem.empty() is compared.
                if (activity.audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked once per item, so cancel(true) from onStop ends the scan at the
                        // next item boundary.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameTrack(nowPlayingItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry stays pinned only if its file is found at the
                                // cache service's path; a missing file or an empty name unpins it.
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (offlineMode) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null) {
                                            if ((fileName != null) && (fileName.length() > 0)) {
                                                String path = activity.audioCacheService.getFilePath(fileName);
                                                File cachePath = new File(path);
                                                if (cachePath.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry is pinned when its file exists and reset
                                    // to NONE when it does not; either way changed becomes true.
                                    boolean exists = false;
                                    if (offlineMode) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null) {
                                            if ((fileName != null) && (fileName.length() > 0)) {
                                                String path = activity.audioCacheService.getFilePath(fileName);
                                                File cachePath = new File(path);
                                                if (cachePath.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items are started. Otherwise a PLAYING or STREAMING mark on any
                                // item other than the current track of the service's playlist
                                // becomes STOPPED.
                                if (cacheAll && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingPlaylist || !isNowPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused. Any other state skips to the next item without
                            // setting changed.
                            if (playingPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Skipping here leaves changed as it is for this item, so a
                                    // stopped or preparing track alone does not cause a redraw.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without the playback service only the pinned and downloaded checks run;
                    // playback marks are left as they are.
                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (offlineMode) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null) {
                                            if ((fileName != null) && (fileName.length() > 0)) {
                                                String path = activity.audioCacheService.getFilePath(fileName);
                                                File cachePath = new File(path);
                                                if (cachePath.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (offlineMode) {
                                        String fileName = cacheItem.fileName;
                                        if (activity.audioCacheService != null) {
                                            if ((fileName != null) && (fileName.length() > 0)) {
                                                String path = activity.audioCacheService.getFilePath(fileName);
                                                File cachePath = new File(path);
                                                if (cachePath.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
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
        /**
         * A cancelled task never touches the adapter. The cast relies on doInBackground always
         * returning a Boolean.
         */
        @Override protected final void onPostExecute(Object result_) {
            Boolean result = (Boolean) result_;
            if (isCancelled()) {
            } else {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override protected final void onCancelled() {
        }
    }

    /**
     * State of the track info flow. trackInfoTask is the fetch in progress, which the wait
     * dialog's cancel stops. trackInfoItem is the item being fetched. The trackInfo strings fill
     * the info dialog, and showingTrackInfo marks that dialog as open for save and restore.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The URL of the last stream whose metadata fetch ended with error code -1 or -3, so the fetch
     * is not repeated for it. volatile makes a write from the task callback visible to the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Created during field initialisation, which happens on the thread that constructs the
     * activity, so its posts run on that thread's looper.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Managed dialog ids, shown by showDialog, built in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    private View trackInfoView;

    /**
     * The view is looked up once and cached; later calls reuse it until the field is cleared.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * statusText is updated before the view lookup, so the saved state and the no-track
     * comparisons see the text even when the view is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Despite the name, this stops the blinker and forces the time view visible; nothing happens
     * until the time view has been found.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * The local cursor moves first. Playback needs both a row item from the adapter and a bound
     * service. The playlist is pushed, the counters reset, and PLAY is sent with the index.
     * Without a live connection the same intent is used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setKeepPosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ObviLio.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackState's title test pass, so
                // the new track's text replaces the old title.
                trackTitleView = null;
                // Uses the PLAY intent for the bind, so once connected onServiceConnected finishes
                // setting up the UI.
                if (!serviceConnected) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }
    /**
     * Hands the manager an empty list built from the current modes and the owner class, plus the
     * resource arrays it should expand. The manager saves the result to the json file and answers
     * with PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
     */
    private void expandPlaylist() {
        // The concatenation gives the key "Audio610198/playlist_12"; onCreate builds the
        // non-expandable list under the same string.
        String path = "Audio610198/playlist_" + String.valueOf(12);
        Intent intent = new Intent("com.ObviLio.Audio610198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610198_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = path;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist pl = builder.build();
        Audio610198_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610198_track_files);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610198_track_titles);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610198_track_descriptions);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610198_track_types);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610198_playlist.json");
        // Asking the manager to save after expanding is why the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Installs or updates the adapter and restores the saved scroll row. Then, with a playlist and
     * a bound service, it handles a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with the activity as all three listeners; later calls
        // swap the list into the existing adapter.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610198));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a bound service the auto-play index is kept, so onServiceConnected can use it
        // once the bind completes.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = playlist.isSamePlaylist(servicePlaylist);
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // list; a service already playing is not interrupted. The index is consumed
                    // either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        Audio610198.this.playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (needsPlaylistRefresh) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        Audio610198.this.playTrackAt(0);
                    }
                } else {
                    // Nothing is pending, so the early return leaves needsPlaylistRefresh
                    // untouched.
                    return;
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Clears the pending fetch, then builds the info dialog text on the main thread, whatever
     * thread the caller is on. Artist, album and year are blanked for this path.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            // Posting keeps dialog calls on the looper thread. removeDialog also discards the wait
            // dialog, so the next info request builds a fresh one.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT);

                    String shoutcast = "";

                    // Missing or empty metadata shows only the item title and leaves the stream
                    // statistics section empty, which hides it.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String endline = System.getProperty("line.separator");
                        // The stream title goes below the item title after two line separators;
                        // item "Radio" with stream title "Song" gives "Radio", a blank line, then
                        // "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + endline + endline + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online.
                        String status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status;
                        shoutcast += endline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += endline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += endline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += endline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The group id carries the action and the item id carries the row, so every group number must
     * be unique among the groups this activity adds.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_PLAY_CACHED = 11;
    private static final int MENU_GROUP_DOWNLOAD_CACHED = 12;
    private static final int MENU_GROUP_CANCEL_CACHED = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_DELETE_CACHED = 19;
    private static final int MENU_GROUP_REWIND_TRACK = 18;

    private static final int MENU_GROUP_INFO = 6;

    /**
     * True for any non-null URL other than the stored failing one; a null URL always counts as
     * already seen.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the stored preference, in that
     * order. Null or empty toast text skips the toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list and redraws the rows. The service's list is
     * reshuffled only when there is no local list or the two orders differ. Turning it off only
     * records the mode and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Lists that already share an order are not shuffled a second time.
                if (!(playlist != null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Must not collide with the permission codes 1 to 3, since onActivityResult dispatches on it
     * alone.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * -1 asks for the toolbar theme's text colour; if the theme cannot be resolved, primaryTint
     * keeps its previous value. secondaryTint is derived from primaryTint through the theme, or
     * equals it. Transport icons, title and times get the primary tint; the two indicators get the
     * secondary tint.
     */
    private void applyThemeColors(int colorResId) {
        if (colorResId == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                colorResId = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryTint = colorResId;
            }
        } else {
            primaryTint = colorResId;
        }

        // Defaults to primaryTint, so without a toolbar theme both indicators and the active
        // controls share one colour.
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryTint);
        }

        ImageView playIconView = (ImageView) findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryTint);
        }
        ImageView previousIconView = (ImageView) findViewById(R.id.prev);
        if (previousIconView != null) {
            previousIconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIconView = (ImageView) findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView_ = (TextView) findViewById(R.id.time_total);
        if (totalTimeView_ != null) {
            totalTimeView_.setTextColor(primaryTint);
        }
    }

    /**
     * Fixed type label for analytics; the title comes from the activity title string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610198_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Possible parent activities are read from a string array resource, not from the manifest.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Up navigation is allowed only when the shared helper finds a parent for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canNavigateUp(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: when access was granted and a request is
        // waiting, it goes on to the storage permission step; otherwise the waiting request is
        // dropped. super runs for every request code.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores the dialog and refresh state, reads the auto-play
     * extra, then either requests the playlist from the manager or builds it directly, and finally
     * loads the ad and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before any receiver registration in onStart, which uses it without a null
        // check.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610198_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved; a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        // A fetch counts as in progress when the info dialog was showing or an item was still
        // waiting. In that case the playlist below is loaded with a maximum age of 0 instead of
        // 86400000 ms.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; refreshPlaylistView or onServiceConnected acts on any
            // other value.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;
        // When the manager is idle, the activity decides here whether the list is expandable and
        // either loads it or builds it. When the manager is already busy, for example after a
        // rotation during a load, the running request is left alone and its broadcast arrives once
        // onStart registers the receiver.
        if (!Audio610198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610198_track_types, R.array.Audio610198_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once; no manager round trip and no refresh action.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String path =  "Audio610198/playlist_" + String.valueOf(12);
                builder.key = path;
                builder = builder.fromResources(this, R.array.Audio610198_track_files, R.array.Audio610198_track_titles,
                        R.array.Audio610198_track_descriptions, R.array.Audio610198_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags came from the saved state, so they are only computed for
            // a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio610198_track_types, R.array.Audio610198_track_files);
            }
            // A running expand resumes the spinner; progressPending keeps it until the menu
            // exists.
            if (Audio610198_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Theme colours are applied now; onToolbarSwatchReady may replace them later with the
        // toolbar's colours.
        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO inflates a view kept in trackInfoView so onPrepareDialog can fill it; OK or
     * cancel marks the dialog closed. WAIT is an indeterminate progress dialog whose fetch starts
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the wait dialog, so the
                        // next request gets a new one and onPrepareDialog runs again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT);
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

    /**
     * The share item is promoted to an always-visible icon or removed. The refresh item is kept
     * only for expandable lists, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act on; null
        // makes both fall back to progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The ad is requested again into the same content layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and clears the service reference before super, so later null
     * checks see no service.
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
     * Cases that set handled to false, including both shuffle entries after their mode change,
     * fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // There is no jump action; this entry always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshPlaylistView can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // With a service track, the share text comes from the service's now-playing text
                // and shareable URI; otherwise from the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackDescription already wraps its text in listening_to, or returns
                    // empty.
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                // With nothing to share, the text becomes listening_to with the app name, so the
                // share sheet always receives text.
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // A handled case short-circuits; super sees only unhandled items.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and player state on every pause, and clears retainingInstance, which is
     * set only while a configuration change retains the instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * TRACK_INFO fills each section, showing its heading, rule and text only when the value is
     * non-empty. DIALOG_WAIT starts the fetch for trackInfoItem, or reports failure when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the no-title string instead of a blank line.
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream statistics and description all follow this pattern:
                // empty hides heading, divider and text together.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The description is the only scrolling section, so its offset, saved or
                        // reset to 0, is restored here.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before the content
                            // is measured would land at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_WAIT) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the URL equals lastBadHtml; in that
                // case only the basic info is shown. Assets are opened under the playlist folder,
                // e.g. folder "music" and url "a.mp3" open "music/a.mp3". Other items go through
                // HtmlFetchTask.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The callback only records the failing URL; on an error, onMetadata is
                        // not called and the wait dialog stays until cancelled.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.AudioTaskCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        // Kept so cancelling the wait dialog can stop this fetch.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                // Shared by the asset and URL fetches; it closes the wait dialog, clears the
                // pending fetch and opens the info dialog.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        removeDialog(DIALOG_WAIT);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // The tags carry no title, so the item title is shown; without tags artist,
                        // album and year are blank.
                        trackInfoTitle = item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are read through an AssetFileDescriptor instead of a URL fetch.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        // A null or empty folder opens the bare URL as the asset path.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets an info dialog, with basic
                        // item data only, posted so it is not shown while the wait dialog is being
                        // prepared.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched by URL.
                HtmlFetchTask urlTask = new HtmlFetchTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing to fetch, the wait dialog is removed, with the failure toast, on a later
            // pass of the main loop rather than during its own preparation.
            if (mainHandler != null) {
                mainHandler.post(new AudioToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
     * The request code is the sound type. A grant starts the service for the stored track; a
     * denial drops the request without a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 1 to 3 are handled here; any other code goes to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RINGTONE_TYPE_SYSTEM);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, including those passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the controls as they are. The foreground, including -1, goes to
     * applyThemeColors, where -1 selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand from resources. The maximum age is passed through unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ObviLio.Audio610198.PlaylistManager.action.LOAD", null, this, Audio610198_PlaylistManager.class);
        loadIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio610198_playlist.json");
        loadIntent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
}
