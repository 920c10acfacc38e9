/*
 * Shows a list of audio tracks and drives playback through a bound AudioService. The playlist
 * comes from one of two places. It is built directly from resource arrays, or, when it can be
 * expanded, it is loaded, expanded and saved by Audio469753_PlaylistManager. That service reports
 * back through local broadcasts, and the result is fetched with getLastPlaylist. Playback state
 * reaches the activity through the service binding and through AudioServiceReceiver broadcasts,
 * and the seek bar, play and pause buttons, title and row redraws follow it. Shuffle and repeat
 * modes are kept in shared preferences. Each row's context menu can set a sound type after
 * permission checks, share, download or delete a cached copy, or open a track info dialog filled
 * by background tasks. onStart binds the services and registers the receivers, and onStop undoes
 * all of it.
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
 * Acts as the click listener for the player buttons and receives row clicks and row context menu
 * requests from PlaylistAdapter.
 */
public class Audio469753 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Actions the playlist manager service broadcasts back. onStart registers
   * PlaylistManagerReceiver for these five.
   */
  static final String BROADCAST_PLAYLIST_LOADED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR = "com.ObviLio.Audio469753.PlaylistManager.broadcast.ERROR";
  /**
   * Results broadcast by SetRingtoneService after a setSoundAs request. onStart registers
   * SetRingtoneReceiver for both.
   */
  static final String BROADCAST_RINGTONE_SET = "com.ObviLio.SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_SET_RINGTONE_ERROR = "com.ObviLio.SetRingtoneService.ERROR";
  /**
   * Actions sent to Audio469753_PlaylistManager with startService. The answer to each arrives as
   * one of the broadcasts above.
   */
  static final String ACTION_EXPAND_PLAYLIST = "com.ObviLio.Audio469753.PlaylistManager.action.EXPAND";
  static final String ACTION_LOAD_PLAYLIST = "com.ObviLio.Audio469753.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE_PLAYLIST = "com.ObviLio.Audio469753.PlaylistManager.action.SAVE";
  /**
   * Passed with every load, expand and save request, so all three work on the same stored
   * playlist.
   */
  private final static String PLAYLIST_FILENAME = "Audio469753_playlist.json";

  private static boolean enabled = true;
  /**
   * Shared by all instances and used only by isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every method checks
   * it for null, because clicks and broadcasts can arrive before the binding completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * onStart sets this to true as soon as bindService is called, before the connection arrives. It
   * therefore means that a bind was requested, and it decides whether onStop unbinds.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started on every cache service connection and cancelled in onStop.
   */
  private Audio469753.PlaylistCacheTask cacheTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text of dialog 2. onSaveInstanceState writes them and onCreate
   * reads them back, so an open dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details dialog 3 is fetching. It is saved as the "GettingTrackInfo" parcelable,
   * so after recreation onCreate treats the info dialog as still in progress.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri whose statistics page failed with code -1 or -3. shouldFetchStreamInfo then skips it. It
   * is written from the metadata callback and is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays need expanding by the playlist manager. When false, the playlist is
   * built directly in onCreate and is never saved.
   */
  private boolean playlistExpandable;
  /**
   * When set, refreshList or the service connection plays track 0. It is cleared once used.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records that the refresh item's action view should be expanded once the options menu exists.
   * It is saved under "StartProgressWhenActionReady".
   */
  private boolean blinkPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved under
   * "NeedRefreshAction".
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 is meant to be visible. Both the OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheStatusHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 stands for "not resolved yet". onCreate resolves it once and reuses it for the app name in
   * share texts.
   */
  int accentColor = -1;
  /**
   * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and row position. These are kept
   * across the permission dialog, the system settings screen and the permission callback. -1 in
   * either means no request is waiting.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both colors are replaced by applyThemeColors in onCreate and again when the toolbar swatch is
   * ready.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding is set as soon as bindService is called and serviceBound when the connection
   * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;
  private boolean blinkVisible = false;
  /**
   * Created without a looper argument, so it posts to the thread that builds the activity.
   * Background callbacks use it to reach the UI.
   */
  private final Handler mainHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Row to play, taken from the "AutoPlayTrack" intent extra. -1 means none. It is consumed by
   * refreshList or by the service connection, whichever runs first with both playlist and service
   * present.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // A service reference that yields null is allowed for: the checks below then skip the
      // playlist steps.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      isDebugBuild();
      // A service paused on this playlist is shown by blinking the current time.
      if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startBlink();
      }
      if(playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty copy of this playlist, the activity adopts the
        // service's instance so the rows show the service's current track and order. A different
        // non-empty playlist in the service is left alone.
        if(servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if(playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setKeepPosition(isAudioCacheEnabled());
            isAudioCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it gets the activity's.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setKeepPosition(isAudioCacheEnabled());
        }
        isAudioCacheEnabled();
        // Auto play waits for the binding. A track given in the intent wins over the plain
        // autoPlayPending request, which plays track 0.
        if(autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if(autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      // The shared file becomes current; this playlist's own file is merged into it and deleted.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio469753_cache.dat");
      isAudioCacheEnabled();
      // Each connection checks the cache state of every row again on a background thread.
      cacheTask = new PlaylistCacheTask();
      cacheTask.activity = Audio469753.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // cacheStatusHelper is dropped along with the connection.
      cacheServiceBound = false;
      cacheStatusHelper = null;
      isAudioCacheEnabled();
    }
  };

  // Blinks the current time while playback is paused
  private Blinker blinkHandler = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if(currentTimeView != null)
      {
        // Each tick flips the time between visible and invisible. stopBlink leaves it visible.
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Keeps the seek bar and the current time in step with the service. It reposts itself every
   * second only while the service reports playing, so the chain ends by itself once playback
   * stops.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if(audioService != null)
      {
        if(seekBar != null)
        {
          int currentPosition = audioService.getCurrentPosition();
          // A position of -1 is shown as 0:00.
          if(currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(formatTime(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if(audioService.isPlaying())
          {
            // Update at regular intervals while playing
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }
        isDebugBuild();
      }
    }
  };

  /**
   * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The uri is
   * appended after a space when shouldShowUri is set. With no title, the uri alone is used. The
   * text, unless empty, is wrapped in the listening_to string.
   */
  private String buildTrackTitle(AudioItem audioItem)
  {
    String trackTitle = "";
    if(audioItem != null)
    {
      String title = audioItem.title;
      if(title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean showArtist = artist != null && artist.length() > 0;
        boolean showAlbum = album != null && album.length() > 0;
        boolean showYear = year != null && year.length() > 0;
        // The parts in brackets are joined by commas in the order artist, album, year. For
        // example, album "B" and year "1999" with no artist give "Song (B, 1999)", and with only a
        // year, "Song (1999)".
        if(showArtist || showAlbum || showYear)
        {
          title += " (";
          if(showArtist)
          {
            title += artist;
            if(showAlbum)
            {
              title += ", " + album;
            }
            if(showYear)
            {
              title += ", " + year;
            }
          }
          else if(showAlbum)
          {
            title += album;
            if(showYear)
            {
              title += ", " + year;
            }
          }
          else if(showYear)
          {
            title += year;
          }
          title += ")";
        }
        // For shareable uris the link follows the title. For example, "Song (A)" and uri "u" give
        // "Song (A) u".
        if(audioItem.hasShareableUri())
        {
          if(title.length() > 0)
          {
            trackTitle = title + " ";
          }
          else
          {
            trackTitle = title;
          }
          trackTitle += audioItem.uri;
        }
        else
        {
          trackTitle = title;
        }
      }
      else
      {
        // Without a title, only a non-empty uri is used. If there is no uri either, the result is
        // an empty string and no listening_to text is made.
        String uri = audioItem.uri;
        if(uri != null && uri.length() > 0)
        {
          trackTitle = audioItem.uri;
        }
      }
    }
    return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
  }

  /**
   * Runs a ringtone request after the external storage write permission is held. Without it, the
   * method asks for the permission, with an explanation first when the system says one is due, and
   * returns. The answer arrives in onRequestPermissionsResult with the ringtone code as the
   * request code. The pending fields are kept until then.
   */
  private void setRingtoneWithPermission(int requestCode, int position)
  {
    // Stored first, because the dialog listeners and the permission callback read these fields
    // instead of the arguments.
    pendingType = requestCode;
    pendingPosition = position;
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation before requesting the permission again
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch(which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingType doubles as the request code, so onRequestPermissionsResult knows
                // which sound type to set.
                ActivityCompat.requestPermissions(Audio469753.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingPosition = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    // Codes 1, 2 and 3 map to the three RingtoneManager types. Any other code does nothing but
    // still clears the pending request below.
    switch(requestCode)
    {
      case 1:
        setSoundAs(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSoundAs(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSoundAs(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingType = -1;
    pendingPosition = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing an age limit in
   * milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis)
  {
    // Load the playlist or create a new one:
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio469753_PlaylistManager.class);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog 2 fields for a stream or for an item without tag data. Artist, album and year
   * are cleared so their rows are hidden.
   */
  private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
  {
    String shoutcastText;
    // Metadata is compared by reference with the shared empty instance, which callers pass when
    // there is nothing to show.
    if(metadata != null && metadata != StreamMetadata.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty stream title goes under the item title after a blank line.
      trackInfoTitle = metadata.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : audioItem.title;
      // Five lines: online or offline status, current and unique listeners, peak, maximum and
      // bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate))
          .toString();
    }
    else
    {
      trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Can be called from a fetch callback, so the UI work is posted to the main handler. The posted
   * step closes the progress dialog 3, fills the fields and opens dialog 2 with the scroll reset
   * to the top.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    pendingItem = null;
    if(mainHandler != null)
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          setTrackInfo(audioItem, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          shouldFetchStreamInfo(audioItem.uri);
        }
      });
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null)
    {
      int color;
      // SEQUENTIAL resets the drawable and uses the inactive color. SHUFFLE keeps the current
      // drawable and only tints it with the active color.
      switch(shuffleMode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the activity's playlist and on the service's playlist, updates the icon and
   * stores the mode name under "PLAYLIST_MODE". Turning shuffle on reorders the list and redraws
   * the rows.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if(playlist != null)
    {
      playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist servicePlaylist;
    if(audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if(servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service copy is shuffled only when its order differs from the activity's, or when the
      // activity has no playlist. This way a playlist that already matches the activity's new
      // order is not reordered again.
      if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if(prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if(prefsEditor != null)
      {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the mode is on disk before a later getShuffleMode reads
        // it back.
        prefsEditor.commit();
      }
    }
    if(toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatButton != null)
    {
      int color;
      switch(repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and to the playlist, updates the icon and stores the name
   * under "REPEAT_MODE", which getRepeatMode reads first.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if(audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if(playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if(prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if(prefsEditor != null)
      {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }
    if(toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by the button code. The cancel
    // listener covers dismissal by back or by touching outside.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, confirmListener).setNegativeButton(android.R.string.no, confirmListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button appears only when the service is playing this playlist. Playback of another
    // playlist still shows play.
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if(playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null)
    {
      if(isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null)
    {
      if(isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private static boolean isProgressUpdateEnabled()
  {
    return true;
  }

  /**
   * The cache service turns the stored file name into a path. Without the service or a name, the
   * file counts as missing.
   */
  private boolean cachedFileExists(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Null uris and the uri that last failed to give statistics are not fetched.
   */
  private boolean shouldFetchStreamInfo(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * Asks the user to open the system write settings screen for this package. The result arrives in
   * onActivityResult as request 50, which retries the stored ringtone request if the permission is
   * now held. Declining clears the request.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    pendingType = requestCode;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch(which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ObviLio"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingPosition = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingType = -1;
        pendingPosition = -1;
      }
    });
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's current track.
   */
  private void mergeServicePlaylist(Playlist newPlaylist)
  {
    // Nothing is handed over without a service and a new playlist.
    if(audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
        // When the service playlist is neither equal to the activity's playlist nor the same
        // playlist as the new one, the service keeps what it has.
        Playlist.syncState();
        if(!servicePlaylist.isEqualTo((Object)playlist))
        {
          if(!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's index is kept if it still points at the item the service is playing.
          // Otherwise the item is searched in the new list, first as an object and then by uri.
          // For example, index -1 with the playing item found at 2 gives the new playlist index 2.
          // If no match is found, the new playlist's own index is left unchanged.
          int current = servicePlaylist.getCurrentIndex();
          if(current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null)
            {
              current = newPlaylist.indexOf(currentItem);
              if(current == -1)
              {
                current = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              current = -1;
            }
          }
          if(newPlaylist.isValidIndex(current))
          {
            newPlaylist.setCurrentIndex(current);
          }
        }
        // The new playlist takes over the playback state, so the rows show the right status.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  private void showToast(String message)
  {
    if(message != null && message.length() > 0)
    {
      // A single Toast is reused, so a new message replaces the one on screen instead of queueing
      // behind it.
      if(toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isDebugBuild()
  {
    return false;
  }

  /**
   * A value of -1 makes the active color the text color of the toolbar theme. Any other value is
   * used as given. The inactive color is a secondary shade derived from the active one, and it
   * tints shuffle and repeat until updateModeIcons sets their real state.
   */
  private void applyThemeColors(int currentDominantColor)
  {
    // Compute the contrasting color from the toolbar theme when none is given:
    if(currentDominantColor == -1)
    {
      int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(attr != 0)
      {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
      }
    }
    else
    {
      activeColor = currentDominantColor;
    }
    inactiveColor = activeColor;
    int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(attr != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, attr), activeColor);
    }
    // Play button:
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if(playButton != null)
    {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Pause button:
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if(pauseButton != null)
    {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Track title:
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if(titleView != null)
    {
      titleView.setTextColor(activeColor);
    }
    // Current time:
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if(currentTime != null)
    {
      currentTime.setTextColor(activeColor);
    }
    // Prev button:
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if(prevButton != null)
    {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Next button:
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if(nextButton != null)
    {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle button:
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null)
    {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    // Repeat button:
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatButton != null)
    {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    // Total time:
    TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
    if(totalTimeTextView != null)
    {
      totalTimeTextView.setTextColor(activeColor);
    }
  }

  /**
   * The checks run in this order: external storage mounted, playlist present, valid row, not a
   * live stream, and for ringtones a phone radio. Each failure shows its own long toast. On
   * success, SetRingtoneService gets the item, the playlist folder and the type, and replies with
   * the ringtone broadcasts.
   */
  private void setSoundAs(int position, int ringtoneType)
  {
    if(isStorageMounted())
    {
      if(playlist != null)
      {
        AudioItem audioItem;
        if(playlist.isValidIndex(position))
        {
          audioItem = playlist.getItem(position);
        }
        else
        {
          audioItem = null;
        }
        if(audioItem != null)
        {
          if(audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String time)
  {
    if(totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if(totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  private static boolean isNowPlayingTextEnabled()
  {
    return true;
  }

  /**
   * The playlist cursor moves even when playback cannot start. Playback needs an adapter item at
   * the index and a service. The service gets the playlist with a zero retry count and without
   * keeping its position, then receives a play intent with the index.
   */
  private void playTrack(int index)
  {
    if(playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setKeepPosition(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ObviLio.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // If the binding isn't up, the same play intent is used to bind. onServiceConnected then
      // updates the seek bar, so that is not done here.
      if(!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  private void setCurrentTimeText(String time)
  {
    if(currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if(currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private static boolean isAudioCacheEnabled()
  {
    return false;
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Gives the display name for a RingtoneManager type. Types other than ringtone, notification and
   * alarm throw IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resId;
    if(ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch(ringtoneType)
      {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTrackTitle(String title)
  {
    // The text is kept in statusText even when the view is missing. Other methods compare it with
    // no_track, and it is saved with the instance state.
    statusText = title;
    if(trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if(trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Asks the playlist manager to build the playlist from the four track resource arrays and to
   * save it afterwards. Before that, a builder with the same key and the current modes is stored
   * as the manager's last playlist. The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
   * Both hide the refresh state shown at the end.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio469753_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio469753/playlist_17";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio469753_PlaylistManager.setLastPlaylist(builder.build());
    intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469753_track_files);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469753_track_titles);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469753_track_descriptions);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469753_track_types);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshButton();
  }

  private void refreshList()
  {
    if(recyclerView == null)
    {
      return;
    }
    if(recyclerView.getAdapter() == null)
    {
      // The adapter is created on the first call, and later calls only give it the new playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469753));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if(adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore the previously saved scroll position:
    restoreListPosition();
    // Auto play if requested by Intent:
    if(playlist != null && audioService != null)
    {
      // Auto play starts only when the service is stopped, or paused on a different playlist. For
      // example, a service paused on this same playlist is left paused, but the request is still
      // used up.
      if(autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Without any auto play request, the method returns here and autoPlayPending stays as it
        // is.
        if(!autoPlayPending)
        {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // Holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE".
    return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // The stored mode wins. When nothing is stored, the default name OFF is parsed, so the
    // playlist and service fallbacks are used only if getPrefs returns null.
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if(repeatMode == null)
    {
      if(playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if(audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Works like getRepeatMode, and SEQUENTIAL is the default read from preferences.
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if(shuffleMode == null)
    {
      if(playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if(audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private void restoreListPosition()
  {
    // getPreferences uses this activity's own preferences file, written by saveListPosition.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if(prefs != null)
    {
      int savedIndex = prefs.getInt("listIndex", 0);
      if(layoutManager != null)
      {
        layoutManager.scrollToPosition(savedIndex);
      }
    }
  }

  private void saveListPosition()
  {
    if(layoutManager != null)
    {
      // Stores the first fully visible row, or 0 when no row is fully visible, together with the
      // playlist's player state and current index.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if(prefs != null)
      {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if(prefsEditor != null)
        {
          prefsEditor.putInt("listIndex", index);
          if(playlist != null)
          {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  private void resetSeekBar()
  {
    if(seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if(seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The main check that separates this activity's playlist from one the service is playing for
   * some other screen.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // The write settings permission needs a check only from API 23 on. Earlier versions always
    // count as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having a phone, so only a device reporting no phone
    // type is refused ringtones.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startBlink()
  {
    if(blinkHandler != null)
    {
      blinkHandler.start();
    }
  }

  private static boolean isStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it records the request
   * in blinkPending for onCreateOptionsMenu.
   */
  private void showRefreshButton()
  {
    boolean pending;
    if(refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      // The menu isn't created yet, so show the refresh state once it is
      pending = true;
    }
    blinkPending = pending;
  }

  private void hideRefreshButton()
  {
    if(refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    blinkPending = false;
  }

  /**
   * Brings the player bar in line with the service. When the service plays this playlist, the bar
   * is enabled, its maximum is the track duration, and the progress timer restarts while playing.
   * Otherwise everything resets to 0:00 with the no_track title.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if(seekBar != null)
    {
      if(audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if(audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when it is unset or still no_track, so a newer title from a
          // broadcast is not overwritten.
          if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          String time;
          if(currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            time = TimeFormatter.format(currentPosition);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          int totalDuration = audioService.getDuration();
          setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
          if(audioService.isPlaying())
          {
            // Update at regular intervals while playing
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only drags by the user seek, and only while the service plays this playlist.
            // Otherwise just the time text follows the thumb.
            if(fromUser && audioService != null)
            {
              if(isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        // Update the player buttons
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      // Update the player buttons
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      // The rows are redrawn so none still shows a playing state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if(adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio469753_PlaylistManager.class);
    intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves whatever is stored as its last playlist. The reply is PLAYLIST_SAVED.
    Audio469753_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private void stopBlink()
  {
    // The blink is stopped only once the time view has been looked up, and the view ends visible.
    if(blinkHandler != null && currentTimeView != null)
    {
      blinkHandler.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onPlaylistItemClick(int position)
  {
    // Negative positions, such as a row with no adapter position, are ignored.
    if(position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action and the item id carries the list position, and
   * onContextItemSelected decodes both. Groups 1 to 3 equal the ringtone request codes. Group 6
   * opens the track info; 15 plays, 16 pauses, 17 stops, 18 resets the progress, and for a
   * downloadable track 11 downloads then plays, 12 downloads, 13 cancels and 19 deletes the download.
   */
  @Override
  public final void onCreateRowContextMenu(ContextMenu menu, int position)
  {
    if(playlist != null && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);
      if(audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if(ringtoneEnabled && hasTelephony())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if(notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if(alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if(shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      menu.add(15, position, 0, R.string.audio_context_menu_play);
      // Pause and stop are offered only on the row the service is currently on.
      if(isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
      {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      menu.add(18, position, 0, R.string.audio_context_menu_reset);
      // Download entries appear only for downloadable items that are not live streams. The same
      // test guards groups 11 and 12 when selected.
      if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
      {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio469753_activity_title);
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

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Uses the shared navigation helper with the "material" style name.
    return navigationHelper.canNavigateUp(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 comes back from the write settings screen. If the permission is now held, the
    // stored ringtone request continues with the storage permission step. Otherwise the request is
    // dropped.
    if(requestCode == 50)
    {
      if(canWriteSettings())
      {
        if(pendingType != -1 && pendingPosition != -1)
        {
          setRingtoneWithPermission(pendingType, pendingPosition);
        }
      }
      else
      {
        pendingType = -1;
        pendingPosition = -1;
      }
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
    if(v != null)
    {
      int id = v.getId();
      // Play resumes the activity playlist's current index, or 0 without a playlist, with player
      // type 0.
      if(id == R.id.play)
      {
        if(audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ObviLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if(id == R.id.pause)
      {
        if(audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if(id == R.id.stop)
      {
        if(audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if(id == R.id.prev)
      {
        // While the service plays this playlist, prev and next go to the service. Otherwise only
        // the local cursor moves and the rows are redrawn, without starting playback.
        if(isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else if(playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.next)
      {
        if(isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if(playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between the two modes and shows a toast for the new one.
        if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if(id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode mode = getRepeatMode();
        switch(mode)
        {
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
  public boolean onContextItemSelected(MenuItem item)
  {
    // Row menus carry the list position as item id. An id of -1 belongs to an item this activity
    // didn't add.
    int itemId = item.getItemId();
    if(itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Showing dialog 3 starts the fetch in onPrepareDialog, which reads pendingItem.
    if(groupId == 6)
    {
      if(playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if(audioItem != null)
        {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch(groupId)
    {
      // Sound types first need the write settings permission and then the storage permission. The
      // request code chosen here follows the item through both steps.
      case 1:
        if(ringtoneEnabled)
        {
          if(canWriteSettings())
          {
            setRingtoneWithPermission(1, itemId);
          }
          else
          {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case 2:
        if(notificationEnabled)
        {
          if(canWriteSettings())
          {
            setRingtoneWithPermission(2, itemId);
          }
          else
          {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case 3:
        if(alarmEnabled)
        {
          if(canWriteSettings())
          {
            setRingtoneWithPermission(3, itemId);
          }
          else
          {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      case 4:
        if(shareEnabled)
        {
          Intent shareIntent = null;
          if(playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if(audioItem != null)
            {
              // An item that gives no text falls back to "listening to" plus the app name.
              String title = buildTrackTitle(audioItem);
              if(title.length() == 0)
              {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if(shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
        break;
      case 11:
        // Download the track and play it once it's cached
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Separate codes from RequestCodes.next keep the play and load pending intents from
            // matching each other.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            // The play intent carries the row, player type 0, the playlist id, the manager's
            // action prefix, the title if any and a pending load intent for the playlist file. It
            // is then wrapped in the autoplay pending intent given to the cache service.
            Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            if(currentPlaylist != null)
            {
              playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX", Audio469753_PlaylistManager.getActionPrefix());
            if(title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.ObviLio.extra.TITLE", title);
            }
            Intent loadIntent = Audio469753_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if(autoplayIntent != null)
            {
              // A bound cache service is called directly. Otherwise the download is started
              // through an intent to the same service.
              if(audioCacheService != null)
              {
                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
              }
              else
              {
                Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if(audioCacheService == null)
            {
              Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else
            {
              audioCacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      case 13:
        if(playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the row.
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the row is the service's current track in this playlist.
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.retryCount = 0;
          audioService.setKeepPosition(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.retryCount = 0;
          audioService.setKeepPosition(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        if(audioService != null && playlist != null)
        {
          boolean updated = false;
          // Progress is reset by seeking the playing track to 0 and by clearing the cache
          // service's stored progress for the uri. The rows are redrawn only if either was done.
          if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);
            audioService.seekTo(0);
            if(audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
            }
            updated = true;
          }
          else if(audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
            updated = true;
          }
          if(updated)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Deletion goes straight to a bound cache service, or through a DELETE intent when it
        // isn't bound.
        if(playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if(audioItem != null)
          {
            if(audioCacheService == null)
            {
              Intent deleteIntent = new Intent("com.ObviLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
            else
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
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
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio469753_activity_title);
    // The controls layout is placed into the stub, and if nothing is inflated the stub is hidden.
    ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
    if(stubControls != null)
    {
      stubControls.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated layout keeps the root id from its own layout file.
      stubControls.setInflatedId(View.NO_ID);
      if(stubControls.inflate() == null)
      {
        stubControls.setVisibility(View.GONE);
      }
    }
    // Each control is optional in the layout. Only those present get this activity as listener.
    if(playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if(prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if(nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if(repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // accentColor stays -1 until it is set, and it is resolved once per instance.
    if(accentColor == -1)
    {
      accentColor = AppInfo.getAccentColor(this);
    }
    boolean showingInfo;
    // After recreation, the track info state, the title and the refresh flags come back. A saved
    // pendingItem counts as the info dialog still showing.
    if(savedInstanceState != null)
    {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(pendingItem != null)
      {
        showingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null)
      {
        setTrackTitle(statusText);
      }
      blinkPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      showingInfo = false;
    }
    Intent autoPlayIntent = getIntent();
    if(autoPlayIntent != null)
    {
      // -1 when the intent names no track.
      autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
      autoPlayIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is still loading, its broadcast will deliver the playlist, so nothing is
    // loaded here.
    if(!Audio469753_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio469753_track_types, R.array.Audio469753_track_files);
      if(playlistExpandable)
      {
        needRefresh = true;
        // Reload after a day unless track info is being shown
        loadPlaylistWithMaxAge(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
      }
      else
      {
        // A playlist that needs no expansion is built from the resource arrays right away and
        // shown.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio469753/playlist_17";
        builder = builder.fromResources(this, R.array.Audio469753_track_files, R.array.Audio469753_track_titles, R.array.Audio469753_track_descriptions, R.array.Audio469753_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      // A fresh start during a load works out the flags itself. After recreation they come from
      // the saved state.
      if(savedInstanceState == null)
      {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio469753_track_types, R.array.Audio469753_track_files);
      }
      if(Audio469753_PlaylistManager.isExpanding(this))
      {
        showRefreshButton();
      }
    }
    // Set the audio stream to the media volume:
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
    {
      // The rotation is read once here.
      lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch(id)
    {
      // Dialog 2 shows track info in an inflated view kept in trackInfoView, so onPrepareDialog
      // and onSaveInstanceState can reach its fields.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running fetch and
      // removes the dialog.
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if(trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing sits in the menu, the share item always shows as an action with its icon.
    // Otherwise it is removed.
    if(shareInMenu)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null)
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
    // The refresh item stays only for expandable playlists, and a refresh requested before the
    // menu existed is applied now.
    if(needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if(blinkPending)
      {
        showRefreshButton();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // A running info fetch is cancelled so it doesn't report to a destroyed activity.
    if(trackInfoTask != null)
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
    boolean handled;
    switch(item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved first so it can be restored when the refreshed playlist
      // arrives.
      case R.id.refresh:
        // Save the current index before refreshing to restore after loading is complete:
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // The three repeat choices act only with a playlist. Without one they report unhandled.
      case R.id.repeat_mode_all:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String title = "";
        // While the service holds a track, the text is its now playing text, unless that is
        // no_track, followed by the item's shareable uri. Otherwise the current playlist item is
        // used.
        if(audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            title = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if(audioItem != null && audioItem.hasShareableUri())
          {
            if(title.length() > 0)
            {
              title += " ";
            }
            title += audioItem.uri;
          }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1)
        {
          title = buildTrackTitle(playlist.getCurrentItem());
        }
        // Add a default title if no status:
        if(title.length() == 0)
        {
          title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // The shuffle choices report unhandled after applying the mode, so the superclass also
      // receives the item.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if(audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is stored each time the activity leaves the foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if(id == 2)
    {
      // Each section, namely artist, album, year, statistics and description, shows its heading,
      // line and text only when its value is non-empty.
      if(showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if(titleText != null)
        {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if(artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if(artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if(artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if(artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if(artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if(albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if(albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if(albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if(albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if(albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if(yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if(yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if(yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if(yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if(yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if(shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if(shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if(shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if(shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if(shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if(descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if(descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if(descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll position is applied after layout, because scrolling before the text is
            // measured has no effect.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
              // Restore the scroll position once the layout is done
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if(descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if(descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if(descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if(id == 3)
    {
      // Dialog 3 starts the fetch for pendingItem. Streams go to MetadataFetchTask unless their
      // uri failed before, and other items read tags from an asset or from the uri.
      final AudioItem audioItem = pendingItem;
      if(audioItem != null)
      {
        if(audioItem.type.isLiveStream())
        {
          if(shouldFetchStreamInfo(audioItem.uri))
          {
            pendingItem = audioItem;
            MetadataFetchTask streamInfoTask = new MetadataFetchTask(new MetadataFetchTask.AudioTaskCallback()
            {
              @Override
              public void onMetadata(StreamMetadata metadata)
              {
                showTrackInfo(audioItem, metadata);
              }

              @Override
              public void onError(String url, int code)
              {
                // A statistics page that could not be fetched (-1) or read (-3) marks the stream,
                // so it is not queried again.
                if(code == -3 || code == -1)
                {
                  lastBadHtml = url;
                }
              }
            });
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
            return;
          }
          // A stream marked bad opens the info dialog at once with empty metadata.
          showTrackInfo(audioItem, StreamMetadata.empty());
          return;
        }
        pendingItem = audioItem;
        // Fills all the fields from the tag data, with empty strings when info is null, and opens
        // dialog 2.
        TrackInfoCallback tagListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            trackInfoTask = null;
            pendingItem = null;
            removeDialog(3);
            trackInfoTitle = audioItem.title;
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if(audioItem.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
          trackInfoTask = assetInfoTask;
          try
          {
            String uri = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Assets are opened under the playlist folder when it has one. For example, folder
            // "audio" and uri "a.mp3" give "audio/a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          }
          catch(IOException ex)
          {
            ex.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            // If the asset can't be opened, dialog 2 still opens, with only the title and
            // description.
            if(mainHandler != null)
            {
              mainHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);
                  showTrackInfo(audioItem, StreamMetadata.empty());
                }
              });
            }
            return;
          }
        }
        HtmlFetchTask fileInfoTask = new HtmlFetchTask(tagListener);
        trackInfoTask = fileInfoTask;
        fileInfoTask.execute(new String[]{audioItem.uri});
        return;
      }
      // Without a pending item the progress dialog is removed and a toast reports the failure.
      if(mainHandler != null)
      {
        mainHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
            Toast.makeText(Audio469753.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if(subMenu != null)
      {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if(checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if(subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch(repeatMode)
        {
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
        if(checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode)
    {
      // A cancelled request gives empty arrays, which count as denied. pendingPosition still holds
      // the row from setRingtoneWithPermission.
      case 1:
        // If request is cancelled, the result arrays are empty.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSoundAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSoundAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSoundAs(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared whatever the outcome.
    pendingType = -1;
    pendingPosition = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. An EXPANDED status leads to a new
    // expansion, and a SAVED status to a load accepting a copy up to one day old (86400000 ms = 24
    // × 60 × 60 × 1000).
    if(playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio469753_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if(status == PlaylistStatus.SAVED)
      {
        loadPlaylistWithMaxAge(86400000L);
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
    // Marks a configuration change in progress. onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if(pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
      {
        // The scroll position is read from the live dialog, so recreation reopens the text where
        // it was.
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
    outState.putBoolean("StartProgressWhenActionReady", blinkPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The service is bound with the START action and player type 0. The flags prevent a second
    // bind while one is pending.
    playerMode = PodcastPreferences.getPlayerType(this);
    if(!serviceBound && !serviceBinding)
    {
      // Bind to the audio service:
      serviceBinding = true;
      Intent intent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if(!cacheServiceBound)
    {
      // Bind to the audio cache service; the connection sets its current file and starts the
      // playlist cache task
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      cacheServiceBound = true;
    }
    // Each receiver is registered once per start. onStop unregisters it and nulls the field, so
    // the next start registers a fresh one.
    if(audioReceiver == null)
    {
      // Register receiver to receive updates from the audio service:
      IntentFilter filter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
      filter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
      filter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
      filter.addAction("com.ObviLio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if(audioReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if(audioCacheServiceReceiver == null)
    {
      // Create the cache status receiver; the rows show each track's cache state
      IntentFilter filter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    if(ringtoneReceiver == null)
    {
      // Register receiver for status changes in the SetRingtoneService:
      IntentFilter setRingtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
      setRingtoneFilter.addAction(BROADCAST_SET_RINGTONE_ERROR);
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
      }
    }
    if(playlistReceiver == null)
    {
      // Register receiver for status changes in the PlaylistManager service:
      IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
      playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      playlistFilter.addAction(BROADCAST_ERROR);
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Brings the player bar in line with whatever the service already holds when the binding
    // exists.
    updateSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Save the playlist unless the playlist manager is still working on it
    if(playlistExpandable && !Audio469753_PlaylistManager.isBusy(this))
    {
      savePlaylist();
    }
    if(cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbind from the audio service:
    if(serviceBound || serviceBinding)
    {
      // Unbinding when either flag is set also covers a bind whose connection never arrived.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Unbind from the audio cache service:
    if(cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    // Unregister from the audio service:
    if(audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    // Unregister from the ringtone service:
    if(ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // Unregister from the cache service:
    if(audioCacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Unregister from the playlist manager service:
    if(playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // These views are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshButton();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbar, int contentColor)
  {
    // -1 means no toolbar color, and then the controls keep their background. The content color is
    // still applied.
    if(toolbar != -1)
    {
      toolbarColor = toolbar;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if(musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(contentColor);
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
   * Registered for the ringtone result broadcasts while the activity is started.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!BROADCAST_RINGTONE_SET.equals(action))
      {
        BROADCAST_SET_RINGTONE_ERROR.equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(BROADCAST_PLAYLIST_LOADED.equals(action))
      {
        // Keep track of whether the service is playing this playlist:
        boolean samePlaylist = true;
        // Compared against the old playlist before it is replaced. A missing service counts as
        // different, and a service without a playlist counts as the same.
        if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          samePlaylist = false;
        }
        // Save the shuffle/repeat modes before taking the loaded playlist:
        Playlist.RepeatMode existingRepeatMode = getRepeatMode();
        Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio469753_PlaylistManager.getLastPlaylist();
        if(loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = existingRepeatMode;
          playlist.shuffleMode = existingShuffleMode;
          mergeServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          // Saved again after merging, so the file holds the merged state.
          savePlaylist();
          if(samePlaylist)
          {
            // samePlaylist is true only when audioService was non-null above, so the service gets
            // the new instance.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          isProgressUpdateEnabled();
          updateSeekBar();
          isDebugBuild();
          if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startBlink();
          }
          isAudioCacheEnabled();
        }
        return;
      }
      if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
      {
        // Create the list of tracks:
        expandPlaylist();
        return;
      }
      // An expansion is handled like a load, except that it isn't saved here, because the expand
      // request asked the manager to save. It also hides the refresh state.
      if(BROADCAST_PLAYLIST_EXPANDED.equals(action))
      {
        boolean samePlaylist = true;
        if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          samePlaylist = false;
        }
        Playlist.RepeatMode existingRepeatMode = getRepeatMode();
        Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio469753_PlaylistManager.getLastPlaylist();
        if(loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = existingRepeatMode;
          playlist.shuffleMode = existingShuffleMode;
          mergeServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          if(samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          isAudioCacheEnabled();
        }
        hideRefreshButton();
        return;
      }
      // Saved broadcasts need no action. An error hides the refresh state only when its status
      // extra names ERROR_EXPANDING.
      if(!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action))
      {
        String statusStr = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
        if(statusStr != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch(status)
          {
            case ERROR_EXPANDING:
              hideRefreshButton();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAudioCacheEnabled();
      // A track's cache state changed: redraw the rows
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if(adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, so this screen shows only its own playback.
      if(!isPlayingThisPlaylist())
      {
        return;
      }
      if("com.ObviLio.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.ObviLio.extra.STATE");
        intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
        // valueOf throws for a state name that is missing or unknown. Each known state sets the
        // buttons and blinking, and the rows are redrawn afterwards.
        switch(AudioService.PlaybackState.valueOf(stateName))
        {
          case Preparing:
            if(audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            // Reset the seek bar for the new track:
            if(seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            isProgressUpdateEnabled();
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if("com.ObviLio.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(formatTime(seekPosition));
          return;
        }
        isDebugBuild();
        return;
      }
      if("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTextEnabled();
        String title = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
        if(title != null && title.length() != 0)
        {
          // An empty text is shown as no_track. A non-empty text that arrives after a stop is
          // blanked unless the title already reads no_track.
          if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            title = "";
          }
        }
        else
        {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
        return;
      }
      // Error broadcasts put the service's message in the title line.
      if(!"com.ObviLio.broadcast.TRACK_CHANGED".equals(action) && "com.ObviLio.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
        if(errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Updates the cache state of the playlist items and refreshes the list when anything changed.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    /**
     * Set before execute. The task reads the activity's playlist and services from its worker
     * thread.
     */
    Audio469753 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean result = false;
      if(playlist != null && activity.audioCacheService != null)
      {
        // The variable names are kept as they stand. The first flag decides whether a downloaded
        // item stays pinned, and the second whether queued items start downloading.
        boolean wifiOnly = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if(activity.audioService != null)
        {
          // The item the service is on counts only if the service plays this playlist. Otherwise
          // the empty item matches no row.
          boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          result = false;
          for(int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameTrack(currentItem);
              if(activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A pinned item is unpinned unless the flag is on and its file still exists. An
                // unpinned DOWNLOADED item is pinned if both hold, and is otherwise reset to NONE.
                if(cacheItem.pinned)
                {
                  if(!(wifiOnly && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    result = true;
                  }
                }
                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if(wifiOnly && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading when auto download is on. Rows still marked
                // playing or streaming that are no longer the service's item become STOPPED.
                if(autoDownload && status == CacheItem.CacheState.QUEUED)
                {
                  if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                }
                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The service's current item gets STREAMING or PLAYING while playing, and PAUSED
              // when paused. A stopped service leaves it unchanged.
              if(samePlaylist && isCurrent)
              {
                CacheItem.CacheState newStatus;
                if(activity.audioService.isPlaying())
                {
                  newStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if(!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, newStatus);
                result = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the pin and DOWNLOADED checks run. A pinned item that
          // is kept leaves the result unchanged.
          int count = playlist.size();
          result = false;
          for(int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null)
            {
              String uri = audioItem.uri;
              if(activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if(cacheItem.pinned)
                {
                  if(wifiOnly && activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if(wifiOnly && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }
      else if(playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // True when any cache entry was changed, which makes onPostExecute redraw the rows.
      return result;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean boolResult = (Boolean)result;
      // The rows are redrawn only for a finished task that changed something, while the list still
      // exists.
      if(!isCancelled() && boolResult && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
