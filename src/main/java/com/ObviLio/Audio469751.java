/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as intents. It also stays
 * bound to AudioService so it can ask for playback state. onStart binds the audio and cache
 * services and registers four local broadcast receivers; onStop saves an expandable list, cancels
 * the cache sync, unbinds and unregisters, so each start and stop pair is balanced. An expandable
 * playlist arrives from Audio469751_PlaylistManager through its shared-playlist slot and a LOADED
 * or EXPANDED broadcast; a fixed one is built from resource arrays. Row context menus cover
 * ringtone assignment behind permission checks, sharing, cache downloads and a track info dialog
 * filled by background fetch tasks.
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
import android.content.res.Resources;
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
 * A list activity for an audio app that:
 * 1. Displays a list of audio tracks.
 * 2. Lets user play a track when it is clicked.
 * 3. Lets user access several actions via a context menu on a track.
 * 4. Lets user configure several play options, shuffle, repeat and refresh.
 *
 * Uses the AudioService service to actually play audio and communicates with the service via
 * intents.
 */
public class Audio469751 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * getAnalyticsEventName appends this to the lowercased word "Audio", so the event name it
     * returns is "audio_event".
     */
    private static final String ANALYTICS_EVENT_TYPE_SUFFIX = "_event";
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes under them and onCreate reads
     * back under the same keys, so a key can be renamed only in both places at once; the string
     * values matter only as bundle keys.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Despite its name, this key stores refreshSpinning. A refresh spinner that was running before
     * a configuration change is restarted by onCreateOptionsMenu once the restored flag is seen.
     */
    private static final String RETAIN_CONFIG = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Bundle key for playlistExpandable; when the playlist manager is already busy in onCreate,
     * the restored value is kept instead of being recomputed.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle key for statusText, so the now-playing line survives a configuration change before
     * the service connection refreshes it.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LAUNCHED_FROM_NOTIFICATION = "fromNotification";
    /**
     * Launch-intent extra holding a track index to play automatically; onCreate reads it with a
     * default of -1, which means no automatic play.
     */
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    /**
     * Name of the private shared preferences file that getPlayerPreferences opens for the shuffle
     * and repeat modes; it is separate from the per-activity preferences that hold the list
     * position.
     */
    private static final String PREFERENCES_NAME = "com.ObviLio.AudioActivity";
    /**
     * Both mode keys hold an enum constant's name(). getSavedRepeatMode and getSavedShuffleMode
     * turn the stored text back with valueOf, so renaming an enum constant makes an old stored
     * value fail to parse.
     */
    private static final String REPEAT_MODE_SAVED = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_SAVED =  "PLAYLIST_MODE";
    /**
     * Keys in the activity's own getPreferences file, written together by saveListPosition;
     * restoreListPosition reads SAVED_LIST_INDEX back to scroll the list.
     */
    private static final String SAVED_LIST_INDEX =  "listIndex";
    private static final String SAVED_PLAYER_STATE =  "playerState";
    private static final String SAVED_CURRENT_TRACK =  "currentTrack";
    /**
     * Cache file name given to the cache service as its current file each time
     * cacheServiceConnection connects.
     */
    private static final String CACHE_FILE =  "audio_cache.dat";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; passed as the maximum age when
     * onCreate or onRestart loads the saved playlist.
     */
    private static final long LENGTH_OF_DAY_MILLIS = 86400000L;

    /**
     * Codes 1 to 3 serve twice: as the storage-permission request code and as the selector that
     * setRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it differs from 1 to 3, so
     * onActivityResult can tell it from a ringtone request.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. removeDialog
     * with the same id drops the cached dialog, so the next showDialog builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each group id selects an action in onContextItemSelected, while the menu item id carries the
     * row position. GROUP_PLAY_ALT is handled like GROUP_PLAY, and an unknown group goes to the
     * superclass.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PROGRESS = 18;
    private static final int GROUP_UNCACHE = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether up navigation
     * is possible.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Primary toolbar swatch color, stored by onToolbarSwatchReady and painted as the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * across configuration changes and compared with the no_track string to decide whether a
     * service title or a stop may replace it.
     */
    private String statusText;
    /**
     * Set by onServiceConnected and cleared in onDestroy. It is null until the first connection
     * completes, and each use checks for that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Takes the result of onStart's bindService call and is set again on connection; cleared on
     * disconnect and in onStop, which unbinds only while it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. It is filled by showTrackInfo or by the file-tag callback in
     * onPrepareDialog, read each time the dialog is prepared, and carried through the bundle so
     * the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, because
     * onPrepareDialog starts the fetch from it, and cleared when the result arrives or the fetch
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task behind the progress dialog; cancelling that dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose statistics could not be fetched or read;
     * isDifferentFromLastHtml then skips another fetch for it. Volatile, so a write from any
     * thread is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the playlist manager has to expand. It
     * chooses loading through the manager over building from resources, keeps the refresh menu
     * item, and makes onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit index is pending, track 0 is played once both a playlist and the
     * service are available; it is cleared after that one use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while a configuration change retains state, cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu is built and whenever the refresh
     * entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it later; also saved across configuration changes.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is requested until it is dismissed with OK or
     * cancelled. onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be a different object from the service's list even when
     * isSamePlaylist reports the same playlist; onServiceConnected adopts the service's object in
     * that case.
     */
    private Playlist playlist;
    private AudioCacheApi trackInfoDialogHolder;

    /**
     * Views cached on first lookup. onStop nulls seekBar and trackTitleView so the next start
     * looks them up again, and playTrack nulls trackTitleView to make refreshPlaybackUi reload the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is passed when the app
     * name is built for a share text.
     */
    int accentColor = -1;

    /**
     * A request waiting for a permission or settings answer; -1 in both means none. Despite its
     * name, pendingRingtoneType holds the playlist row position, while pendingRequestCode later
     * selects the ringtone type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast already
     * created.
     */
    private Toast toast = null;

    /**
     * Tints for active and dimmed controls; applyThemeColors overwrites both from the theme or the
     * toolbar swatch.
     */
    private int activeColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared in onStop, bound or still pending. It stops
     * onStart and playTrack from binding twice.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches. The first four decide which context menu entries are added and whether a
     * selected action runs; shareMenuVisible decides whether the options menu keeps its share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility phase of the blinking current-time label, flipped on each blinker tick.
     */
    private boolean timeBlinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent, -1 for none. It is consumed once, by onServiceConnected
     * or refreshPlaylistView, whichever first finds both a playlist and the service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connection the controls are refreshed first, then the
     * activity's playlist is reconciled with the service's, then any pending auto-play runs and
     * the mode indicators are repainted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder wraps the service in serviceRef; the null checks that follow cover a null
            // result from it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so the controls first reflect whatever list
            // the service already holds.
            refreshPlaybackUi();

            // If the service holds this list and is paused, the time label starts blinking right
            // away, so a reconnection shows the paused state without waiting for a state
            // broadcast.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            // if list playlist is not null then we just restored from getting config change
            // so we use the list playlist instead of the one from the audio service...
            // unless they are different, in which case we use the one from the service
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without tracks takes the activity's list. The retry count and
                // keep-position flag are reset so playback starts fresh from the list's own index.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index wins over pendingAutoPlay, and both are cleared so a later
                // reconnection does not restart playback. Example: launched with index 3, track 3
                // plays and autoPlayTrack returns to -1. Without a playlist yet,
                // refreshPlaylistView handles the request instead.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators use the effective modes, where a saved preference outranks the list and
            // service values.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. bindRequested stays set, so onStart does not bind again
            // until onStop has unbound and reset both flags.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Each connection points the service at CACHE_FILE and starts
     * a new CacheSyncTask against the activity's playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before mergeAndDelete is given the activity-named file, and
            // both happen before the sync task starts reading cache items.
            audioCacheService.setCurrentFile(CACHE_FILE);
            audioCacheService.mergeAndDelete("Audio469751_cache.dat");
            // The task reaches the playlist and both services through its activity field, so that
            // field is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469751.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoDialogHolder = null;
        }
    };

    // blinks the current time to show that playback is paused
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current phase and then flips it: starting from false the label
            // hides, the next tick shows it, and so on, until showCurrentTimeView stops the
            // blinker and forces the label visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((timeBlinkState ? View.VISIBLE : View.INVISIBLE));
                timeBlinkState = !timeBlinkState;
            }
        }

    });

    // handler to post player progress updates to UI
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms only while the service reports playing, so updates stop
            // by themselves on pause or stop; refreshPlaybackUi starts the chain.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; the label then falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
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

    /**
     * Builds the share text. Example: title "Run", artist "A", no album and year "2010" give "Run
     * (A, 2010)". A displayable item then gets a space and its uri appended. With no title the uri
     * alone is used. A non-empty result is wrapped in the listening_to string; an empty text is
     * returned as it is.
     */
    private String buildTrackText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            // A missing or empty title skips all details and falls through to the URI-only branch.
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // With no artist, album or year the title is used bare, without empty parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // append the available details in parentheses, separated by commas
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // No artist, so the album leads. Example: title "Run", album "B" and year
                        // "1999" give "Run (B, 1999)".
                        details = details + album;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        // Year alone: title "Run" and year "2010" give "Run (2010)".
                        details = details + year;
                    }

                    title = details + ")";
                }

                // The URI is appended only when the item reports a shareable URI; other items
                // share their text alone.
                if (item.hasShareableUri())
                {
                    // On this path the title is non-empty, so one space separates it from the URI.
                    text = ((title.length() > 0) ? (title + " ") : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // Without a title the URI is used whether or not hasShareableUri holds; a null or
                // empty URI leaves the text empty.
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        // An empty text is returned unwrapped, so callers can test for length 0 and substitute the
        // app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request code and the row position, then either asks for storage write permission
     * or, when it is already granted, maps the request code to a RingtoneManager type and hands
     * the row to setRingtoneFromItem. ringtone_type is the playlist position, not a type. A
     * permission request ends in onRequestPermissionsResult, which reads the stored position back.
     */
    private void setRingtoneWithPermission(int requestCode, final int ringtone_type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtone_type;

        // if we don't have permission then request it...
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the user has refused before, an explanation dialog comes first, and only its
            // positive button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  // The stored code is reused as the permission
                                                  // request code, so onRequestPermissionsResult can
                                                  // map it to the ringtone type.
                                                  ActivityCompat.requestPermissions(Audio469751.this,
                                                                                    new String[]{
                                                                                        Manifest
                                                                                        .permission
                                                                                        .WRITE_EXTERNAL_STORAGE
                                                                                    },
                                                                                    pendingRequestCode);
                                                  break;
                                              }
                                              // The negative button, or any other, drops the
                                              // pending request.
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingRingtoneType = -1;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                      }
                                  });
            }
            else
            {
                // no explanation needed, request it...
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            int type;

            // Example: REQUEST_SET_ALARM, 3, picks TYPE_ALARM. An unrecognised code sets nothing
            // but still clears the pending fields.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(ringtone_type, type);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(ringtone_type, type);
                    break;
                case REQUEST_SET_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(ringtone_type, type);
                    break;
                default:
            }

            // set back to "none pending"
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the age limit as an
     * extra; onCreate passes one day, or 0 while track info is being restored. The outcome returns
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which
     * expands from resources when nothing was loaded.
     */
    private void loadPlaylist(long max_age_millisecs)
    {
        Intent service_intent = new Intent("com.ObviLio.Audio469751.PlaylistManager.action.LOAD",
                                           null, this, Audio469751_PlaylistManager.class);

        service_intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                                "Audio469751_playlist.json");
        service_intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                max_age_millisecs);
        startService(service_intent);
    }

    /**
     * Called by the metadata callbacks and by onPrepareDialog. The task and pending item are
     * cleared at once, so a later cancel of the progress dialog finds no task. The dialog work is
     * posted to the handler, so it runs on the main thread whatever thread the caller is on.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The progress dialog is removed rather than dismissed, so the next
                        // request builds it again and onPrepareDialog starts a new fetch.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String info = "";
                        String NL = System.getProperty("line.separator");

                        // The statistics block is built only for real metadata. Null, or the
                        // object returned by StreamMetadata.empty() compared by reference, shows
                        // the playlist title alone.
                        if ((metadata != null) && (metadata != StreamMetadata.empty()))
                        {
                            if (metadata.getStreamTitle().length() > 0)
                            {
                                // The stream's own current title goes under the playlist title
                                // after a blank line; for example "Radio", a blank line, then
                                // "Song".
                                trackInfoTitle = item.title + NL + NL + metadata.getStreamTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            // A non-zero status reads as online, zero as offline.
                            int status_id = (metadata.status != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline;
                            String status = getString(status_id);

                            // Five lines joined with the platform line separator: online status,
                            // current and unique listeners, peak listeners, maximum listeners and
                            // bitrate.
                            info = status + NL +
                                   getString(R.string.metadata_current_listeners,
                                             metadata.currentListeners,
                                             metadata.uniqueListeners) + NL +
                                   getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                   NL +
                                   getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                   NL +
                                   getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Stream statistics fill the dialog's statistics section; artist, album
                        // and year are emptied so onPrepareDialog hides those rows, and the scroll
                        // offset restarts at the top.
                        trackInfoShoutcast = info;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        // Set before showDialog, since onPrepareDialog fills the view only while
                        // this flag is true.
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                        isDifferentFromLastHtml(item.uri);
                    }

                });
            }
    }

    /**
     * SEQUENTIAL, and any value not listed, restores the shuffle icon in the dimmed color; SHUFFLE
     * only retints the current icon in the active color. Nothing happens when the layout has no
     * such button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode d)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (d)
            {
                default:
                case SEQUENTIAL:
                {
                    final Resources res = getResources();

                    button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, repaints the indicator,
     * stores the mode in preferences and shows a non-empty text as a toast. Turning shuffle off
     * only records the mode; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode which, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = which;

            if (which == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffling reorders the local list, so the adapter redraws every row.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist service_playlist =
            ((audioService != null) ? audioService.getPlaylist() : null);

        if (service_playlist != null)
        {
            service_playlist.shuffleMode = which;

            // The service list is shuffled only when it lacks the local list's order, so a list
            // object shared by both is not shuffled a second time and the rows keep matching what
            // the service plays.
            if (which == Playlist.ShuffleMode.SHUFFLE)
            {
                // could be that playlist is null or not the same as the service
                if ((playlist == null) || !service_playlist.hasSameOrder(playlist))
                {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(which);
        SharedPreferences prefs = this.getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // commit writes synchronously, so the next getEffectiveShuffleMode already reads
                // the new name.
                editor.putString(PLAYLIST_MODE_SAVED, which.name());
                editor.commit();
            }
        }

        // Options menu callers pass null and get no toast; the indicator button passes a message.
        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * OFF and unlisted values show the repeat icon dimmed, ALL_TRACKS the same icon in the active
     * color, and ONE_TRACK the repeat-one icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            final Resources res = getResources();

            switch (rm)
            {
                case OFF:
                default:
                {
                    repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service through setRepeatMode rather than on its list.
     * The local list, indicator, preference and toast then follow the same steps as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_SAVED, mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell yes from no by checking for
     * BUTTON_POSITIVE. The cancel listener covers back presses and outside taps, where no button
     * is pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener click_listener,
                                   DialogInterface.OnCancelListener cancel_listener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
               .setPositiveButton(android.R.string.yes, click_listener)
               .setNegativeButton(android.R.string.no, click_listener)
               .setOnCancelListener(cancel_listener)
               .create()
               .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when is_playing is true
     * and the service holds this activity's list; for example, a service playing another list
     * leaves the play button visible here even with is_playing true.
     */
    private void updatePlayPauseButtons(boolean is_playing)
    {
        boolean current_list = false;

        // must use both is_playing and checking audioService so that we don't turn
        // off the play icon when audioService is still prepared...
        if (is_playing && isCurrentPlaylistPlaying())
        {
            current_list = true;
        }

        // Looked up lazily, so a call before the controls are inflated leaves the button alone.
        if (playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (current_list)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (current_list)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI differs from the last stream marked bad. A null URI returns false, so no
     * fetch starts, and a null lastBadHtml makes any non-null URI differ. Example: after a failed
     * fetch of stream x, asking again for x returns false.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        boolean return_value;

        if (html != null)
        {
            return_value = !html.equals(lastBadHtml);
        }
        else
        {
            return_value = false;
        }

        return (return_value);
    }

    /**
     * Stores the request like setRingtoneWithPermission, then asks the user. Yes opens the system
     * write-settings screen for the package, whose return arrives in onActivityResult under
     * REQUEST_SET_WRITE_SETTINGS; that re-checks the grant and resumes with the stored code and
     * row. No or cancel clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtone_type)
    {
        // save the code for later when we get the results...
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtone_type;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          Intent intent =
                                              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                          // The package: URI limits the settings screen to this
                                          // package name.
                                          intent.setData(Uri.parse("package:com.ObviLio"));
                                          startActivityForResult(intent,
                                                                 REQUEST_SET_WRITE_SETTINGS);
                                          break;
                                      }
                                      default:
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingRingtoneType = -1;
                              }
                          });
    }

    /**
     * Gives the service a newly loaded or expanded list while keeping its place; in both callers
     * the playlist field already holds newList. When isEqualTo reports the service's list differs
     * from it but isSamePlaylist says it is the same playlist, the service's current track is
     * found in newList and made current there. A service holding another playlist keeps it.
     */
    private void expandPlaylistIfNeeded(Playlist newList)
    {
        if ((audioService != null) && (newList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.syncState();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                    {
                        // The service is on another playlist: it keeps that list, and newList is
                        // neither installed nor given a state.
                        return;
                    }

                    // carry the service's current track over to the new list
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its list still holds the service's
                    // current item there; otherwise the item is searched in newList, first as an
                    // item, then by URI. Example: index 4 no longer matches and the current item
                    // is found at 7, so newList's index becomes 7.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newList.indexOf(current);

                            if (index == -1)
                            {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newList's own current index unchanged.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // Copied so rows and controls built from newList show the service's playback
                // state.
                newList.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list; the retry count is reset for the new
            // list.
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use and ignores the call when the layout has no such view.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Works out an active tint and a dimmed secondary tint and applies them. An argument of -1
     * means no swatch color, so the toolbar theme's text color is used; if no toolbar theme
     * resolves either, the previous active color stays. The secondary tint comes from the theme
     * and the active tint, or equals the active tint without a theme.
     */
    private void applyThemeColors(int secondaryColorFromToolbar)
    {
        if (secondaryColorFromToolbar == -1)
        {
            int theme_res_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme_res_id != 0)
            {
                this.activeColor =
                    ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme_res_id));
            }
        }
        else
        {
            this.activeColor = secondaryColorFromToolbar;
        }

        this.secondaryColor = this.activeColor;

        int theme_res_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme_res_id != 0)
        {
            this.secondaryColor =
                ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme_res_id),
                                             this.activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active tint; the
        // shuffle and repeat indicators take the secondary one, which their update methods may
        // change again.
        ImageView play_button = (ImageView) findViewById(R.id.play);

        if (play_button != null)
        {
            play_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_button = (ImageView) findViewById(R.id.pause);

        if (pause_button != null)
        {
            pause_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title_view = (TextView) findViewById(R.id.track_title);

        if (title_view != null)
        {
            title_view.setTextColor(activeColor);
        }

        TextView current_time_view = (TextView) findViewById(R.id.time_current);

        if (current_time_view != null)
        {
            current_time_view.setTextColor(activeColor);
        }

        ImageView prev_button = (ImageView) findViewById(R.id.prev);

        if (prev_button != null)
        {
            prev_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next_button = (ImageView) findViewById(R.id.next);

        if (next_button != null)
        {
            next_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total_time_view = (TextView) findViewById(R.id.time_total);

        if (total_time_view != null)
        {
            total_time_view.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and an item exist at the
     * row, that the item is not a live stream, and for ringtones that the device has telephony;
     * each failed check shows its own toast. On success SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only the ringtone type needs telephony; a device without it can still
                        // set notification and alarm sounds.
                        if (!isTelephonyAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                 .show();
                        }
                        else
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);

                            i.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER",
                                       playlist.folder);
                            i.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(i);
                        }
                    }
                    else
                    {
                        // getRingtoneTypeName throws for any other value, so type must be one of
                        // the three RingtoneManager constants, as every caller here passes.
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        String message =
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
            String ringtoneTypeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the given row. The local index is set first, so the list handed to the service carries
     * it. Nothing is sent when the adapter has no item at the row or the service is not connected
     * yet.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ae = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);

        if (ae != null)
        {
            if (this.audioService != null)
            {
                // The service is switched to this list before the play intent, so TRACK_INDEX
                // refers to its rows.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setKeepPosition(false);

                Intent i = new Intent(audioService.getPlayAction(),
                                      null,
                                      this,
                                      audioService.getClass());

                i.putExtra("com.ObviLio.extra.TRACK_INDEX", position);
                startService(i);
                // Nulling the cached title view makes refreshPlaybackUi reload the title from the
                // service.
                this.trackTitleView = null;

                // audioService can still be set after a disconnect or stop; the play intent itself
                // is then used to bind again, and bindRequested keeps onStart from issuing a
                // second bind.
                if (!serviceBound)
                {
                    this.bindRequested = true;
                    this.bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is recorded even without a view, so saved state and the no_track comparisons see
     * the latest text.
     */
    private void setTrackTitleText(String title)
    {
        this.statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String classNameLowerCase = "Audio".toLowerCase();
        return classNameLowerCase + ANALYTICS_EVENT_TYPE_SUFFIX;
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts; any other value raises
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Asks the playlist manager to build the list from the resource arrays. A template with the
     * key, AUTOMATIC expand mode, the effective shuffle and repeat modes and the owner class goes
     * into the manager's shared slot; the intent carries the array ids, the JSON file name and a
     * save-afterwards flag. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        final Intent serviceIntent = new Intent("com.ObviLio.Audio469751.PlaylistManager.action.EXPAND",
                                                null,
                                                this.getApplicationContext(),
                                                Audio469751_PlaylistManager.class);
        // Concatenates to "Audio469751/playlist_16", the same key onCreate uses when it builds the
        // list directly.
        final String key = "Audio469751/playlist_" + 16;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = key;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The shared slot is filled before startService, so it already holds the template when the
        // intent is sent.
        Audio469751_PlaylistManager.setSharedPlaylist(builder.build());
        serviceIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio469751_track_files);
        serviceIntent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio469751_track_titles);
        serviceIntent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio469751_track_descriptions);
        serviceIntent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio469751_track_types);
        serviceIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                               "Audio469751_playlist.json");
        serviceIntent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list view. The first call creates the adapter with this activity
     * as click and menu listener; later calls swap the playlist into the existing adapter. The
     * saved scroll position is then restored and any pending auto-play is settled.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                                                          this.playlist,
                                                          R.layout.audio_list_row_audio469751);

            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            boolean list_differs = false;

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a list already playing or paused here is not restarted. The request is
            // cleared either way; for example, index 3 with the service paused on this same list
            // plays nothing and resets autoPlayTrack to -1.
            if (this.autoPlayTrack >= 0)
            {
                Playlist play_list = audioService.getPlaylist();

                list_differs = !playlist.isSamePlaylist(play_list);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && list_differs))
                {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            }
            else if (this.pendingAutoPlay)
            {
                Playlist play_list = audioService.getPlaylist();

                list_differs = !playlist.isSamePlaylist(play_list);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && list_differs))
                {
                    playTrack(0);
                }

                this.pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored, so the list and service values here
     * are consulted only when it returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // initialize with any saved preference
        Playlist.RepeatMode mode = getSavedRepeatMode();

        // if no saved value, get the value from list or service...
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as the repeat mode: a saved value defaulting to SEQUENTIAL, then the list, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        // if no saved value, get the value from list or service...
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Parses the stored enum name; a stored text matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SAVED,
                                                               Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Works like getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SAVED,
                                                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Reads the activity's own preferences file, not PREFERENCES_NAME, and scrolls to the saved
     * row, or row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int pos = prefs.getInt(SAVED_LIST_INDEX, 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Records the first fully visible row; -1, returned when no row is fully visible or the list
     * is empty, is stored as 0. The player state and current index are stored alongside when a
     * playlist exists. Nothing is written before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt(SAVED_LIST_INDEX, pos);
                    if (this.playlist != null)
                    {
                        edit.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this only checks that the service holds the same playlist as the activity;
     * a paused or stopped service on this list also counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (this.audioService != null) &&
               (this.playlist != null) &&
               this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API level M there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean can_write_settings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can_write_settings = Settings.System.canWrite(this);
        }

        return can_write_settings;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means the device has no telephony, which hides the ringtone
     * entry and blocks setting a ringtone.
     */
    private boolean isTelephonyAvailable()
    {
        boolean is_available = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // a missing manager is treated as available
        if (mgr != null)
        {
            is_available = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return is_available;
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only does not.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view to show work in progress. Without the item yet, the
     * request is kept in refreshSpinning and onCreateOptionsMenu calls back here once it has the
     * item.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }
        else
        {
            // start it once the menu item is available
            this.refreshSpinning = true;
        }
    }

    /**
     * Also clears a stored start request, so a menu built later shows no spinner.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Puts the activity's list in the manager's shared slot and asks it to save to the JSON file;
     * the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.ObviLio.Audio469751.PlaylistManager.action.SAVE",
                                          null,
                                          this,
                                          Audio469751_PlaylistManager.class);

        serviceIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME",
                               "Audio469751_playlist.json");
        Audio469751_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Stops the pause blinker and leaves the time label visible, whatever phase the blinker
     * stopped in.
     */
    private void showCurrentTimeView()
    {
        if ((this.timeBlinker != null) && (this.currentTimeView != null))
        {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the seek bar, labels, title and buttons in line with the service, looking the seek
     * bar up again on each call. Controls are live only when the service holds this activity's
     * list; otherwise they are disabled and reset to 0:00 with the no_track title.
     */
    private void refreshPlaybackUi()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // Without a current track only the progress is reset; the seek listener and
                // buttons below are still updated.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the line only when no title view is cached,
                    // statusText is null, or the line shows no_track, so a service error message
                    // stays until something replaces it.
                    if ((this.trackTitleView == null) ||
                        (this.statusText == null) ||
                        this.statusText.equals(getString(R.string.no_track)))
                    {
                        this.setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // -1 means no position yet and shows 0:00; a duration of -1 likewise shows a
                    // 0:00 total.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress chain, which stops by itself when playback
                    // does.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener on each call. Only user drags seek, and only while the service
                // holds this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar,
                                                        int progress,
                                                        boolean from_user)
                    {
                        if (from_user && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showCurrentTimeView();

                // The rows are redrawn so their state is rendered again for an idle player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public final void onPlaylistItemClick(int position)
    {
        if (position >= 0)
        {
            // tapping on a track will play it immediately
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group names the action and its item id is the row position, which
     * onContextItemSelected reads back. Info needs an item, ringtone needs telephony, pause and
     * stop appear only on the current row of a list the service holds, and the four download
     * entries only for downloadable items that are not live streams.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // set the title, just display the song title
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable())
            {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);

            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
            {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }

            menu.add(GROUP_PROGRESS, position, 0, R.string.audio_context_menu_reset);

            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
            {
                menu.add(GROUP_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_UNCACHE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio469751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources res = getResources();
        final String[] parentNames = res.getStringArray(R.array.activity_000_classes);

        return parentNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. resultCode is not used; the grant is
     * re-checked instead. When granted and a request is stored, it resumes through
     * setRingtoneWithPermission, which may still ask for storage permission. Every request code
     * also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SET_WRITE_SETTINGS:
            {
                // ask the API whether the settings can now be written
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

                break;
            }
            default:
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Play hands the activity's list to the service and asks it to play the list's
                // current index, or 0 without a list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent i = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());

                    i.putExtra("com.ObviLio.extra.TRACK_INDEX",
                               ((this.playlist != null) ? this.playlist.getCurrentIndex() : 0));
                    i.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                    this.startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());

                    this.startService(i);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());

                    this.startService(i);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service holds this list, previous and next go to the service; otherwise
                // only the local cursor moves and the rows redraw, with nothing played.
                if (this.isCurrentPlaylistPlaying())
                {
                    Intent i = new Intent(audioService.getPrevAction(),
                                          null,
                                          this,
                                          audioService.getClass());

                    this.startService(i);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (this.isCurrentPlaylistPlaying())
                {
                    Intent i = new Intent(this.audioService.getNextAction(),
                                          null,
                                          this,
                                          this.audioService.getClass());

                    this.startService(i);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                final Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                // Shuffle toggles from the effective mode; any mode other than SEQUENTIAL counts
                // as on and is turned off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // a toast that names the new mode.
                switch (mode)
                {
                    // played through list and then stopped
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;

                        String text = getString(R.string.repeating_current_song);

                        this.setRepeatMode(mode, text);
                        break;
                    }
                    // repeat current track over and over
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;

                        String text = getString(R.string.repeating_all_songs);

                        this.setRepeatMode(mode, text);
                        break;
                    }
                    // repeat list over and over
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;

                        String text = getString(R.string.repeat_is_off);

                        this.setRepeatMode(mode, text);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the row action picked from the context menu. The result stays true unless the
     * superclass handles the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean return_value = true;
        // The item id is the track position set in onCreateRowContextMenu, so it indexes the playlist
        // directly. An id of -1 goes straight to the superclass.
        int index = (int) item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case GROUP_RINGTONE:
                {
                    // Ringtone, notification and alarm first check the write-settings grant.
                    // Without it the user is sent to the settings screen and the request resumes
                    // in onActivityResult; with it, setRingtoneWithPermission goes on to the
                    // storage permission check.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }

                    break;
                }
                case GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }

                    break;
                }
                case GROUP_ALARM_SOUND:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.setRingtoneWithPermission(REQUEST_SET_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }

                    break;
                }
                case GROUP_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem ae = playlist.getItem(index);

                            if (ae != null)
                            {
                                String listeningTo = buildTrackText(ae);

                                // An item with neither title nor URI gets a text naming the app
                                // instead.
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                final int errorMessage = R.string.error_could_not_get_selected_item;

                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (shareIntent != null)
                        {
                            this.startActivity(shareIntent);
                        }
                    }

                    break;
                }
                // Play from the menu goes through playTrack, like tapping the row.
                case GROUP_PLAY:
                case GROUP_PLAY_ALT:
                {
                    // play song
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_PAUSE:
                {
                    // Pause and stop act only on the current row of a list the service holds;
                    // other rows do nothing. The retry count and keep-position flag are reset
                    // before the intent is sent.
                    if (this.audioService != null &&
                        (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                         (this.playlist.isCurrentIndex(index))))
                    {
                        // set the start index back to 0
                        this.audioService.retryCount = 0;
                        this.audioService.setKeepPosition(false);
                        Intent i = new Intent(this.audioService.getPauseAction(),
                                              null,
                                              this,
                                              this.audioService.getClass());

                        this.startService(i);
                    }

                    break;
                }
                case GROUP_STOP:
                {
                    // if service is playing current list then stop it...
                    if (this.audioService != null &&
                        (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                         (this.playlist.isCurrentIndex(index))))
                    {
                        // set the start index back to 0
                        this.audioService.retryCount = 0;
                        this.audioService.setKeepPosition(false);
                        Intent i = new Intent(this.audioService.getStopAction(),
                                              null,
                                              this,
                                              this.audioService.getClass());

                        this.startService(i);
                    }

                    break;
                }
                case GROUP_PROGRESS:
                {
                    // if service is playing current list then go back to start
                    boolean some_progress = false;

                    // The current row of a list held by the service is sought to 0 and its cache
                    // progress reset; any other row only has its cache progress reset, which needs
                    // the cache service. Rows redraw when something was reset.
                    if ((this.audioService != null) &&
                        (this.playlist != null))
                    {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            (this.playlist.isCurrentIndex(index)))
                        {
                            // set the start index back to 0
                            this.audioService.retryCount = 0;
                            this.audioService.setKeepPosition(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                String file_name = playlist.getItemUri(index);

                                audioCacheService.setItemProgress(file_name,
                                                                  0);
                            }

                            some_progress = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String file_name = playlist.getItemUri(index);

                            audioCacheService.setItemProgress(file_name,
                                                              0);
                            some_progress = true;
                        }

                        if (some_progress)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case GROUP_CACHE:
                {
                    // Download and play: a PLAY intent for AudioService is wrapped in a
                    // PendingIntent and given to the cache service as the download's callback. It
                    // carries the row, player type 0, the list id, the manager's action prefix,
                    // the title when non-empty, and a PendingIntent that starts the manager's load
                    // of the saved JSON list.
                    if (this.playlist != null)
                    {
                        AudioItem ae = playlist.getItem(index);

                        if ((ae != null) && ae.isDownloadable() && !ae.type.isLiveStream())
                        {
                            // set the call back to play this audio item...
                            int code = RequestCodes.next();
                            Playlist play_list = this.playlist;
                            String playTitle = ae.title;
                            Intent play_intent = new Intent("com.ObviLio.audio.action.PLAY",
                                                            null,
                                                            this,
                                                            AudioService.class);

                            play_intent.putExtra("com.ObviLio.extra.TRACK_INDEX",
                                                 index);
                            play_intent.putExtra("com.ObviLio.extra.PLAYER_TYPE",
                                                 0);

                            if (play_list != null)
                            {
                                play_intent.putExtra("com.ObviLio.extra.PLAYLIST_ID",
                                                      play_list.id);
                            }

                            play_intent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
                                                 Audio469751_PlaylistManager.getActionPrefix());

                            if ((playTitle != null) && !playTitle.isEmpty())
                            {
                                play_intent.putExtra("com.ObviLio.extra.TITLE", playTitle);
                            }

                            Intent loadIntent = Audio469751_PlaylistManager.createLoadIntent(this,
                                                                                             "Audio469751_playlist.json");

                            play_intent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                                                 PendingIntent.getService(this, RequestCodes.next(),
                                                       loadIntent,
                                                       0));
                            // With flags 0, an existing PendingIntent with the same request code
                            // and an equal intent is returned unchanged, because extras are
                            // ignored in that match. Each PendingIntent therefore takes a fresh
                            // code from RequestCodes.next so it keeps its own track index.
                            PendingIntent call_back =
                                PendingIntent.getService(this, code, play_intent, 0);

                            if (call_back != null)
                            {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the callback
                                // starts the cache service.
                                if (this.audioCacheService != null)
                                {
                                    audioCacheService.startDownload(ae.uri,
                                                                    false,
                                                                    true,
                                                                    call_back);
                                }
                                else
                                {
                                    // if the service wasn't started yet
                                    Intent i = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                                          null,
                                                          this.getApplicationContext(),
                                                          AudioCacheService.class);

                                    i.putExtra("com.ObviLio.extra.FROM_URI", ae.uri);
                                    i.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                    i.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", call_back);
                                    this.startService(i);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // A null PendingIntent shows an error toast instead of starting
                                // anything.
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                    }

                    break;
                }
                case GROUP_DOWNLOAD:
                {
                    // Plain download: the same two routes as above, but with AUTOPLAY false and no
                    // callback.
                    if (this.playlist != null)
                    {
                        AudioItem ae = playlist.getItem(index);

                        if ((ae != null) && ae.isDownloadable() && !ae.type.isLiveStream())
                        {
                            // if service isn't around then just start it
                            if (audioCacheService == null)
                            {
                                Intent i = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      this.getApplicationContext(),
                                                      AudioCacheService.class);

                                i.putExtra("com.ObviLio.extra.FROM_URI", ae.uri);
                                i.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                                startService(i);
                            }
                            else
                            {
                                audioCacheService.downloadFile(ae.uri);
                            }
                        }
                    }

                    break;
                }
                case GROUP_CANCEL:
                {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ((this.playlist != null) && (this.audioCacheService != null))
                    {
                        AudioItem ae = playlist.getItem(index);

                        if (ae != null)
                        {
                            audioCacheService.cancelDownload(ae.uri);
                        }
                    }

                    break;
                }
                case GROUP_UNCACHE:
                {
                    // Deleting a download either calls the bound service or starts it with a
                    // DELETE intent for the item's URI.
                    if (this.playlist != null)
                    {
                        AudioItem ae = playlist.getItem(index);

                        if (ae != null)
                        {
                            // if service isn't around then just start it
                            if (audioCacheService == null)
                            {
                                Intent i = new Intent("com.ObviLio.AudioCache.action.DELETE",
                                                      null,
                                                      this.getApplicationContext(),
                                                      AudioCacheService.class);

                                i.putExtra("com.ObviLio.extra.FROM_URI", ae.uri);
                                startService(i);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(ae.uri);
                            }
                        }
                    }

                    break;
                }
                case GROUP_INFO:
                {
                    // The item is stored before showDialog, since onPrepareDialog reads it to
                    // start the info fetch.
                    if (this.playlist != null)
                    {
                        AudioItem ae = playlist.getItem(index);

                        if (ae != null)
                        {
                            this.pendingTrackInfoItem = ae;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }
                default:
                    return_value = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            return_value = super.onContextItemSelected(item);
        }

        return return_value;
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons to onClick, sets up the
     * recycler, restores saved dialog and menu state, reads an auto-play index, then loads, builds
     * or waits for the playlist. Service binding and receivers wait for onStart, so playlist
     * broadcasts are handled only after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469751_activity_title);
        ViewStub view_stub = (ViewStub) findViewById(R.id.music_controls);

        if (view_stub != null)
        {
            view_stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls under the ids of their own layout rather than the
            // stub's.
            view_stub.setInflatedId(View.NO_ID);

            View view = view_stub.inflate();

            if (view == null)
            {
                view_stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev_button = (ImageButton) findViewById(R.id.prev);

        if (prev_button != null)
        {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton) findViewById(R.id.next);

        if (next_button != null)
        {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // the size of rows should be fixed size
        this.recyclerView.setHasFixedSize(true);

        // create the layout manager and apply it to the recycler view
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean just_got_track = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A dialog open or a fetch pending at save time marks a restore; the playlist is then
            // loaded with a maximum age of 0 instead of one day.
            just_got_track = showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // The restored title goes on screen at once, before any service connection.
            if (this.statusText != null)
            {
                setTrackTitleText(this.statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(RETAIN_CONFIG);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent myIntent = this.getIntent();

        if (myIntent != null)
        {
            this.autoPlayTrack = myIntent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            myIntent.getBooleanExtra(LAUNCHED_FROM_NOTIFICATION, false);
        }

        this.pendingAutoPlay = false;

        // When the manager is idle, an expandable list is loaded through it and arrives by
        // broadcast, while a fixed list is built here from the resource arrays and shown at once.
        if (!Audio469751_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio469751_track_types,
                                                       R.array.Audio469751_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !just_got_track) ? LENGTH_OF_DAY_MILLIS : 0L);
            }
            else
            {
                String key = "Audio469751/playlist_" + 16;

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = key;

                // The fixed list comes straight from the files, titles, descriptions and types
                // arrays, with the effective shuffle and repeat modes applied.
                Playlist.PlaylistBuilder built = builder.fromResources(this,
                                                              R.array.Audio469751_track_files,
                                                              R.array.Audio469751_track_titles,
                                                              R.array.Audio469751_track_descriptions,
                                                              R.array.Audio469751_track_types);

                built.expandMode = Playlist.ExpandMode.AUTOMATIC;
                built.shuffleMode = getEffectiveShuffleMode();
                built.repeatMode = getEffectiveRepeatMode();
                built.ownerClassName = this.getClass().getName();
                this.playlist = built.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding, so nothing new is requested. A fresh
            // start recomputes the expandable flags while a restored instance keeps them, and a
            // running expansion restarts the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                       R.array.Audio469751_track_types,
                                       R.array.Audio469751_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio469751_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adArea);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 applies theme colors now, before any toolbar swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's content is filled in onPrepareDialog on
     * each showing, and OK and cancel both clear showingTrackInfo so it is not restored later. The
     * progress dialog's cancel stops the fetch and removes the dialog.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task exists; a task whose result already arrived has
                        // cleared trackInfoTask.
                        if (trackInfoTask != null)
                        {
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

    /**
     * Inflates the options menu, keeps or drops the share item, keeps the refresh item only when
     * needRefreshAction is set, and applies a spinner start requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adArea);

    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave return_value false, so the superclass also receives them; repeat items
     * act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean return_value = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return_value = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return_value = true;
                }

                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return_value = true;
                }

                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return_value = true;
                break;
            }
            case R.id.refresh:
            {
                // save the list before we start the expand and clobber it...
                this.saveListPosition();

                // expand the list
                this.expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return_value = true;
                break;
            }
            // The share text prefers the service's now-playing title, skipping no_track, plus its
            // current item's shareable URI; otherwise the list's current item goes through
            // buildTrackText; failing both, a line naming the app is used.
            case R.id.share:
            {
                String text = "";

                // see if the service is running and use title from that
                if (this.audioService != null &&
                    audioService.hasTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();

                    if ((serviceTitle != null) && (serviceTitle.length() > 0) &&
                        !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, serviceTitle);
                    }

                    // put the url from the service if available
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // otherwise use title from current playlist
                    text = buildTrackText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                return_value = true;

                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent i = new Intent(this.audioService.getStopAction(),
                                          null,
                                          this,
                                          this.audioService.getClass());

                    this.startService(i);
                }

                return_value = true;
                break;
            }
            default:
                break;
        }

        return return_value || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts the fetch for
     * pendingTrackInfoItem; for the info dialog it fills the view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem ae = this.pendingTrackInfoItem;

                if (ae != null)
                {
                    // Live streams fetch stream statistics unless the same URI failed before; in
                    // that case the dialog opens with the title alone.
                    if (ae.type.isLiveStream())
                    {
                        if (this.isDifferentFromLastHtml(ae.uri))
                        {
                            // start the async task...
                            this.pendingTrackInfoItem = ae;
                            MetadataFetchTask.AudioTaskCallback listener = new MetadataFetchTask.AudioTaskCallback()
                            {
                                @Override
                                public final void onMetadata(final StreamMetadata metadata)
                                {
                                    // A null result still opens the dialog, but the stream is
                                    // remembered so the next request skips the fetch.
                                    if (metadata == null)
                                    {
                                        // remember the stream so it is not queried again
                                        lastBadHtml = ae.uri;
                                    }

                                    showTrackInfo(ae, metadata);
                                }

                                @Override
                                public final void onError(final String url, final int code)
                                {
                                    // A statistics page that could not be fetched (-1) or read
                                    // (-3) marks the stream, so it is not queried again.
                                    if ((code == -3) || (code == -1))
                                    {
                                        lastBadHtml = url;
                                    }
                                }

                            };
                            MetadataFetchTask metaTask = new MetadataFetchTask(listener);

                            this.trackInfoTask = metaTask;
                            metaTask.execute(new String[]{ae.uri});
                        }
                        else
                        {
                            // show the dialog but without updated output...
                            showTrackInfo(ae, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackInfoItem = ae;
                        // Non-live items read file tags. The callback clears the task state and
                        // posts the dialog work to the handler; title and description come from
                        // the item, artist, album and year from info, empty when info is null.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public final void onTrackInfo(final TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // The tags carry no title: the playlist title is shown.
                                            trackInfoTitle = ae.title;
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ae.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }

                        };

                        // Asset items are read from the packaged assets through a file descriptor;
                        // other items are fetched from their URI.
                        if (ae.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);

                            this.trackInfoTask = assetTask;

                            try
                            {
                                String uri = ae.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the URI as given.
                                String path = ((folder != null) && !"".equals(folder)) ?
                                              (folder + "/" + uri) : uri;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened clears the request and removes
                                // the progress dialog without a toast.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        }
                        else
                        {
                            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);

                            this.trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{ae.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed after this call
                    // returns rather than spinning with no task behind it, with a toast.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio469751.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                }

                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Each section below (artist, album, year, stream statistics, description) shows
                // its heading, divider and text only when its text is non-empty and hides all
                // three otherwise, so a dialog reused for another track never keeps rows from
                // before.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null)
                    {
                        // An empty or null title shows the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);

                    View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);

                    View albumLine =
                        trackInfoView.findViewById(R.id.album_line);

                    TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);

                    View yearLine =
                        trackInfoView.findViewById(R.id.year_line);

                    TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                    View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);

                    View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // the offset is the one saved across a configuration change, or 0
                                // for a new dialog.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu items matching the effective shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);

        if (shuffle_item != null)
        {
            // Get the submenu in order to set selection and/or enabled state
            SubMenu shuffle_submenu = shuffle_item.getSubMenu();

            if (shuffle_submenu != null)
            {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem shuffle_mode_item = shuffle_submenu.findItem(id);

                if (shuffle_mode_item != null)
                {
                    shuffle_mode_item.setChecked(true);
                }
            }
        }

        MenuItem repeat_item = menu.findItem(R.id.repeat_mode);

        if (repeat_item != null)
        {
            // Get the submenu in order to set selection and/or enabled state
            SubMenu repeat_submenu = repeat_item.getSubMenu();

            if (repeat_submenu != null)
            {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem repeat_mode_item = repeat_submenu.findItem(id);

                if (repeat_mode_item != null)
                {
                    repeat_mode_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a storage-permission answer back to its ringtone type and applies it to the stored row.
     * An empty result array counts as denied. The stored request is cleared afterwards for every
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_SET_NOTIFICATION:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtoneFromItem(this.pendingRingtoneType,
                                             RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_SET_ALARM:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable lists only, refreshes the ad and re-reads the manager's stored status:
     * EXPANDED leads to a new expansion, SAVED to a load with a one-day age limit, any other
     * status to nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status =
                Audio469751_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(LENGTH_OF_DAY_MILLIS);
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
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state that onCreate restores. The pending item is written only
     * when set, so getParcelable returns null otherwise. The scroll offset is read from the live
     * dialog only while it is showing; otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle instState)
    {
        super.onSaveInstanceState(instState);

        if (pendingTrackInfoItem != null)
        {
            instState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        instState.putString(LAST_BAD_HTML, lastBadHtml);
        instState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                instState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        instState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        instState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        instState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        instState.putString(TRACK_INFO_YEAR, trackInfoYear);
        instState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        instState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        instState.putBoolean(RETAIN_CONFIG, refreshSpinning);
        instState.putBoolean(REFRESH_ACTION, needRefreshAction);
        instState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        instState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service unless a bind is done or pending, binds the cache service, registers
     * four local receivers, and repaints the controls. Binding completes later, so the repaint may
     * show the idle state until onServiceConnected repaints. Each receiver is registered only
     * while its field is null, matching onStop, which unregisters it and nulls the field.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // if service is not already bound, we bind but then there is nothing to do besides
        // update the UI
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent i = new Intent("com.ObviLio.audio.action.START",
                                  null,
                                  this,
                                  AudioService.class);

            i.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            this.bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!this.cacheBound)
        {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ObviLio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Create the cache status receiver; the rows show each track's cache state
        if (this.audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ObviLio.Audio469751.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // update all the views according to state of service
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters every receiver and drops cached
     * views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio469751_PlaylistManager.isSavingOrExpanding(this))
        {
            // save the current playlist so the next activity can access it
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds a completed or pending bind. Both flags reset so the next onStart binds again.
        if (this.serviceBound || this.bindRequested)
        {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A primary color of -1 means none and leaves the controls background alone; the secondary
     * color is passed on, where -1 selects theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary_color, int secondary_color)
    {
        if (primary_color != -1)
        {
            this.toolbarColor = primary_color;

            View view = (LinearLayout) findViewById(R.id.music_controls);

            if (view != null)
            {
                view.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(secondary_color);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A receiver to listen to when the ringtone is set by the service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * A receiver to listen to when the playlist is loaded or expanded
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED install the list the manager
         * left in its shared slot, NOT_LOADED falls back to expanding from resources, and an ERROR
         * carrying ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // remember if the audio service is playing this list before we set it
                boolean play_new_list = false;

                // Decided before the list is replaced: the service follows the new list only if it
                // had none or held the activity's previous list.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    play_new_list = true;
                }

                // get the current service repeat and shuffle modes...
                final Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();

                Playlist temp_list = Audio469751_PlaylistManager.getSharedPlaylist();

                if (temp_list != null)
                {
                    playlist = temp_list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // expandPlaylistIfNeeded runs after playlist already holds the new list, which
                    // is what it compares the service's list against.
                    expandPlaylistIfNeeded(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // save the list to disk
                    savePlaylist();

                    if (play_new_list && (audioService != null))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // enable or disable all controls...
                    refreshPlaybackUi();

                    // A paused service on this list starts the blinking time, as
                    // onServiceConnected does.
                    if ((audioService != null) &&
                        isCurrentPlaylistPlaying() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded, so the list is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean play_new_list = false;

                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    play_new_list = true;
                }

                // get the current service repeat and shuffle modes...
                final Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();

                Playlist temp_list = Audio469751_PlaylistManager.getSharedPlaylist();

                if (temp_list != null)
                {
                    playlist = temp_list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    expandPlaylistIfNeeded(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // expandPlaylist sends its request with SAVE_AFTER_EXPANDING set, and no
                    // savePlaylist call follows here.
                    if (play_new_list && (audioService != null))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.ObviLio.Audio469751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing for now
            }
            else if ("com.ObviLio.Audio469751.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");

                if (message != null)
                {
                    // The status is parsed by enum name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            Audio469751.this.stopRefreshSpinner();
                            break;
                        }
                        default:
                    }
                }
            }
        }
    }

    /**
     * A receiver for cache service status broadcasts; it redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            // A track's cache state changed: redraw the rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A receiver to listen to when the audio service changes status or has an error. We
     * register the receiver in onStart and then unregister the receiver in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service holds the activity's list, so another list's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying())
            {
                if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.ObviLio.extra.STATE");
                    intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum name; every state ends with the rows redrawn.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the pause button and the new title and resets the time
                        // to 0:00 before any position is known.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            showCurrentTimeView();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing:
                        {
                            // Playing runs a full refresh, which also restarts the one-second
                            // progress chain.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            showCurrentTimeView();
                            break;
                        }
                        case Paused:
                        {
                            // Paused swaps back to the play button and starts the blinking time.
                            updatePlayPauseButtons(false);

                            if (timeBlinker != null)
                            {
                                timeBlinker.start();
                            }

                            break;
                        }
                        case Stopped:
                        {
                            // Stopped resets the seek bar, time and buttons; the title is cleared
                            // unless it already reads no_track.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showCurrentTimeView();

                            // clear the status unless it is the "no track" message
                            if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitleText("");
                            }

                            break;
                        }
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
                        // A missing extra reads as position 0.
                        int position = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes no_track. A non-empty text is replaced by an empty
                    // line when the service is stopped and the line does not read no_track; for
                    // example, a title arriving after a stop clears the line instead.
                    boolean clear_text = false;
                    String nowPlayingText = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");

                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        // if state is Stopped and status message is not the "no track" message
                        // then clear_text = true
                        if ((audioService != null) &&
                            (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) &&
                                ((statusText != null) &&
                                 !statusText.equals(getString(R.string.no_track))))
                        {
                            clear_text = true;
                        }
                    }

                    if (clear_text)
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitleText(nowPlayingText);
                }
                else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.ObviLio.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        // The error text replaces the title; refreshPlaybackUi keeps it while the
                        // title view is cached, because it is not no_track.
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * An async task to sync the cache state of the playlist items with the cache service and
     * the audio service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity, set before execute; doInBackground reads its playlist and both services
         * from a background thread.
         */
        Audio469751 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks the playlist against the cache service's records item by item, stopping early when
         * cancelled. Pinned items lose their pin when caching is off or their file is gone;
         * unpinned DOWNLOADED items are pinned when usable, else reset to NONE. With the service
         * connected, queued items may start downloading and play states are reconciled with the
         * service. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] unused)
        {
            Playlist playlist = activity.playlist;
            boolean some_updates = false;

            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean caching_enabled = CacheSettings.isCacheEnabled();
                boolean download_enabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean list_is_same =
                        playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the lists differ, AudioItem.empty() is compared instead, so no row
                    // matches the service's track.
                    AudioItem service_item = list_is_same ?
                                             activity.audioService.getCurrentItem() :
                                             AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem ae = playlist.getItem(i);

                        if (ae != null)
                        {
                            String current_uri = ae.uri;
                            boolean service_is_same = ae.isSameTrack(service_item);

                            if (activity.audioCacheService.hasItem(current_uri))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(current_uri);

                                if (item.pinned)
                                {
                                    boolean can_redownload = caching_enabled &&
                                                             (activity.audioCacheService != null);
                                    boolean file_present = false;

                                    if ((item.fileName != null) && (item.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getFilePath(item.fileName);
                                        File cache_file = new File(path);

                                        file_present = cache_file.exists();
                                    }

                                    // A pin survives only with caching on and a cached file that
                                    // exists on disk.
                                    can_redownload = can_redownload && file_present;

                                    // the cached file is gone or caching is off
                                    if (!can_redownload)
                                    {
                                        activity.audioCacheService.setItemFlag(current_uri, false);
                                        some_updates = true;
                                    }
                                }
                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean can_redownload = caching_enabled &&
                                                                 (activity.audioCacheService != null);
                                        boolean file_present = false;

                                        if ((item.fileName != null) && (item.fileName.length() > 0))
                                        {
                                            String path = activity.audioCacheService.getFilePath(item.fileName);
                                            File cache_file = new File(path);

                                            file_present = cache_file.exists();
                                        }

                                        can_redownload = can_redownload && file_present;

                                        // Example: caching on and the file present pins the item;
                                        // either one missing resets it to NONE. Both outcomes
                                        // count as an update.
                                        if (can_redownload)
                                        {
                                            activity.audioCacheService.setItemFlag(current_uri, true);
                                        }
                                        else
                                        {
                                            // the downloaded file can't be used, so mark the
                                            // item as not downloaded
                                            activity.audioCacheService.setItemStatus(current_uri,
                                                CacheItem.CacheState.NONE);

                                        }

                                        some_updates = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not live.
                                if (download_enabled &&
                                    (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (ae.isDownloadable() && !ae.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(ae.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                         (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not on is set to STOPPED.
                                    if (list_is_same == false || service_is_same == false)
                                    {
                                        // the item is marked as playing but the service is
                                        // not playing it, so mark it as stopped
                                        activity.audioCacheService.setItemStatus(current_uri,
                                            CacheItem.CacheState.STOPPED);
                                        some_updates = true;
                                    }
                                }
                            }

                            // mirror the service state for the item it is currently handling
                            if (list_is_same && service_is_same)
                            {
                                // The service's current row becomes STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves it as
                                // it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(current_uri,
                                            CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(current_uri,
                                            CacheItem.CacheState.PLAYING);
                                    }

                                    some_updates = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(current_uri,
                                        CacheItem.CacheState.PAUSED);
                                    some_updates = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // activity.audioService == null
                    int count = playlist.size();

                    // Without the service only pins and downloaded files are checked; queued and
                    // play states are left alone.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem ae = playlist.getItem(i);

                        if (ae == null)
                        {
                            continue;
                        }

                        String current_uri = ae.uri;

                        if (activity.audioCacheService.hasItem(current_uri))
                        {
                            CacheItem item = activity.audioCacheService.getCacheItem(current_uri);

                            if (item.pinned)
                            {
                                boolean can_redownload = caching_enabled &&
                                                         (activity.audioCacheService != null);
                                boolean file_present = false;

                                if ((item.fileName != null) && (item.fileName.length() > 0))
                                {
                                    String path = activity.audioCacheService.getFilePath(item.fileName);
                                    File cache_file = new File(path);

                                    file_present = cache_file.exists();
                                }

                                can_redownload = can_redownload && file_present;

                                if (can_redownload)
                                {
                                    continue;
                                }

                                // the cached file is gone or caching is off
                                activity.audioCacheService.setItemFlag(current_uri, false);
                                some_updates = true;
                            }
                            else
                            {
                                if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean can_redownload = caching_enabled &&
                                                             (activity.audioCacheService != null);
                                    boolean file_present = false;

                                    if ((item.fileName != null) && (item.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getFilePath(item.fileName);
                                        File cache_file = new File(path);

                                        file_present = cache_file.exists();
                                    }

                                    can_redownload = can_redownload && file_present;

                                    if (can_redownload)
                                    {
                                        activity.audioCacheService.setItemFlag(current_uri, true);
                                    }
                                    else
                                    {
                                        // the downloaded file can't be used, so mark the item
                                        // as not downloaded
                                        activity.audioCacheService.setItemStatus(current_uri,
                                            CacheItem.CacheState.NONE);

                                    }

                                    some_updates = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(some_updates);
        }

        /**
         * Rows redraw only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updates = (Boolean) result;

            if (!isCancelled())
            {
                if (updates && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
