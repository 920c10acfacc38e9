/*
 * An audio player screen that lists a playlist in a RecyclerView, drives a bound AudioService with
 * start intents, and mirrors its state in a control bar with play, pause, seek, shuffle and
 * repeat. The playlist is either built straight from resource arrays or loaded and expanded by a
 * playlist manager service; its broadcasts replace the local list, which is then pushed to the
 * audio service. A second bound service keeps downloaded copies of tracks, and a background task
 * reconciles their cache states with the playlist after each binding. Services and receivers are
 * bound and registered in onStart and released in onStop.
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
import android.text.TextUtils;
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

public class Audio469972
        extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean                  sFirstResume = true;
    /**
     * The running cache reconciliation task. A new one is created on each connection to the cache
     * service, and onStop cancels it and clears this field.
     */
    private Audio469972.CacheSyncTask cacheSyncTask;
    /**
     * Static, so every instance shares one helper. isParentReachable asks it whether up navigation
     * can reach a parent screen, passing the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    
    private int                             toolbarSwatch;
    
    int                                     accentColor = -1;
    
    /**
     * pendingPermissionType and pendingItemIndex carry a ringtone request across the settings
     * screen and the permission prompt. Type 1 is ringtone, 2 notification sound and 3 alarm, and
     * -1 in both means no request is pending. The type doubles as the requestCode for
     * requestPermissions, so onRequestPermissionsResult can pick the ringtone type from the code
     * alone. Every path that ends a request, granted, declined or cancelled, puts both back to -1.
     */
    private int                             pendingPermissionType = -1;
    private int                             pendingItemIndex = -1;
    
    private LocalBroadcastManager           broadcastManager;
    
    private PlayerType                      playerType = PlayerType.STREAM;
    
    private Toast                           toast = null;
    
    /**
     * Tints for the control bar. activeColor is used for play, pause, prev, next and the time and
     * title texts, and for shuffle or repeat while they are on; inactiveColor is used for those
     * two indicators while off. applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, may replace both from the toolbar theme or the swatch.
     */
    private int                             activeColor = 0xdfffffff;
    private int                             inactiveColor = 0xdfffffff;
    
    /**
     * audioService is taken from the binder in serviceConnection and cleared in onDestroy; it is
     * not cleared on disconnect or in onStop, so a non-null value does not by itself mean the
     * service is bound. serviceBound turns true on connection. serviceBinding is raised before
     * each bindService call so onStart does not bind a second time while a connection is still
     * pending, and onStop clears both flags after unbinding.
     */
    private AudioService                    audioService;
    private boolean                         serviceBound = false;
    private boolean                         serviceBinding = false;
    
    /**
     * These flags gate the ringtone, notification, alarm and share rows of the row context menu,
     * and the share action of the options menu. Each starts true and nothing in this class assigns
     * them again, so the remaining conditions on each item decide whether it appears.
     */
    private boolean                         showRingtoneMenu = true;
    private boolean                         showNotificationMenu = true;
    private boolean                         showAlarmMenu = true;
    private boolean                         showShareMenu = true;
    private boolean                         showShareOption = true;
    
    /**
     * trackInfoTask is the metadata, asset or page fetch started for the track info dialog; it is
     * kept so cancelling the progress dialog and onDestroy can cancel it. lastBadHtml is the last
     * live stream uri whose metadata fetch failed with code -3 or -1; while a request names that
     * same uri the fetch is skipped. It is declared volatile, so a write from another thread is
     * seen by the UI thread, and it survives recreation under the key "LastBad7Html".
     */
    TrackInfoTask                           trackInfoTask;
    volatile String                         lastBadHtml;
    
    /**
     * playlistExpandable says the list comes through the manager service (load, expand, save)
     * rather than straight from resources; onRestart and onStop act only when it is set.
     * autoPlayPending asks for track 0 to start once both the service and the playlist are ready.
     * retainedOnConfigChange is true between onRetainCustomNonConfigurationInstance and the next
     * onPause.
     */
    private boolean                         playlistExpandable;
    private boolean                         autoPlayPending;
    private boolean                         retainedOnConfigChange;
    
    /**
     * refreshMenuItem is the refresh action found in onCreateOptionsMenu, or null before the menu
     * is built or when refreshing is not offered. progressWhenReady records that showRefreshAction
     * ran while refreshMenuItem was still null, so onCreateOptionsMenu can expand the item once it
     * exists. needRefreshAction decides whether the refresh item stays in the menu at all; both
     * flags are saved across recreation.
     */
    protected RecyclerView                  recyclerView;
    protected LinearLayoutManager           layoutManager;
    private Audio469972.PlaylistManagerReceiver   playlistManagerReceiver;
    private MenuItem                        refreshMenuItem;
    private boolean                         progressWhenReady;
    private boolean                         needRefreshAction;
    
    /**
     * showingTrackInfo is true while dialog 2, the track info dialog, should be open; its OK
     * button and cancel clear it. pendingItem is the item whose info is being fetched behind
     * dialog 3, the progress dialog. It is saved in the bundle, so a recreated activity re-enters
     * the fetch state and onPrepareDialog starts a new fetch. trackInfoScrollY is the scroll
     * offset of the info dialog, restored after recreation.
     */
    boolean                                 showingTrackInfo;
    private Playlist                        playlist;
    AudioItem                          pendingItem;
    int                                     trackInfoScrollY;
    
    /**
     * Text for the sections of the track info dialog. onPrepareDialog hides each section whose
     * string is null or empty and falls back to a fixed text for an empty title.
     * onSaveInstanceState and onCreate carry all six strings across recreation, so a reopened
     * dialog shows the same content without fetching again.
     */
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    
    /**
     * Views looked up lazily with findViewById and then reused. A null value means the next use
     * looks the view up again, which is why onStop clears trackTitleView and seekBar, and
     * playTrackAt clears trackTitleView.
     */
    private View                            trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * statusText mirrors the last text passed to setTrackTitle, even when the title view is
     * missing. refreshControls and the audio service receiver compare it with the no_track string
     * to decide whether to overwrite or clear the title, and it is saved as "StatusText" across
     * recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * blinkState is the visibility the blink runnable applies next to the current time text.
     * handler belongs to the thread that constructs the activity, the main thread for an activity,
     * and is used to run dialog changes from fetch callbacks. autoPlayTrackIndex comes from the
     * "AutoPlayTrack" launch extra, -1 meaning none, and goes back to -1 once it has been acted
     * on.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int autoPlayTrackIndex = -1;
    private int pendingAutoPlayIndex = -1;
    /**
     * cacheBound first holds bindService's return value, then turns true on connection and false
     * on disconnect or after unbinding in onStop. audioCacheService stays null until the first
     * connection, and every caller in this class checks it before use, falling back to start
     * intents where an action has one.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio469972.SetRingtoneReceiver setRingtoneReceiver;
    private Audio469972.AudioServiceReceiver audioServiceReceiver;
    private Audio469972.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheApi audioCacheApi;

    /**
     * Get a string describing what's playing.
     */
    private String describeNowPlaying(AudioItem ae)
    {
        // A null item, or one with neither title nor uri, yields an empty string.
        if (ae != null)
        {
            // With a title present, the non-empty details follow it in brackets, separated by
            // commas, in artist, album, year order. For example title "Song", artist "A", no album
            // and year "1999" give "Song (A, 1999)". A shareable uri then adds a space and the
            // uri, and the whole result is finally wrapped in the listening_to string.
            String title = ae.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = ae.artist;
                String album = ae.album;
                String year = ae.year;
                
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                
                if (hasArtist || hasAlbum || hasYear)
                {
                    String info = title + " (";
                    
                    if (hasArtist)
                    {
                        info += artist;
                        if (hasAlbum)
                        {
                            info += ", " + album;
                        }
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        info += album;
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }

                    info += ")";
                    title = info;
                }
                
                if (ae.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    
                    title += ae.uri;
                }
            }
            else
            {
                // Without a title, the uri stands in for the whole description, with no bracketed
                // details and no second copy of the uri.
                title = ae.uri;
                if ((title == null) || (title.length() <= 0))
                {
                    title = "";
                }
            }

            // An empty description stays empty rather than becoming a bare listening_to phrase, so
            // callers can test its length and fall back to the app name, as both share handlers
            // do.
            title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
            return title;
        }

        return "";
    }
    
    /**
     * Make sure we have permission to write to files (for setting ringtones)
     */
    private void ensureWritePermission(int type, int itemIndex)
    {
        // The request is stored before any check, because the rationale dialog and the permission
        // result arrive later and read the type and index back from these fields.
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true when the user has declined before
            // without blocking further prompts. The explanation dialog then asks first, and only
            // its positive button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions
                                        (
                                                Audio469972.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType
                                        );
                                break;
                            // The negative button is wired to this same listener by
                            // showConfirmDialog, so it arrives here and drops the pending request.
                            default: {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions
                    (
                            this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            pendingPermissionType
                    );
            return;
        }

        // Permission is already held, so the ringtone is set at once. A type other than 1 to 3
        // matches no case and does nothing, and the request is cleared either way.
        switch (pendingPermissionType)
        {
            case 1:
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Load (or create and load) the playlist data.
     */
    private void loadPlaylist(long expiryMillisecs)
    {
        // Loading is handed to the playlist manager service; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which is
        // registered in onStart, so a load finishing while the screen is stopped is not seen.
        Intent intent = new Intent
        (
            "com.ObviLio.Audio469972.PlaylistManager.action.LOAD",
            null,
            this,
            Audio469972_PlaylistManager.class
        );

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.FILENAME",
            "Audio469972_playlist.json"
        );

        // Callers pass 86400000, that is 24 × 60 × 60 × 1000 ms or one day, or 0 when a track info
        // dialog is being restored in onCreate.
        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiryMillisecs
        );

        startService(intent);
    }

    /**
     * Called from the stream metadata callback. Clearing trackInfoTask and pendingItem first marks
     * the fetch as finished, so cancelling the progress dialog or saving state no longer refers to
     * it. The dialog work is posted to the handler so it runs on the main thread whatever thread
     * delivers the callback; with no handler nothing is shown.
     */
    void showTrackInfo(final AudioItem ae, final StreamMetadata sm)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset goes back to the top because the content is new.
                    fillTrackInfo(ae, sm);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(ae.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from an item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem ae, StreamMetadata sm)
    {
        String si;

        // StreamMetadata.empty() is compared by reference as a marker for "no metadata" and is
        // treated the same as null.
        if ((sm != null) && (sm != StreamMetadata.empty()))
        {
            // With metadata, the stream's current title goes two line breaks below the item title;
            // for example title "Radio" and stream title "Tune" give "Radio", an empty line, then
            // "Tune". The statistics become a block of five lines: status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            String nl = System.getProperty("line.separator");

            if (sm.getStreamTitle().length() > 0)
            {
                trackInfoTitle = ae.title + nl + nl + sm.getStreamTitle();
            }
            else
            {
                trackInfoTitle = ae.title;
            }

            si = "";

            // A non-zero status value selects the online text. Each statistic is placed on its own
            // line using the platform line separator.
            si += getString
            (
                ((sm.status != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
            );

            si += nl;

            si += getString
            (
                R.string.metadata_current_listeners,
                sm.currentListeners,
                sm.uniqueListeners
            );

            si += nl;

            si += getString(R.string.metadata_peak_listeners, sm.peakListeners);
            si += nl;

            si += getString(R.string.metadata_max_listeners, sm.maxListeners);
            si += nl;

            si += getString(R.string.metadata_bitrate, sm.bitrate);
        }
        else
        {
            trackInfoTitle = ae.title;
            si = "";
        }

        trackInfoShoutcast = si;
        // Artist, album and year are cleared for every stream and for the no-metadata fallback, so
        // those sections stay hidden; only the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ae.description;
    }

    /**
     * Applies the mode to the local list, then to the service's list, then to the indicator and
     * the "PLAYLIST_MODE" preference, which getShuffleMode reads first, so the preference is what
     * the next call sees. Turning shuffle on reorders the local list and redraws the rows. Turning
     * it off only assigns the mode field; this method does not restore the earlier order itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        Playlist servicePlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list is reshuffled only when hasSameOrder says it differs from the local
        // one, or when there is no local list. A service list already in the local order is left
        // as it is, so both keep the same sequence after the local shuffle above.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if
                (
                        (playlist != null)
                                ? !servicePlaylist.hasSameOrder(playlist)
                                : true
                )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored and loadShufflePref turns it back with valueOf, which
                // throws IllegalArgumentException for a name that matches no constant, so renaming
                // a ShuffleMode constant affects values already saved.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE only re-tints the current drawable with activeColor; the other cases also reset
        // the drawable and use inactiveColor. Nothing happens when the control bar has no shuffle
        // indicator.
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Unlike shuffle, the service receives the mode through its own setRepeatMode call rather
        // than a field on its playlist. The mode is then saved as "REPEAT_MODE", which
        // getRepeatMode reads first, and a non-empty message is shown as a toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
        // drawable and differ only in tint, inactiveColor for OFF and activeColor for ALL_TRACKS,
        // since the last setColorFilter call in that case is the one in effect.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    iv.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable
                            (
                                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                            );
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    iv.setColorFilter
                    (
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable
                            (
                                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show a confirmation dialog.
     */
    private void showConfirmDialog
    (
        String message,
        DialogInterface.OnClickListener onClick,
        DialogInterface.OnCancelListener onCancel
    )
    {
        // Both buttons share onClick, which tells them apart by its which argument,
        // BUTTON_POSITIVE for yes. Dismissing with back or an outside touch goes to onCancel
        // instead, so callers clear their pending state in both listeners.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, onClick)
            .setNegativeButton(android.R.string.no, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Update play/pause button visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only when it plays this screen's playlist, so playback started
        // from another list shows the play button here. When both buttons exist, exactly one of
        // them is visible.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html)
    {
        // True when the uri is non-null and differs from lastBadHtml, the last uri whose stream
        // metadata fetch failed; a null uri counts as not new.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Request permission to manage write settings (for setting ringtones)
     */
    private void requestWriteSettings(int type, int itemIndex)
    {
        // The first step of the ringtone chain when writing system settings is not yet allowed. A
        // positive answer opens the system write-settings screen with request code 50, and
        // onActivityResult re-checks canWriteSettings on return and continues into
        // ensureWritePermission with the stored type and index.
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ObviLio"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                    default: {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    private void showToast(String msg)
    {
        // One Toast is created on first use and reused, so a new message replaces the text of one
        // still on screen instead of queueing another. Null or empty messages show nothing.
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, and the result of get() is checked
            // for null below. Controls are refreshed first so they reflect the service's current
            // track before any playlist is pushed to it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null)
            {
                // A paused service on this playlist restarts the blinking of the current time
                // here, because state broadcasts reach this screen only while its receiver is
                // registered and a pause may have happened before.
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist lp = audioService.getPlaylist();

                // Three cases. An empty or missing service list receives the local one. A service
                // already on the same playlist keeps its object, and the screen and adapter adopt
                // it so both show the service's current index. A different playlist in the service
                // is left alone, so opening this screen does not interrupt other playback.
                if ((lp == null) || (lp.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                else if (playlist.isSamePlaylist(lp))
                {
                    playlist = lp;
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(lp);
                    }
                }

                // A launch index wins over the generic autoplay request, and both are cleared
                // after one use so a later reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service reference is set before the sync task starts, because
            // doInBackground reads activity.audioCacheService and changes nothing while it is
            // null. setCurrentFile and mergeAndDelete run first so the task works on the cache
            // entries as they stand after those calls.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio469972_cache.dat");
            // A fresh task is created for each connection since an AsyncTask runs only once; it is
            // given this activity before execute so doInBackground can reach the playlist and both
            // services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469972.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so the text survives into the
        // saved state and later comparisons with no_track.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio469972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation is offered only when the shared helper finds a reachable parent for this
        // activity.
        return parentChecker.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If writing
        // settings is now allowed and a request is still pending, the chain continues into the
        // storage permission step; otherwise the pending request is dropped. The superclass
        // receives every result after the switch, including code 50.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingItemIndex != -1))
                    {
                        ensureWritePermission(pendingPermissionType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.play:
                // The local list is pushed first so the service plays from this screen's list.
                // Nothing happens while no service reference exists, which is the case until the
                // first connection.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent
                                    (
                                        audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                    );

                    // The index is the playlist's current index, or 0 without a playlist, with
                    // player type 0.
                    intent.putExtra
                            (
                                "com.ObviLio.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0
                            );

                    intent.putExtra
                            (
                                "com.ObviLio.extra.PLAYER_TYPE",
                                0
                            );

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
            if (audioService != null)
            {
                Intent intent = new Intent
                (
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
            break;

            case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent
                (
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
            break;

            case R.id.prev:
            // When the service plays this list, the service moves and reports back by broadcast.
            // Otherwise only the local cursor moves and the rows redraw to mark the new current
            // track, without starting playback. With no playlist at all a toast reports it.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent
                (
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.next:
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent
                (
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.indicator_shuffle:
            // Any mode other than SEQUENTIAL counts as on, so one tap turns it off; the new mode
            // is saved and shown in a toast by setShuffleMode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode
                (
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else
            {
                setShuffleMode
                (
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
            break;

            case R.id.indicator_repeat:
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode
                    (
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode
                    (
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode
                    (
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
            }
            break;
        }
    }

    @Override
    public void onPlaylistItemClick(int position)
    {
        // A negative position is ignored. Any other goes to playTrackAt, which starts playback
        // only when the adapter has an item there and a service reference exists.
        if (position < 0)
        {
            return;
        }
        
        playTrackAt(position);
        
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        // Menu group ids encode the action and item ids the row position; onContextItemSelected
        // reads them back in that form. Group 6 is track info, 1 to 3 the ringtone types, 4 share,
        // 15 play, 16 and 17 pause and stop, 18 reset, and 11, 12, 13 and 19 the download actions.
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem ae = playlist.getItem(position);

        if (ae == null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else
        {
            menu.setHeaderTitle(ae.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry also needs isCellularUnavailable() to return true, which happens when
        // the device reports a phone type other than none or when no telephony service is found.
        if (showRingtoneMenu && isCellularUnavailable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (showNotificationMenu)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (showAlarmMenu)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (showShareMenu)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        menu.add(15, position, 0, R.string.audio_context_menu_play);
        // Pause and stop are offered only for the row the service is on, and only while the
        // service holds this playlist.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset);
        // Download entries appear only for items that can be downloaded and are not live streams;
        // the handlers for groups 11 and 12 test the same condition again before acting.
        if ((ae != null) && ae.isDownloadable() && !ae.type.isLiveStream())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position, as set in onCreateRowContextMenu. An id of -1
        // has no position and goes to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            Intent intent;

            // onCreateRowContextMenu adds every group handled here. Any group without a case goes
            // to the superclass.
            switch (groupId)
            {
                // The group id is also the pending type code used through the permission chain.
                // When writing settings is allowed the chain skips straight to the storage
                // permission step; otherwise it starts at the settings screen.
                case 1:
                    if (showRingtoneMenu)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu)
                    {
                        // The share text is the item's description, or listening_to with the app
                        // name when that is empty. A missing item or playlist shows a toast and
                        // starts nothing.
                        intent = null;

                        if (playlist != null)
                        {
                            AudioItem ae = playlist.getItem(index);
                            if (ae != null)
                            {
                                String info = describeNowPlaying(ae);
                                if (info.length() == 0)
                                {
                                    info = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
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

                case 6:
                    if (playlist != null)
                    {
                        AudioItem ae = playlist.getItem(index);
                        if (ae != null)
                        {
                            // Showing dialog 3 leads to onPrepareDialog, which reads pendingItem
                            // and starts the fetch; the info dialog follows when the fetch reports
                            // back.
                            pendingItem = ae;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem ae = playlist.getItem(index);
                    if ((ae != null) && ae.isDownloadable() && !ae.type.isLiveStream())
                    {
                        // The PLAY intent is not sent now. It is wrapped in a PendingIntent for
                        // the cache service to fire as its autoplay action once the download is
                        // handled, carrying this row's index, player type 0, the playlist id, the
                        // manager prefix and the title.
                        int requestCode = RequestCodes.next();

                        Playlist lp = playlist;
                        String title = ae.title;

                        intent = new Intent
                        (
                            "com.ObviLio.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );

                        intent.putExtra
                        (
                            "com.ObviLio.extra.TRACK_INDEX",
                            index
                        );

                        intent.putExtra
                        (
                            "com.ObviLio.extra.PLAYER_TYPE",
                            0
                        );

                        if (lp != null)
                        {
                            intent.putExtra
                            (
                                "com.ObviLio.extra.PLAYLIST_ID",
                                lp.id
                            );
                        }

                        intent.putExtra
                        (
                            "com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio469972_PlaylistManager.getActionPrefix()
                        );

                        if (!TextUtils.isEmpty(title))
                        {
                            intent.putExtra("com.ObviLio.extra.TITLE", title);
                        }

                        // A second PendingIntent, built by buildLoadIntent for the same playlist
                        // file, is placed inside the PLAY intent so the list can be loaded again
                        // by whoever fires it.
                        Intent loadIntent = Audio469972_PlaylistManager.buildLoadIntent
                        (
                            this,
                            "Audio469972_playlist.json"
                        );

                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // With flags 0, getService returns an existing PendingIntent whose request
                        // code and intent match and keeps that one's old extras, so fresh codes
                        // keep a new index and title from being lost.
                        intent.putExtra
                        (
                            "com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService
                            (
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0
                            )
                        );

                        PendingIntent pi = PendingIntent.getService
                        (
                            this,
                            requestCode,
                            intent,
                            0
                        );

                        if (pi != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(ae.uri, false, true, pi);
                            }
                            else
                            {
                                // Without a bound cache service the same download is requested
                                // with a DOWNLOAD start intent, carrying AUTOPLAY true and the
                                // play PendingIntent as AUTOPLAY_INTENT.
                                intent = new Intent
                                        (
                                                "com.ObviLio.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );

                                intent.putExtra
                                        (
                                                "com.ObviLio.extra.FROM_URI",
                                                ae.uri
                                        );

                                intent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                intent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", pi);

                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case 12: // Queue
                if (playlist != null)
                {
                    AudioItem ae = playlist.getItem(index);
                    if ((ae != null) && ae.isDownloadable() && !ae.type.isLiveStream())
                    {
                        // Queue downloads the file without playing it; the unbound path sends the
                        // same request with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(ae.uri);
                        }
                        else
                        {
                            intent = new Intent
                            (
                                "com.ObviLio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            intent.putExtra
                            (
                                "com.ObviLio.extra.FROM_URI",
                                ae.uri
                            );

                            intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

                case 13: // Cancel
                if (playlist != null)
                {
                    // Cancelling acts only through a bound cache service; unlike download and
                    // delete there is no intent fallback, so it does nothing before the first
                    // connection.
                    if (audioCacheService != null)
                    {
                        AudioItem ae = playlist.getItem(index);
                        if (ae != null)
                        {
                            audioCacheService.cancelDownload(ae.uri);
                        }
                    }
                }
                break;

                case 14: // Play
                // Group 14 is not added by onCreateRowContextMenu but is still handled, the same
                // way as 15.
                case 15:
                    playTrackAt(index);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                if (audioService != null)
                {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, the same condition used when adding these items.
                    // retryCount and keep-position are reset before the intent is sent.
                    if
                    (
                        (playlist == null)
                        ? false
                        : (
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)
                        )
                    )
                    {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        intent = new Intent
                                (
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );

                        startService(intent);
                    }
                }
                break;

                case 17: // Stop
                if (audioService != null)
                {
                    if
                    (
                        (playlist == null)
                        ? false
                        : (
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)
                        )
                    )
                    {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        intent = new Intent
                                (
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );

                        startService(intent);
                    }
                }
                break;

                case 18: // Reset
                if ((audioService != null) && (playlist != null))
                {
                    boolean didReset = false;

                    // Reset rewinds playback to 0 when the row is the service's current track, and
                    // clears the item's saved progress in the cache service whenever that service
                    // is bound. Rows redraw only when something was reset.
                    if
                    (
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)
                    )
                    {
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }

                        didReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        didReset = true;
                    }

                    if (didReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19: // Remove download
                if (playlist != null)
                {
                    // Deleting goes through the bound cache service when there is one, and through
                    // a DELETE start intent with the item's uri otherwise.
                    AudioItem ae = playlist.getItem(index);
                    if (ae != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(ae.uri);
                        }
                        else
                        {
                            intent = new Intent
                            (
                                "com.ObviLio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            intent.putExtra
                            (
                                "com.ObviLio.extra.FROM_URI",
                                ae.uri
                            );

                            startService(intent);
                        }
                    }
                }
                break;

                default:
                    return (super.onContextItemSelected(item));
            }

            return (true);
        }

        return (super.onContextItemSelected(item));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers, which is why it is
        // set at the start of onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469972_activity_title);
        // The control bar is inflated from a ViewStub. setInflatedId(NO_ID) keeps whatever id the
        // inflated layout's root declares instead of overriding it, and a failed inflation hides
        // the stub.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);

            if (vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // Every control is wired to this activity's onClick; any button missing from the layout is
        // skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton iv = (ImageButton)findViewById(R.id.prev);

        if (iv != null)
        {
            iv.setOnClickListener(this);
        }

        iv = (ImageButton)findViewById(R.id.next);

        if (iv != null)
        {
            iv.setOnClickListener(this);
        }

        iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setOnClickListener(this);
        }

        iv = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip requesting a new layout of itself on updates.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pendingItem means a track info fetch
        // was running, which also counts as showing track info when choosing the load age below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack picks a track to start once both the playlist and the service are
            // ready; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio469972_PlaylistManager.isLoadingOrExpanding(this))
        {
            // We are not currently loading/expanding a playlist from the PlaylistManager.
            playlistExpandable = Playlist.isExpandable
            (
                this,
                com.ObviLio.R.array.Audio469972_track_types,
                com.ObviLio.R.array.Audio469972_track_files
            );

            // Expandable lists go through the manager and arrive later by broadcast; while a track
            // info dialog is being restored the maximum age passed is 0 instead of one day.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                boolean showingTrackInfoTemp = ((showingTrackInfo) || (wasShowingTrackInfo));
                loadPlaylist(((!showingTrackInfoTemp) ? 86400000L : 0L));
            }
            else
            {
                // Otherwise the list is built synchronously from the four resource arrays under
                // the key "Audio469972/playlist_10", with the saved shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio469972/playlist_10";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources
                (
                        this,
                        R.array.Audio469972_track_files,
                        R.array.Audio469972_track_titles,
                        R.array.Audio469972_track_descriptions,
                        R.array.Audio469972_track_types
                );

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already busy, so its result will arrive by broadcast. A fresh start
            // recomputes whether refreshing is offered, while a recreated screen keeps the
            // restored flags. A running expansion shows the refresh progress straight away.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable
                (
                    this,
                    com.ObviLio.R.array.Audio469972_track_types,
                    com.ObviLio.R.array.Audio469972_track_files
                );

                playlistExpandable = needRefreshAction;
            }

            if (Audio469972_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            pendingAutoPlayIndex = display.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Dialog 3 is an indeterminate progress shown while track info is fetched. Cancelling
            // it cancels the running task, clears pendingItem and removes the dialog; with no task
            // running, a cancel only dismisses it.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Dialog 2 is created around trackInfoView; onPrepareDialog fills the view each
                // time it is shown, so this only builds the frame and clears showingTrackInfo on
                // OK or cancel.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is forced onto the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (showShareOption)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction
                    (
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                    );
                    item.setIcon(com.ObviLio.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when refreshing is offered. A showRefreshAction call that
        // ran before the menu existed left progressWhenReady set, and is repeated here now that
        // the item can expand.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // After the superclass handles the delayed load, the ad is loaded into the same container
        // that onCreate used.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch task is asked to stop so its callback is less likely to reach dialogs of a
        // destroyed activity, and audioService is dropped so this instance no longer refers to the
        // service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Refresh saves the scroll position first, since the expansion replaces the adapter's
            // list and refreshPlaylistAdapter scrolls back to the saved position afterwards.
            case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

            case R.id.share:
            {
                Intent intent = null;
                String info = "";

                // The service's now-playing text is used when the service has a track, unless it
                // equals no_track, and a shareable uri of its current item is appended. With no
                // track in the service, the local current item is described instead. Either way an
                // empty result becomes listening_to with the app name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        info = getString(R.string.listening_to, title);
                    }

                    AudioItem ae = audioService.getCurrentItem();
                    if ((ae != null) && ae.hasShareableUri())
                    {
                        if (info.length() > 0)
                        {
                            info += " ";
                        }

                        info += ae.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem ae = playlist.getCurrentItem();
                    info = describeNowPlaying(ae);
                }

                if (info.length() == 0)
                {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent
                (
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
            handled = true;
            break;

            // The shuffle items leave handled false, so after the mode changes the superclass also
            // receives the item. The repeat items change the mode only when a playlist exists.
            case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

            case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

            case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

            default:
            handled = false;
            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is stored so refreshPlaylistAdapter can scroll back to it
        // when the screen returns.
        saveListPosition();
        retainedOnConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section, artist, album, year, stream statistics and description, has a
                // heading, a divider line and a text. All three are shown together when the text
                // is non-empty and hidden together otherwise. An empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        View v = null;
                        TextView tv = null;

                        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null)
                        {
                            String title = trackInfoTitle;
                            if ((title == null) || (title.length() <= 0))
                            {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }

                        v = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (v != null) { v.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
                        }
                        else
                        {
                            if (v != null) { v.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (tv != null) { tv.setVisibility(View.GONE); }
                        }

                        v = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (v != null) { v.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
                        }
                        else
                        {
                            if (v != null) { v.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (tv != null) { tv.setVisibility(View.GONE); }
                        }

                        v = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (v != null) { v.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE); }
                        }
                        else
                        {
                            if (v != null) { v.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (tv != null) { tv.setVisibility(View.GONE); }
                        }

                        v = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (v != null) { v.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
                        }
                        else
                        {
                            if (v != null) { v.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (tv != null) { tv.setVisibility(View.GONE); }
                        }

                        v = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (v != null) { v.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (tv != null)
                            {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog lays out its
                                // text; ScrollView clamps scrollTo to the content size, so
                                // scrolling before layout could lose the offset.
                                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null)
                                {
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (v != null) { v.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (tv != null) { tv.setVisibility(View.GONE); }
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 is the progress dialog, and preparing it starts the fetch for
                // pendingItem. Without a pending item, the dialog is removed, with a toast, on a
                // later pass of the handler.
                final AudioItem ae = pendingItem;
                if (ae != null)
                {
                    // Live streams fetch stream metadata unless this uri is the one that last
                    // failed; that case shows the dialog at once with no statistics.
                    if (ae.type.isLiveStream())
                    {
                        if (isNewBadHtml(ae.uri))
                        {
                            pendingItem = ae;
                            MetadataFetchTask.AudioTaskCallback listener = new MetadataFetchTask.AudioTaskCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata)
                                {
                                    showTrackInfo(ae, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Codes -3 and -1 mark the uri as failed so the next request
                                    // for it skips the fetch; other codes leave it free to be
                                    // tried again.
                                    if ((code == -3) || (code == -1))
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{ ae.uri });
                        }
                        else
                        {
                            showTrackInfo(ae, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = ae;
                        // Non-live tracks fetch tags, either from a packaged asset or through
                        // HtmlFetchTask for other uris. The callback clears the task, removes the
                        // progress dialog and fills artist, album and year from the fetched info,
                        // using the item's own fields when info is null.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);

                                trackInfoTitle = ae.title;
                                trackInfoArtist = (info != null) ? info.artist : ae.artist;
                                trackInfoAlbum = (info != null) ? info.album : ae.album;
                                trackInfoYear = (info != null) ? info.year : ae.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = ae.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (ae.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String uri = ae.uri;
                                // Asset paths are relative to the playlist folder when it is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String basePath = playlist != null ? playlist.folder : null;
                                if ((basePath != null) && (!"".equals(basePath)))
                                {
                                    uri = basePath + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the info dialog is still shown,
                                // with the item's title and description and no fetched tags.
                                e.printStackTrace();
                                trackInfoTask = null;

                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            fillTrackInfo(ae, StreamMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{ ae.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Audio469972TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the current mode each time the menu opens. The modes
        // come from the preferences through getShuffleMode and getRepeatMode, so the menu and the
        // indicators agree.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult
    (
        int requestCode,
        String[] permissions,
        int[] grantResults
    )
    {
        // Request codes 1 to 3 come from ensureWritePermission and match its ringtone types; other
        // codes go to the superclass.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whether it was granted, denied or
        // belonged to the superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For manager-backed lists, the saved status decides how to reload on return: EXPANDED
        // starts a new expansion, SAVED loads the saved file with a one-day maximum age, and any
        // other status keeps the current list.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio469972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedOnConfigChange = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        // Keys here must match those read in onCreate. A non-null pendingItem is saved so a
        // running fetch restarts after recreation.
        if (pendingItem != null)
        {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we have not already done so.
        if ((!serviceBound) && (!serviceBinding))
        {
            // serviceBinding prevents a second bindService while one is pending. onStop resets
            // both flags, bound or still pending.
            serviceBinding = true;
            Intent intent = new Intent
            (
                "com.ObviLio.audio.action.START",
                null,
                this,
                AudioService.class
            );

            intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService
                    (
                            intent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE
                    );
        }

        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart and onStop unbinds only after a successful call.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup audio service receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter
            (
                "com.ObviLio.broadcast.STATE_CHANGED"
            );

            filter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ObviLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and nulls the field, so repeated start and stop cycles register each
            // receiver once at a time.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setup audio cache service receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter
            (
                "com.ObviLio.AudioCache.broadcast.STATUS_CHANGE"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Setup ringtone receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter srFilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            srFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            srFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, srFilter);
            }
        }
        
        //
        // Setup playlist manager receiver
        //
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter
            (
                "com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ObviLio.Audio469972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Controls show whatever is known now; the service connection refreshes them again once
        // bound.
        refreshControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Manager-backed lists are saved on stop unless the manager is already saving or
        // expanding; expandPlaylist asks the manager to save after expanding.
        if ((playlistExpandable) && (!Audio469972_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this task redraws
        // nothing after the screen stops, and its loops end early through isCancelled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service if we have previously done so.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind from the audio cache service if we have previously done so.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next use looks them up again, and the refresh
        // progress is collapsed with progressWhenReady cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int mainColor)
    {
        // -1 means no swatch: the control bar keeps its background and only the colors are applied
        // again.
        if (vibrantSwatch != -1)
        {
            toolbarSwatch = vibrantSwatch;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(mainColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Get the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference wins. Because loadRepeatPref falls back to OFF's name whenever
        // preferences exist, the playlist, service and OFF fallbacks below are reached only when
        // getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist()
    {
        // The playlist travels through the manager's static current-playlist slot, set just before
        // the SAVE intent; the intent itself carries only the file name.
        Intent intent = new Intent
        (
            "com.ObviLio.Audio469972.PlaylistManager.action.SAVE",
            null,
            this,
            Audio469972_PlaylistManager.class
        );

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.FILENAME",
            "Audio469972_playlist.json"
        );

        Audio469972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyThemeColors(int themeAccentColor)
    {
        // With -1, activeColor becomes the toolbar theme's text color, or stays as it was when the
        // theme attribute resolves to 0; any other value is used directly.
        if (themeAccentColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                themeAccentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = themeAccentColor;
            }
        }
        else
        {
            activeColor = themeAccentColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // derived from it when a toolbar theme exists. Shuffle and repeat are tinted inactive
        // here; their update methods re-tint them for the current mode when called.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView iv = null;

        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = null;

        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    private void setAsRingtone(int index, int ringtoneType)
    {
        // Checks in order: external storage mounted, playlist present, item at a valid index, not
        // a live stream, and for TYPE_RINGTONE, isCellularUnavailable() returning true. Each
        // failure shows a toast naming the problem. Only full success starts SetRingtoneService
        // with the item, the playlist folder and the type; it reports back by broadcast to
        // SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            AudioItem ae = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    ae = playlist.getItem(index);
                }

                if (ae != null)
                {
                    if (ae.type.isLiveStream())
                    {
                        Toast.makeText
                        (
                            this,
                            getString
                            (
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if ((!isCellularUnavailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", ae);
                        intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText
            (
                this,
                getString
                (
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
                ),
                Toast.LENGTH_LONG
            )
            .show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    private void playTrackAt(int index)
    {
        // The local cursor moves first, even when nothing plays afterwards.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so before the list is shown the call only sets the
        // index. Playback also needs a service reference.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ae = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (ae != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setKeepPosition(false);

                Intent intent = new Intent
                                (
                                        audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );

                intent.putExtra("com.ObviLio.extra.TRACK_INDEX", index);
                startService(intent);
                // trackTitleView is dropped so the next title update finds the view again.
                trackTitleView = null;

                // audioService stays set after onServiceDisconnected and after onStop, so this
                // branch binds again using the play intent; otherwise the controls refresh at
                // once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService
                            (
                                    intent,
                                    serviceConnection,
                                    Context.BIND_AUTO_CREATE
                            );
                }
                else
                {
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reset the seek bar and the current time.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private Blinker blinkHelper = new Blinker
    (
        new Runnable() {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        }
    );

    private static String buildEventName()
    {
        // Returns "audio_event": the lower-cased "Audio" joined to "event" with an underscore.
        String appName = "Audio";
        String actName = appName.toLowerCase();
        String evtName = "";

        evtName = actName + "_" + "event";

        return (evtName);
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;

        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // which setAsRingtone would pass on from its toast paths.
        switch (type)
        {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return (getString(resId));
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist()
    {
        // A playlist with this screen's key, modes and owner class is placed in the manager's
        // static slot before the EXPAND intent. The four resource ids describe the tracks, and
        // SAVE_AFTER_EXPANDING asks for Audio469972_playlist.json to be written afterwards. The
        // refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        Intent intent = new Intent
        (
            "com.ObviLio.Audio469972.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio469972_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio469972/playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio469972_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.FILES_RES_ID",
            com.ObviLio.R.array.Audio469972_track_files
        );

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID",
            com.ObviLio.R.array.Audio469972_track_titles
        );

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.ObviLio.R.array.Audio469972_track_descriptions
        );

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.ObviLio.R.array.Audio469972_track_types
        );

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.FILENAME",
            "Audio469972_playlist.json"
        );

        intent.putExtra
        (
            "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistAdapter()
    {
        RecyclerView rv = recyclerView;
        if (rv == null)
        {
            return;
        }

        // The adapter is created once, with this activity as click and context menu listener;
        // later calls swap in the current list.
        if (rv.getAdapter() == null)
        {
            rv.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469972));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // A pending autoplay starts only if the service is stopped, or paused on another playlist;
        // playback already running, or paused on this list, is left alone. The request is consumed
        // either way. With no service yet it waits for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if
                (
                    audioService.isStopped()                  ||
                    (audioService.isPaused() && !samePlaylist)
                )
                {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if
                (
                    audioService.isStopped()                  ||
                    (audioService.isPaused() && !samePlaylist)
                )
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named file, which does not depend on the activity
        // class, unlike the getPreferences file used for the list position.
        final String prefsName = "com.ObviLio.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved preference wins; the playlist, service and SEQUENTIAL fallbacks are reached
        // only when getPrefs returns null, since loadShufflePref otherwise defaults to
        // SEQUENTIAL's name.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            String value = prefs.getString
                           (
                               "REPEAT_MODE",
                               Playlist.RepeatMode.OFF.name()
                           );

            return (Playlist.RepeatMode.valueOf(value));
        }

        return (null);
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString
            (
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            );

            return (Playlist.ShuffleMode.valueOf(value));
        }

        return (null);
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the saved first row, or to row 0 when nothing is saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list, and that is stored as 0. The player state and current track are
            // stored too when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds the same playlist, whatever its playback state, so a
        // paused or stopped service on this list still counts.
        boolean result = (
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()))
        );

        return (result);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return (canWrite);
    }

    private boolean isCellularUnavailable()
    {
        // Returns true when the device reports any phone type other than PHONE_TYPE_NONE, and also
        // when no TelephonyManager is available; it returns false only for a device that reports
        // no phone radio.
        boolean result = true;
        TelephonyManager mTM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (mTM != null)
        {
            result = (mTM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void showRefreshAction()
    {
        // With the menu item available the action view expands at once; otherwise the request is
        // remembered in progressWhenReady for onCreateOptionsMenu and survives recreation.
        progressWhenReady = false;
        if (refreshMenuItem != null)
        {
            progressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void refreshControls()
    {
        // The seek bar is looked up again on every call, since onStop clears it; without one
        // nothing is refreshed.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if ((audioService != null) && (isPlayingCurrentPlaylist()))
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The duration sets the bar maximum and the position its progress, both as
                // returned by AudioService and formatted by TimeFormatter; -1 means unknown and
                // shows "0:00".
                int maxSeconds = audioService.getDuration();
                seekBar.setMax(maxSeconds);

                // The title is replaced only when no title view has been found yet, nothing was
                // shown, or it reads no_track, so a message such as an error title is not
                // overwritten on each refresh.
                if
                (
                    (trackTitleView == null) ||
                    (statusText == null)     ||
                    (statusText.equals(getString(R.string.no_track)))
                )
                {
                    String newTitle = audioService.getNowPlayingText();
                    setTrackTitle(newTitle);
                }

                int progress = audioService.getCurrentPosition();
                String currentTime = "0:00";
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);

                maxSeconds = audioService.getDuration();
                String totalTime = "0:00";
                if (maxSeconds != -1)
                {
                    totalTime = TimeFormatter.format(maxSeconds);
                }
                setTotalTimeText(totalTime);
                // While playing, progressRunnable is scheduled one second later and keeps
                // rescheduling itself until playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags seek; setProgress calls from the progress loop also reach this
            // listener and must not seek. Seeking needs this playlist in the service, but the time
            // text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if ((fromUser) && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Not playing this list: disable and zero the bar, show the play button and no_track,
            // stop blinking, and redraw the rows so none is marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopTitleBlink()
    {
        // Does nothing until the time view has been looked up, since there is then nothing to
        // restore to visible.
        if ((blinkHelper != null) && (timeCurrentView != null))
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressRunnable = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Stops rescheduling once the service no longer
                                                // plays or the seek bar was cleared;
                                                // refreshControls, also run on the Playing
                                                // broadcast, starts it again. A -1 position is set
                                                // on the bar as it is and shown as "0:00".
                                                if (audioService != null)
                                                {
                                                    if (seekBar != null)
                                                    {
                                                        int progress = audioService.getCurrentPosition();
                                                        if (progress != -1)
                                                        {
                                                            seekBar.setProgress(progress);
                                                            setCurrentTimeText(TimeFormatter.format(progress));
                                                        }
                                                        else
                                                        {
                                                            seekBar.setProgress(progress);
                                                            setCurrentTimeText("0:00");
                                                        }

                                                        if (audioService.isPlaying())
                                                        {
                                                            seekBar.postDelayed(progressRunnable, 1000);
                                                        }
                                                    }
                                                }
                                            }
                                        };

    //
    // CacheSyncTask - brings the cache state of the playlist items in line with the
    // downloaded files and the audio service state.
    //
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio469972 activity;

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; the rows redraw only when it reported
            // a change and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if ((!isCancelled()) && (changed))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean madeChanges = false;

            if
            (
                (playlist != null) &&
                (activity.audioCacheService != null)
            )
            {
                // restrictToWifi holds CacheSettings.isCacheEnabled(); together with the cached
                // file existing, it decides whether an item keeps or gets its flag.
                boolean restrictToWifi = CacheSettings.isCacheEnabled();
                boolean enableAutomaticDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item matters only when it plays this playlist.
                    // Otherwise AudioItem.empty() is used so that no row matches as the current
                    // track.
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist
                    (
                        activity.audioService.getPlaylist()
                    );

                    AudioItem currentAe = (isPlayingCurrentPlaylist
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty());

                    int count = playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index)
                    {
                        AudioItem ae = playlist.getItem(index);
                        if (ae == null)
                        {
                            continue;
                        }

                        String uri = ae.uri;
                        boolean isCurrentTrack = ae.isSameTrack(currentAe);

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                            // Flagged items lose the flag unless restrictToWifi is set and the
                            // cached file exists. Unflagged DOWNLOADED items get the flag under
                            // that same condition, or drop back to state NONE, so a download whose
                            // file is gone stops showing as downloaded.
                            if (ci.pinned)
                            {
                                if (!(restrictToWifi && activity.isCachedFile(ci.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag
                                    (
                                        uri,
                                        false
                                    );

                                    madeChanges = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (restrictToWifi && activity.isCachedFile(ci.fileName))
                                {
                                    activity.audioCacheService.setItemFlag
                                    (
                                        uri,
                                        true
                                    );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus
                                    (
                                        uri,
                                        CacheItem.CacheState.NONE
                                    );
                                }

                                madeChanges = true;
                            }

                            // ci.state is the value read before the updates above. With automatic
                            // downloads on, a QUEUED item that is downloadable and not live starts
                            // downloading. A PLAYING or STREAMING state left on any row other than
                            // the service's current track becomes STOPPED.
                            CacheItem.CacheState cacheState = ci.state;
                            if ((enableAutomaticDownloads) && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if ((ae.isDownloadable()) && !ae.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(ae.uri);
                                }
                            }
                            else if
                            (
                                (
                                    (cacheState == CacheItem.CacheState.PLAYING)   ||
                                    (cacheState == CacheItem.CacheState.STREAMING)
                                ) &&
                                (!isPlayingCurrentPlaylist || !isCurrentTrack)
                            )
                            {
                                activity.audioCacheService.setItemStatus
                                (
                                    uri,
                                    CacheItem.CacheState.STOPPED
                                );

                                madeChanges = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the item is left
                        // unchanged. This runs whether or not the cache has an entry for the item.
                        if (isPlayingCurrentPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState status;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }

                                status = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(uri, status);
                            madeChanges = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the flag and downloaded-state reconciliation
                    // runs; playing states and automatic downloads are left alone.
                    int count = playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index)
                    {
                        AudioItem ae = playlist.getItem(index);
                        if (ae == null)
                        {
                            continue;
                        }

                        String uri = ae.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                            if (ci.pinned)
                            {
                                if (restrictToWifi && activity.isCachedFile(ci.fileName))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag
                                (
                                    uri,
                                    false
                                );
                            }
                            else
                            {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (restrictToWifi && activity.isCachedFile(ci.fileName))
                                {
                                    activity.audioCacheService.setItemFlag
                                    (
                                        uri,
                                        true
                                    );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus
                                    (
                                        uri,
                                        CacheItem.CacheState.NONE
                                    );
                                }
                            }

                            madeChanges = true;
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return (madeChanges);
        }
    }

    /**
     * Check if a file is present in the audio cache
     */
    private boolean isCachedFile(String fileName)
    {
        // True only with a bound cache service, a non-empty file name, and a file that exists at
        // the path the service gives for that name.
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    //
    // BroadcastReceiver for audio service intents
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Do nothing if we aren't playing anything on the current playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // STATE_CHANGED carries the state's enum name; valueOf throws if it is missing or
            // unknown. Preparing shows the new title and the pause button with progress at zero;
            // Stopped resets progress and clears the title unless it already reads no_track;
            // Playing refreshes all controls, restarting the progress loop; Paused starts the
            // blinking time. Rows redraw after every state change.
            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra
                (
                    "com.ObviLio.extra.PLAYER_TYPE",
                    0
                );

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                    case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();

                    if (
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))
                    )
                    {
                        setTrackTitle("");
                    }
                    break;

                    case Playing:
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                    case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                    break;

                    default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. While the service is stopped, any other text
                // becomes an empty title unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    if
                    (
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))
                    )
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ObviLio.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message; a null message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    //
    // BroadcastReceiver for audio cache service intents
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //
    // BroadcastReceiver for SetRingtoneService intents
    //
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both outcomes are recognised but cause no visible change on this screen.
            String action = intent.getAction();

            if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //
    // BroadcastReceiver for PlaylistManager intents
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // positionService is computed before playlist is replaced, so it compares the
                // service with the list shown until now: true if the service has no playlist or
                // holds that list, false with no service. The new list is pushed to the service
                // only in the true case.
                boolean positionService = ((audioService == null)
                                        ? false
                                        : ((audioService.getPlaylist() == null)
                                        ? true
                                        : audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lp = Audio469972_PlaylistManager.getCurrentPlaylist();
                if (lp != null)
                {
                    // The loaded list gets the saved modes, and syncServicePlaylist lines its
                    // current index up with the service before the adapter shows it. A loaded list
                    // is saved straight back; an expanded one is not, since expandPlaylist already
                    // asked the manager to save.
                    playlist = lp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (positionService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There was no saved list to load, so it is built by expansion, which also shows
                // the refresh progress.
                expandPlaylist();
            }
            else if ("com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean positionService = ((audioService == null)
                                        ? false
                                        : ((audioService.getPlaylist() == null)
                                        ? true
                                        : audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lp = Audio469972_PlaylistManager.getCurrentPlaylist();
                if (lp != null)
                {
                    playlist = lp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (positionService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress is hidden even when the manager had no playlist to hand
                // over.
                hideRefreshAction();
            }
            else if ("com.ObviLio.Audio469972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ObviLio.Audio469972.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statString = intent.getStringExtra
                (
                    "com.ObviLio.PlaylistManager.extra.STATUS"
                );

                if (statString != null)
                {
                    // Only ERROR_EXPANDING has a visible effect, hiding the refresh progress;
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus stat = PlaylistStatus.valueOf(statString);

                    switch (stat)
                    {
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

    private void syncServicePlaylist(Playlist pl)
    {
        // Does nothing without a service or with a null list. When the service already has a list,
        // Playlist.syncState() runs first, and a service list for a different playlist ends the
        // call without pushing anything.
        if (audioService != null)
        {
            if (pl == null)
            {
                return;
            }

            Playlist spl = audioService.getPlaylist();
            if (spl != null)
            {
                Playlist.syncState();

                // isEqualTo is checked against the field playlist, not pl. Both callers in this class
                // pass the field itself, so the two agree. When the service holds that very
                // object, no index repair is needed.
                if (!spl.isEqualTo((Object)playlist))
                {
                    if (!spl.isSamePlaylist(pl))
                    {
                        return;
                    }

                    // The service list's index is kept when it points at the service's current
                    // item; otherwise that item is searched in pl, first as an item and then by
                    // uri. For example, if the service plays X and pl holds X at position 2, pl's
                    // current index becomes 2. If X is not found, -1 fails isValidIndex and pl
                    // keeps its index.
                    int idx = spl.getCurrentIndex();
                    if
                    (
                        (idx == -1) ||
                        (!AudioItem.areSame(spl.getItem(idx), audioService.getCurrentItem()))
                    )
                    {
                        idx = -1;
                        AudioItem ae = audioService.getCurrentItem();
                        if (ae != null)
                        {
                            idx = pl.indexOf(ae);
                            if (idx == -1)
                            {
                                idx = pl.indexOfUri(ae.uri);
                            }
                        }
                    }

                    if (pl.isValidIndex(idx))
                    {
                        pl.setCurrentIndex(idx);
                    }
                }
                // pl takes the service's playback state, so saved state and rows reflect what the
                // service is doing.
                pl.playerState = audioService.getPlaybackState();
            }

            // This is also reached when the service had no playlist yet. As everywhere in this
            // class, retryCount is reset to 0 on every push.
            audioService.setPlaylist(pl);
            audioService.retryCount = 0;
        }
    }
}
