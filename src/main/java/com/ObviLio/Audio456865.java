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
 * Playlist screen for one fixed set of tracks, with playback controls. It drives AudioService,
 * AudioCacheService and the playlist manager through intents and bound service references, and
 * hears back from them through local broadcasts that are registered in onStart and unregistered in
 * onStop.
 */
public class Audio456865 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The theme's accent colour; -1 until onCreate resolves it.
     */
    int accentColor = -1;

    /**
     * These fields cache the track info we show in the track info dialog
     */
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo or the tag handler and read by onPrepareDialog. All are saved in
     * onSaveInstanceState so the dialog survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Non-null while a track info fetch is pending; saved as "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, if any. It is cancelled when the progress dialog is cancelled, and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by the UI thread. It is compared with
     * a stream URI to decide whether to fetch metadata, and saved as "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * -1 means no request is pending. Set before a permission prompt, and cleared once the prompt
     * is answered or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    private AudioCacheApi cacheApi;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private Playlist currentPlaylist;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    private String statusText;
    private Toast toast = null;
    private boolean blinkState = false;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * A progress request made before the refresh item existed, replayed by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    private boolean cacheServiceBound;
    private boolean playlistIsExpandable;
    /**
     * True between a successful connection and the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind is in flight, so onStart and playTrack do not bind twice; cleared in
     * onStop.
     */
    private boolean serviceStarting = false;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfiguration;
    private boolean autoPlayFirst;
    private int toolbarColor;
    /**
     * As an ARGB color int this is 0xDFFFFFFF. Both colors keep this value until updateColors
     * replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True while dialog 2 is up. Saved across recreation, and used by onCreate to decide whether
     * to expand.
     */
    boolean showingTrackInfo;

    /**
     * Which track to autoplay when started
     */
    private int autoPlayTrack = -1;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    private static boolean defaultEnabled = true;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Handles cache service connect/disconnect when binding
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        /**
         * Called when the connection is made.
         *
         * @param name The component name of the service that has been connected
         * @param service The IBinder of the Service's communication channel
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast to ServiceBinder holds only for a service running in this process.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // setCurrentFile runs before mergeAndDelete. Both use fixed names: the shared
            // "audio_cache.dat" and this activity's "Audio456865_cache.dat".
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio456865_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio456865.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when the connection is lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag and cacheApi are cleared; cacheService keeps its reference.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Handles service connect/disconnect when binding
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        /**
         * Called when the connection is made.
         *
         * @param name The component name of the service that has been connected
         * @param service The IBinder of the Service's communication channel
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Binding callbacks run on the main thread. updatePlaybackUi goes first so the
            // controls show whatever the service is already doing before the playlist checks
            // below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // The blinking paused indicator resumes only when the service is paused on this
            // activity's playlist.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // See if the service was playing something else before we bound to it
            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist playlist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours from position 0 without
                // auto-resume, so nothing starts playing yet.
                if ((playlist == null) || (playlist.size() == 0))
                {
                    // The service hasn't been initialized yet
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);
                }
                else
                {
                    // After this the activity and the service share one playlist instance, so the
                    // current index and player state the service keeps are the ones the list
                    // shows.
                    if (currentPlaylist.isSamePlaylist(playlist))
                    {
                        // The service was playing a playlist that was the
                        // same as the one we just loaded.
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);

                        // Since we reassigned the playlist, we need
                        // to update the adapter so that the list and
                        // the now playing position are in sync.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Autoplay runs here only once a playlist exists; otherwise refreshList handles it
                // when the playlist arrives. autoPlayTrack wins over autoPlayFirst, and both are
                // cleared so a later rebind after onStop/onStart does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    Audio456865.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else
                    if (autoPlayFirst)
                    {
                        Audio456865.this.playTrack(0);
                        autoPlayFirst = false;
                    }
            }
            // Update the indicators
            updateIndicators();
        }

        /**
         * Called when the connection is lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Makes the blinking when paused work
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick flips the current-time view between visible and INVISIBLE. INVISIBLE keeps its
        // space, so the layout does not shift. resetBlinker stops it and forces VISIBLE.
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the progress bar and the current position text as the track plays
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Ends by not rescheduling: once the service is gone, the seek bar is missing, or playback
        // has stopped, no further callback is posted.
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int seekPosition = audioService.getCurrentPosition();
                // -1 from the service means no position, and the text then reads "0:00".
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Still playing, so go around again in a second
                if (audioService.isPlaying())
                {
                    // Reschedules itself every 1000 ms, but only while isPlaying() is true.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Gets the "listening to" text that goes with the specified track for sharing.
     *
     * @param audioItem The track to get for
     * @return The text
     */
    private String getListeningToText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)", skipping missing parts. For example, title "Run",
        // artist "X", year "2001" and no album give "Run (X, 2001)"; title plus album "Y" alone
        // gives "Run (Y)". A track without a title uses its URI alone, and a null item gives empty
        // text. All non-empty texts are wrapped in R.string.listening_to.
        String listeningTo = "";
        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                listeningTo = audioItem.title;

                // Include other fields if available
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. Every part after the first is preceded by ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    listeningTo += " (";
                    if (hasArtist)
                    {
                        listeningTo += artist;
                        if (hasAlbum)
                        {
                            listeningTo += ", " + album;
                            if (hasYear)
                            {
                                listeningTo += ", " + year;
                            }
                        }
                        else
                            if (hasYear)
                            {
                                listeningTo += ", " + year;
                            }
                    }
                    else
                        if (hasAlbum)
                        {
                            listeningTo += album;
                            if (hasYear)
                            {
                                listeningTo += ", " + year;
                            }
                        }
                        else
                            if (hasYear)
                            {
                                listeningTo += year;
                            }
                    listeningTo += ")";
                }

                // Appended only to titled tracks; the untitled branch below already uses the URI
                // as the whole text.
                if (audioItem.hasShareableUri())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }

                    listeningTo += audioItem.uri;
                }
            }
            else
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                {
                    listeningTo = audioItem.uri;
                }
        }

        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Sets the specified item as the indicated type of ringtone (for example, ringtone
     * or notification sound) if user approves
     *
     * @param requestCode Used to identify which type to set
     * @param itemIndex The index of the item to set
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex)
    {
        // Save off what we're trying to do in case we get called back
        // when the user grants permission
        pendingRequestCode = requestCode;
        // The pending pair survives the permission dialogs: onRequestPermissionsResult reads
        // pendingItemIndex, and onActivityResult replays both. -1 in either means nothing is
        // pending. requestCode 1, 2 and 3 mean ringtone, notification sound and alarm, the same
        // numbers as the context menu groups. It doubles as the permission request code, so the
        // result can be mapped back to a ringtone type.
        pendingItemIndex = itemIndex;

        // Make sure we have permission to save the file to the SD card
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Without WRITE_EXTERNAL_STORAGE nothing starts here; the work resumes only from the
        // permission result.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // OK to ask
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio456865.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;

                            // Declining clears the pending pair, so a later onActivityResult does
                            // not replay it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No button clicked or dialog canceled
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Backing out of the dialog clears the pending pair, the same as declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // This might be the first request (which is allowed), or
                // the user may have previously checked "never ask me again"
                // (in which case the system won't ever show the request dialog)
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
            // The pending pair stays set here; onRequestPermissionsResult clears it after the user
            // answers.
            return;
        }

        // Permission already granted
        switch (requestCode)
        {
            // Codes outside 1 to 3 fall to default, and nothing happens beyond clearing the
            // pending pair.
            case 1:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after the service is started, so a later activity result cannot set the same
        // sound again.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /***
     * Loads the playlist from the saved file
     * @param maxAge If non-zero, expand the playlist if it's older than this many milliseconds
     */
    private void loadPlaylist(final long maxAge)
    {
        // The playlist manager answers asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // handled in PlaylistManagerReceiver. The file name must match the one used by
        // expandPlaylist and savePlaylistToFile.
        Intent intent = new Intent("com.ObviLio.Audio456865.PlaylistManager.action.LOAD", null, this, Audio456865_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio456865_playlist.json");
        // 0 means load without expanding. onCreate and onRestart pass 86400000 ms, which is 24
        // hours.
        intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills in the track info display strings from the track and its stream metadata
     *
     * @param audioItem The track
     * @param md The stream metadata, if any
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata md)
    {
        String shoutcast;
        // This check against StreamMetadata.empty() is by reference, so only that exact instance
        // counts as no metadata.
        if ((md != null) && (md != StreamMetadata.empty()))
        {
            String separator = System.getProperty("line.separator");
            // For example, item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song". An empty stream title leaves just "Radio".
            trackInfoTitle = md.getStreamTitle().length() > 0 ? audioItem.title + separator + separator + md.getStreamTitle() : audioItem.title;
            // A status of 0 reads as offline and anything else as online. Each figure sits on its
            // own line.
            shoutcast = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, md.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, md.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, md.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // This path has no tag fields, so artist, album and year are blanked and onPrepareDialog
        // hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Starts the track info dialog
     *
     * @param audioItem The track to display the info for
     * @param md The stream metadata for the track
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata md)
    {
        // Called when a fetch finishes, so the task and item are cleared right away. The dialog
        // work is posted to handler so it runs on the activity's main thread, whichever thread
        // delivers the result.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // Hide the progress dialog
                    Audio456865.this.removeDialog(3);
                    // Fields are filled and showingTrackInfo is set before showDialog(2), because
                    // onPrepareDialog reads them and does nothing unless showingTrackInfo is true.
                    Audio456865.this.fillTrackInfo(audioItem, md);
                    Audio456865.this.trackInfoScrollY = 0;
                    Audio456865.this.showingTrackInfo = true;
                    Audio456865.this.showDialog(2);
                    Audio456865.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode button icon
     *
     * @param mode The mode to set for (SEQUENTIAL vs. SHUFFLE)
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps whatever drawable is already set and differs only by the active tint. Any
        // other mode is treated as SEQUENTIAL.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;

        if (shuffle != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    // No shuffle: tint the shuffle icon as inactive
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    // Shuffling: tint the shuffle icon as active
                    color = activeColor;
                    break;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode (shuffle or not)
     *
     * @param mode The shuffle mode
     * @param message If not null or empty, shows this message in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
    {

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // This is required for shuffle mode to work
                currentPlaylist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playlist = null;
        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            // The service's playlist is reshuffled only when it holds other tracks. With the same
            // tracks its order is kept; when it is the same object, it was already shuffled above.
            playlist.shuffleMode = mode;

            // Check and see if we're changing playlists
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (currentPlaylist != null)
                {
                    if (!playlist.hasSameOrder(currentPlaylist))
                    {
                        // Service is playing something else, start shuffling again
                        playlist.shuffle();
                    }
                }
                else
                {
                    // If we have no playlist, there's no way we will match the player
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name and read back with valueOf, so renaming a ShuffleMode
                // constant breaks existing saved settings.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toolbar button shows a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Updates the repeat mode button icon
     *
     * @param mode The repeat mode (OFF vs. ONE TRACK vs ALL TRACKS)
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (repeat != null)
        {
            // The color filter after the switch sets the final tint: inactive for OFF, active for
            // ONE_TRACK and ALL_TRACKS. ONE_TRACK also switches to the repeat-one icon.
            switch (mode)
            {
                case OFF:
                    // Tint the repeat icon as inactive
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    // Tint the repeat-one icon as active
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    // Tint the repeat icon as repeating
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                // Unknown modes show as OFF and return before the shared tint below.
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode (off, repeat one, repeat all)
     *
     * @param mode The repeat mode
     * @param message If not null or empty, shows this message in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message)
    {
        // Service, playlist, indicator and preference are all updated so they agree. The value is
        // stored under "REPEAT_MODE" as the enum name.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shows a standard confirmation dialog (yes/no)
     *
     * @param message The message
     * @param listener The listener that handles the button presses
     * @param cancelListener The listener that handles cancelation
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same click listener is passed for both buttons, so it must tell them apart by its
        // which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the play and pause buttons
     *
     * @param checkServiceState If true, checks the service state to see if it's
     *        playing the current playlist.  If so, the play button is hidden
     *        and the pause button visible.  Else, the opposite happens.  If
     *        false, the play button is visible and the pause button is hidden
     */
    private void updatePlayButtons(boolean checkServiceState)
    {
        // Exactly one of play and pause is visible. Pause shows only when asked to check and the
        // service is on this activity's playlist.
        boolean showPause = checkServiceState && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks if the URI differs from the last one we
     * requested track metadata for.
     *
     * @param html The URI to check
     * @return true if different, false if same or null
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        // A null URI counts as not different, so no fetch starts for it. A null lastBad7Html makes
        // any non-null URI different.
        return ((html != null) && (!html.equals(lastBad7Html)));
    }

    /**
     * Checks whether the cache service has the named file on disk
     *
     * @param fileName The cached file name
     * @return true if the file exists
     */
    private boolean hasCachedFile(String fileName)
    {
        // Checks the file system, and CacheSyncTask calls it from its worker thread. Returns false
        // without a cache service, or with a null or empty name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Requests permission to write settings
     *
     * @param requestCode The request code to process once permission is granted
     * @param itemIndex The item index to set
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        // Save off what we're trying to do in case we get called back
        // when the user grants permission
        pendingRequestCode = requestCode;
        // On API 23 and later, write-settings access is granted on a system settings screen, not
        // in a runtime dialog. The answer therefore arrives in onActivityResult with request code
        // 50, and the pending pair waits there.
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI opens the write-settings page of the named package.
                        intent.setData(Uri.parse("package:com.ObviLio"));
                        startActivityForResult(intent, 50);
                        break;

                    // Declining or cancelling clears the pending pair. A positive answer keeps it
                    // until onActivityResult.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        // Show the info to the user
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Makes the service use the specified playlist, carrying over the
     * current track and player state if the service was playing the same list
     *
     * @param playlist The newly loaded playlist
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Hands a freshly loaded playlist to the service while keeping its place. With no service
        // or a null playlist nothing happens.
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.syncState();
                // Both callers pass currentPlaylist itself, so this compares the service's list
                // with the one just loaded. When they are equal, the index search is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object) currentPlaylist))
                {
                    // A service holding an unrelated playlist keeps it. Returning here skips the
                    // setPlaylist call below, so loading this activity's list never replaces other
                    // playback.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // Find the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the track is searched for in the
                    // new playlist, first as an item and then by URI as a looser match. With no
                    // current item the index stays -1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = playlist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the new playlist's own current index
                    // untouched.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist object takes over the service's playback state so it matches
                // what the service is doing.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or held this one or one with the same
            // tracks. retryCount is reset to 0 in every case.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows text in a brief toast message
     *
     * @param text The text to show
     */
    private void showToast(String text)
    {
        // One Toast is reused with new text, so quick successive messages replace each other
        // instead of queuing. Null or empty text is ignored.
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
     * Updates the player control colors
     *
     * @param color The active color, or -1 to take it from the toolbar theme
     */
    private void updateColors(int color)
    {
        // -1 is the signal to derive the color from the toolbar theme. As an ARGB int, -1 is
        // 0xFFFFFFFF (opaque white), so that color cannot be passed explicitly. With no toolbar
        // theme, activeColor keeps its previous value.
        if (color == -1)
        {
            // No color given, so derive it from the toolbar theme if there is one
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The inactive color defaults to the active one, and is replaced only when a toolbar theme
        // exists.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // Derive the inactive icon color from the toolbar theme
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        // Play, pause, prev, next and the title and time texts take the active color. The shuffle
        // and repeat indicators start inactive until updateShuffleIndicator and
        // updateRepeatIndicator tint them.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Starts the intent service to set the specified item into the
     * appropriate system ringtone settings in the background
     *
     * @param itemIndex Index of the item to set
     * @param ringtoneType The ringtone type to set (ringtone, notification
     *                     sound, or alarm)
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType)
    {
        // Make sure external storage is available
        if (hasExternalStorage())
        {
            // Checks run in order: storage mounted, a playlist, a valid index, not a live stream,
            // and, for ringtones only, a telephony device. Each failure shows its own long toast
            // and starts nothing.
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemIndex))
                {
                    item = currentPlaylist.getItem(itemIndex);
                }

                if (item != null)
                {
                    // Check for live streams
                    if (item.type.isLiveStream())
                    {
                        // Unable to set live streams as ringtones
                        String msg = getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // All good, start the ringtone service
                            Intent intentExpand = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService gets the item, the playlist's audio folder and
                            // the RingtoneManager type. The receiver registered in onStart listens
                            // for its RINGTONE_SET and ERROR broadcasts.
                            intentExpand.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
                            intentExpand.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intentExpand.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intentExpand);
                        }
                }
                else
                {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time text
     *
     * @param time The time to set
     */
    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Plays the specified track
     *
     * @param position The track's position in the list
     */
    private void playTrack(int position)
    {
        // The current index is set first, and stays set even if the adapter or service is missing
        // and nothing starts.
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            // The service gets the whole playlist from position 0 without auto-resume; the track
            // itself is chosen by TRACK_INDEX in the play intent.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setKeepPosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", position);
            // Started as well as bound, so the service keeps running after onStop unbinds.
            startService(playIntent);
            // Forcing a fresh lookup also makes updatePlaybackUi's title check pass, so the new
            // now-playing text replaces the old title.
            trackTitleView = null;

            // Bind to the audio service -- we can finish setting
            // up when the service is bound.
            if (!serviceBound)
            {
                // serviceStarting stops onStart from binding a second time while this bind is
                // pending. The play intent doubles as the bind intent.
                serviceStarting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so no connection callback will come; the controls are refreshed
                // now.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the current time text
     *
     * @param time The time to set
     */
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Used for building analytics event names
     *
     * @return Event name
     */
    private static String getEventName()
    {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the name for the specified ringtone type
     *
     * @param ringtoneType The type of ringtone
     *
     * @return The name
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted, and these are
                // the only values callers pass.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(id);
    }

    /**
     * Sets the now playing text in the UI
     *
     * @param title The title of the track.
     */
    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view cannot be found. onSaveInstanceState saves it, and
        // updatePlaybackUi compares it with the "no track" string.
        statusText = title;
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
     * Starts the playlist manager service and expands the playlist
     */
    private void expandPlaylist()
    {
        // The playlist manager gets a playlist built with defaults and the current modes through
        // setLoadedPlaylist, before the EXPAND intent starts. The track data comes from the four
        // resource arrays named in the extras.
        Intent intentExpand = new Intent("com.ObviLio.Audio456865.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio456865_PlaylistManager.class);

        // Create a playlist using defaults (no user interaction)
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the resource-built playlist in onCreate.
        builder.key = "Audio456865/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio456865_PlaylistManager.setLoadedPlaylist(builder.build());

        intentExpand.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456865_track_files);
        intentExpand.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456865_track_titles);
        intentExpand.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456865_track_descriptions);
        intentExpand.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456865_track_types);
        intentExpand.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio456865_playlist.json");
        // The result is written to the same JSON file that loadPlaylist reads.
        intentExpand.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intentExpand);
        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startProgress();
    }

    /**
     * Sets up the recycler or if it's already set up, updates the
     * playlist it uses.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist, keeping the same
        // adapter instance.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio456865));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll comes from the per-activity preferences written by saveListPosition.
        restoreListPosition();

        if ((currentPlaylist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // Autoplay never replaces playback: it starts only if the service is stopped, or
                // paused on a different playlist. autoPlayTrack is consumed either way, so it
                // applies once.
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Start playing the selected item if the player is stopped or
                // paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay request there is nothing left to do, and autoPlayFirst is
                // already false.
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Start playing the first item if the player is stopped or
                // paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Gets the standard app prefs
     *
     * @return The prefs
     */
    private SharedPreferences getAppPreferences()
    {
        // A fixed file name, shared by anything that opens it. saveListPosition instead uses
        // getPreferences, whose file is private to this activity class. Shuffle and repeat
        // settings live here.
        return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode
     *
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // getSavedRepeatMode returns OFF when nothing is stored. The playlist and service
        // fallbacks are therefore reached only when the preferences object is null.
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.repeatMode;
            }
            else
                if (audioService != null)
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
     * Gets the shuffle mode
     *
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        // As with repeat, the saved value, or SEQUENTIAL by default, wins whenever preferences
        // exist.
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            }
            else
                if (audioService != null)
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
     * Gets the saved repeat mode setting
     *
     * @return Repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored string is no longer a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Gets the saved shuffle mode
     *
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored string is no longer a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Restores the scroll position in the song list
     */
    private void restoreListPosition()
    {
        // Retrieve the current scroll position from stored preferences
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the current scroll position in the song list
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
            // the list is empty.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Check just in case there was no visible view
            if (position == -1)
            {
                position = 0;
            }

            // Save the current scroll position in our preferences so we can load it later
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null)
                    {
                        // Player state and current track are recorded only when there is a
                        // playlist.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time text
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Determines if we are currently playing the current playlist
     *
     * @return true if we have a service and the current playlist
     * matches the service's playlist, else false
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False when either the service or the playlist is missing. Otherwise the answer comes
        // from isSamePlaylist, not from ==.
        boolean isCurrentPlaylist = ((audioService != null) && (currentPlaylist != null)) ? currentPlaylist.isSamePlaylist(audioService.getPlaylist()) : false;
        return isCurrentPlaylist;
    }

    /**
     * Checks to see if we have permission to write system settings.  Not all
     * OS versions require permission in order to write the system settings.
     *
     * @return true if allowed, else false (meaning that the user has to
     * grant permission for this app to write system settings)
     */
    private boolean canWriteSettings()
    {
        // By default, assume a version of Android that doesn't require permission
        // to write settings
        boolean result = true;

        // Newer versions of Android do require the permission to be granted at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite exists from API 23 (M); below that, writing settings needs
            // no runtime grant.
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Checks the phone type to see if this device is a phone (not a tablet or Wi-Fi only device)
     *
     * @return true if telephony is supported
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports false. This
        // gates the ringtone menu item and the ringtone service.
        boolean hasTelephony = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasTelephony;
    }

    /**
     * Starts the blinking of the current time
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Determines if external storage is mounted
     *
     * @return true if external storage is present
     */
    private static boolean hasExternalStorage()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the progress in the options menu
     */
    private void startProgress()
    {
        // If the menu item isn't hooked up yet, remember to start
        // the progress as soon as it is.
        boolean setAsPending = true;

        // Until onCreateOptionsMenu finds the refresh item, the request is only remembered in
        // startProgressWhenReady and replayed there.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            setAsPending = false;
        }

        startProgressWhenReady = setAsPending;
    }

    /**
     * Stops the progress in the options menu
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops any remembered request, so a menu created later shows no progress.
        startProgressWhenReady = false;
    }

    /**
     * Updates all of the playback UI based on current status;
     * playing vs. paused vs stopped, etc.
     */
    private void updatePlaybackUi()
    {
        // Looked up every time because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The controls are live only when the service plays this activity's playlist.
            // Otherwise they are reset to "no track".
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when there is no cached view, no text, or the
                    // "no track" placeholder, so an error message set from a broadcast stays
                    // visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // If we are playing, keep the progress updated
                    if (audioService.isPlaying())
                    {
                        // Check back again in 1 sec
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist is playing, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser will be true if actually dragged by the user
                        // as opposed to programmatic progress updates
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Pause shows only while the service is actually playing this playlist, not while
                // it is prepared but paused.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Nothing playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Indicate not playing
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Since we're not playing, stop the blinking
                resetBlinker();

                // Clear any visible indication that anything is playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the loaded playlist back out to the state file
     */
    private void savePlaylistToFile()
    {
        Intent intentSave = new Intent("com.ObviLio.Audio456865.PlaylistManager.action.SAVE", null, this, Audio456865_PlaylistManager.class);
        intentSave.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio456865_playlist.json");
        // The manager reads the playlist from setLoadedPlaylist, not from the intent, so it is set
        // before the service starts.
        Audio456865_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        this.startService(intentSave);
    }

    /**
     * Updates the shuffle and repeat indicators
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops any active blinking and shows the current time
     */
    private void resetBlinker()
    {
        // Does nothing until the current-time view has been looked up.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playing the selected item index
     */
    @Override
    public final void onPlaylistItemClick(int position)
    {
        // Ignore indices we can't handle
        if (position < 0)
        {
            return;
        }

        // Negative positions, such as RecyclerView.NO_POSITION (-1), were filtered out above.
        playTrack(position);

        Audio456865.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows the context menu for the selected item
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        // Each entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share, 15 play, 16 pause, 17 stop, 18 reset, and for a downloadable track 11
        // download then play, 12 download, 13 cancel download, 19 delete download) and the row
        // position in the item id. onContextItemSelected decodes both.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add the track info option first
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                // Ringtones can only be set on a telephone
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            if (isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position))
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Gets the title of this activity for analytics
     *
     * @return The activity title
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio456865_activity_title);
    }

    /**
     * Gets the activity type for analytics
     *
     * @return The activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Gets whether or not we handle custom window color
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gets the classnames of the parent(s) of this class
     *
     * @return The names of the parent classes
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets whether or not this activity is a detail view for the parent or not
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Gets whether or not the parent of this activity is reachable
     *
     * @return true if parent is reachable
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = false;
        reachable = navigationHelper.canNavigateUp(this, "material");
        return reachable;
    }

    /**
     * Gets whether or not the toolbar is enabled in this activity
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when an activity started for a result returns
     *
     * @param requestCode The request code passed to startActivityForResult()
     * @param resultCode Result as an integer
     * @param intent The intent passed to setResult()
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // 50 is the request code used by requestWriteSettingsPermission. The pending call is
            // replayed through setRingtoneWithPermission, which may still have to ask for storage
            // access.
            case 50:
            {
                // Back from the write settings permission request
                if (canWriteSettings())
                {
                    // Process the pending function to finish off the operation
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    {
                        // Both parts must be set. A dialog answer that cleared them leaves nothing
                        // to replay.
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    // Permission was not granted, clean up
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        // Let it hit the base class
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when the back button is pressed
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles clicks on things that aren't in the options menu
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();

        // Handle play button click
        if (viewId == R.id.play)
        {
            // Play hands the whole playlist to the service and resumes at the playlist's current
            // index, or at 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;

                // Start the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ObviLio.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is also the value onStart and the download-and-play intent pass.
                intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);

                // Go play it
                this.startService(intent);

                Audio456865.getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
            if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else
                if (viewId == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                else
                    if (viewId == R.id.prev)
                    {
                        // When the service plays this playlist, prev and next go to the service.
                        // Otherwise only the activity's own current index moves and the list is
                        // redrawn, without starting playback.
                        if (isPlayingCurrentPlaylist())
                        {
                            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                        else
                            if (currentPlaylist != null)
                            {
                                currentPlaylist.previous();

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                String msg = getString(R.string.error_no_playlist);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                    }
                    else
                        if (viewId == R.id.next)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                this.startService(intent);
                            }
                            else
                                if (currentPlaylist != null)
                                {
                                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                                    currentPlaylist.advance(reason);

                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    String msg = getString(R.string.error_no_playlist);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                        }
                        else
                            if (viewId == R.id.indicator_shuffle)
                            {
                                // Toggle the shuffle mode
                                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else
                                if (viewId == R.id.indicator_repeat)
                                {
                                    // Cycle the repeat mode
                                    Playlist.RepeatMode mode = getRepeatMode();
                                    switch (mode)
                                    {
                                        case OFF:
                                            // Off --> One Track
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;

                                        case ONE_TRACK:
                                            // Repeat One Track --> All tracks
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;

                                        case ALL_TRACKS:
                                            // All tracks --> off
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;

                                        default:
                                            break;
                                    }
                                }
    }

    /**
     * Handles a click on the context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 means no position was stored with the item, so it is left to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Get the selected group and act accordingly
        int group = item.getGroupId();
        // intent stays null unless a case fills it; only the share case starts an activity from
        // it.
        Intent intent = null;

        switch (group)
        {
            case 6:
            {
                // Show the track info
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null)
                    {
                        this.trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for trackInfoItem.
                        this.showDialog(3);
                    }
                }
                break;
            }

            case 1:
            {
                // Each sound type passes two checks: write-settings access first, then storage
                // access inside setRingtoneWithPermission.
                if (ringtoneEnabled)
                {
                    // Set as ringtone if user approves
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationSoundEnabled)
                {
                    // Set as notification sound if user approves
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmSoundEnabled)
                {
                    // Set as alarm sound if user approves
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0)
                            {
                                String appTitle = AppInfo.getAppName(this, accentColor);
                                listeningTo = getString(R.string.listening_to, appTitle);
                            }

                            // Share with the world!
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

                    // Start the share activity if we have an intent to use
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 11:
            {
                // Download the track and play it when done
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Create the pending intent to perform at the end of the download
                        int reqCode = RequestCodes.next();
                        // A fresh request code for each download keeps each PendingIntent
                        // separate. Intents that differ only in extras would otherwise match an
                        // existing PendingIntent and reuse its extras. The load intent gets its
                        // own code for the same reason.
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The playlist manager prefix and a PendingIntent that loads
                        // "Audio456865_playlist.json" travel with the play request.
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX", Audio456865_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ObviLio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio456865_PlaylistManager.createLoadIntent(this, "Audio456865_playlist.json");
                        playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        // With a cache service the download is queued directly. Otherwise a
                        // DOWNLOAD intent starts the service and carries the autoplay
                        // PendingIntent.
                        if (pendingIntent != null)
                        {
                            // Use the cache service if it exists, else start the
                            // cache service and give it the download command
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
                                intent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            Audio456865.getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                // Download the track
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    // In both download cases, only downloadable items that are not live streams
                    // are downloaded.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Use the cache service if it exists, else start the
                        // cache service and give it the download command
                        if (cacheService == null)
                        {
                            intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a cache service; without one nothing happens.
            case 13:
            {
                // Cancel the download
                if ((currentPlaylist != null) && (cacheService != null))
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrack(itemId);
                Audio456865.getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause and stop apply only to the row that is the current track of the playlist
                // the service is playing; other rows are ignored.
                if ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                {
                    // Pause playback
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case 17:
            {
                if ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                {
                    // Stop playback
                    audioService.retryCount = 0;
                    audioService.setKeepPosition(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case 18:
            {
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean updateList = false;
                    // Resetting the playing track seeks to 0 and clears its saved cache progress.
                    // Any other row only loses its saved progress, which needs the cache service.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                    {
                        // Reset the position
                        audioService.retryCount = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);

                        // Update the position in the cache as well
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
                        }
                        updateList = true;
                    }
                    else
                        if (cacheService != null)
                        {
                            // Not playing this track, so just reset its saved position
                            cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
                            updateList = true;
                        }

                    if (updateList)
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

            case 19:
            {
                // Delete the downloaded file
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Use the cache service if it exists, else start the
                        // cache service and give it the delete command
                        if (cacheService == null)
                        {
                            intent = new Intent("com.ObviLio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class. Every handled group returns true, even when it
            // did nothing.
            default:
                return super.onContextItemSelected(item);
        }

        // Return true to consume the click event
        return true;
    }

    /**
     * Handles creation of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the local broadcast manager so we can start listening for
        // broadcasts from the playlist service and the playback service
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title text in the toolbar
        this.setToolbarTitle(R.string.Audio456865_activity_title);

        // Get the UI in place
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio456865.this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app ID
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore the saved state
        boolean recoveredState;
        if (savedInstanceState != null)
        {
            // recoveredState becomes true when the track info dialog was showing, or when a track
            // info fetch was still pending at save time.
            recoveredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = recoveredState;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // Present only when a fetch was pending, because onSaveInstanceState writes it only
            // then.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                recoveredState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restore what was here
                setTrackTitle(statusText);
            }

            // These three flags come back so the refresh item, its progress and the expand logic
            // carry on as before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            recoveredState = false;
        }

        // See if we were asked to autoplay a particular track
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. The value is consumed once, by the service
            // connection or by refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the playlist manager is still loading or expanding, no second request is started;
        // its broadcast will deliver the playlist.
        if (!Audio456865_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Do we have a playlist that needs expanding?
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio456865_track_types, R.array.Audio456865_track_files);

            if (playlistIsExpandable)
            {
                // Reload from the saved file, expanding it if it's more than a day old
                needRefreshAction = true;
                // A fresh start asks for expansion when the saved playlist is older than 86400000
                // ms (24 hours). After recreation with the track info dialog showing, or a fetch
                // pending, it passes 0 and only loads.
                this.loadPlaylist(!showingTrackInfo && !recoveredState ? 86400000L : 0L);
            }
            else
            {
                // Create a playlist from the built-in resources (no user interaction)
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Without expandable tracks the playlist is built synchronously from the four
                // resource arrays, with no service round trip, and shown immediately.
                builder.key = "Audio456865/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio456865_track_files, R.array.Audio456865_track_titles, R.array.Audio456865_track_descriptions, R.array.Audio456865_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The playlist manager is still busy; note whether the playlist is expandable
            if (savedInstanceState == null)
            {
                // After recreation these flags were already restored from the bundle, so they are
                // recomputed only on a fresh start.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio456865_track_types, R.array.Audio456865_track_files);
            }

            // Get the status of the playlist manager
            if (Audio456865_PlaylistManager.isExpanding(this))
            {
                // Only expanding shows menu progress; a plain load does not.
                startProgress();
            }
        }

        // Establish the volume control for this activity as music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Set the colors
        this.updateColors(-1);
    }

    /**
     * Creates all dialogs for this activity
     *
     * @param dialogID 2 for track info, 3 for the track info progress dialog
     *
     * @return The dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogID)
    {
        Dialog dialog = null;

        switch (dialogID)
        {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo, so a later save does
                                // not record the dialog as showing.
                                Audio456865.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio456865.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates and prepares it again and starts a fresh fetch. With no fetch running,
                // cancelling changes nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio456865.this.trackInfoTask != null)
                        {
                            Audio456865.this.trackInfoTask.cancel(true);
                            Audio456865.this.trackInfoTask = null;
                            trackInfoItem = null;
                            Audio456865.this.removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                // Let the base class handle these
                dialog = super.onCreateDialog(dialogID);
                break;
        }

        return dialog;
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem)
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

        // The refresh item exists only while needRefreshAction is true. Otherwise refreshMenuItem
        // is null, and startProgress only remembers the request.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (startProgressWhenReady)
            {
                startProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the ad banner up after it has been loaded
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles destroying the activity
     */
    @Override
    public void onDestroy()
    {
        // Kill the track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Dropped here; onStop unbinds but keeps the reference.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles a click on the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent i;
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
            {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                // Save the current scroll position
                this.saveListPosition();

                // Start the playlist updater: it's a service so doesn't need background task
                this.expandPlaylist();

                Audio456865.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String listeningTo = "";
                // The service's now-playing text wins whenever the service is prepared, even for
                // another playlist. Otherwise the current item of this playlist is described, and
                // the app title is the last fallback.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                }
                else
                    if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                    {
                        listeningTo = getListeningToText(currentPlaylist.getCurrentItem());
                    }

                if (listeningTo.length() == 0)
                {
                    String appTitle = AppInfo.getAppName(this, accentColor);
                    listeningTo = getString(R.string.listening_to, appTitle);
                }

                // Share it with the world!
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(i);

                handled = true;

                break;
            }

            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // base class.
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            }

            default:
                // Handled below
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles the app going to the background
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current scroll position
        this.saveListPosition();

        // Set to true in onRetainCustomNonConfigurationInstance, and cleared here on every pause.
        retainingConfiguration = false;
    }

    /**
     * Prepares dialogs for display
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Set up the dialog contents based on the ID passed in
        if (id == 2)
        {
            // Nothing is filled unless showingTrackInfo is set. Each section's heading, line and
            // text are shown only when its string is non-empty.
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View divider1 = trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                divider1 = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                divider1 = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast stream metadata
                divider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                divider1 = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll it back to the saved scroll location
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new description has been laid
                            // out.
                            scrollView.post(new Runnable()
                            {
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
                    if (divider1 != null)
                    {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null)
                    {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
            if (id == 3)
            {
                // Preparing dialog 3 is what starts the fetch. This also runs when the activity
                // restores a showing dialog 3, which is why trackInfoItem is saved and restored.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // For live streams, metadata is fetched only when the URI differs from
                    // lastBad7Html. Otherwise the dialog opens without stream metadata.
                    if (item.type.isLiveStream())
                    {
                        // This is a stream, so go look for stream metadata
                        if (this.isDifferentFromLastHtml(item.uri))
                        {
                            trackInfoItem = item;
                            MetadataFetchTask.AudioTaskCallback listener = new MetadataFetchTask.AudioTaskCallback()
                            {
                                public final void onMetadata(StreamMetadata metadata)
                                {
                                    Audio456865.this.showTrackInfoDialog(item, metadata);
                                }

                                public final void onError(String url, int code)
                                {
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                            // The result comes back through showTrackInfoDialog, which posts the
                            // dialog work to the handler.
                            return;
                        }

                        // Show what we have without stream metadata
                        showTrackInfoDialog(item, StreamMetadata.empty());
                        return;
                    }

                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        public final void onTrackInfo(final TrackInfo info)
                        {
                            if (handler != null)
                            {
                                // Update the UI on the UI thread
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        // Set the track info display strings
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            // Cleared at once, before the posted runnable runs.
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }
                    };

                    if (item.isAsset())
                    {
                        // Read the tags from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fromUri = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // A non-empty audio folder is prefixed. For example, folder "music"
                            // and file "a.mp3" give "music/a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fromUri : fromUri;
                            // openFd throws IOException for a missing asset, or for one stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still opens, with the item's own title and
                            // description and no tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        // Show what we know about the track without its tags
                                        Audio456865.this.removeDialog(3);
                                        Audio456865.this.fillTrackInfo(item, StreamMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio456865.this.showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Read the tags from the remote file
                    HtmlFetchTask webTask = new HtmlFetchTask(listener);
                    trackInfoTask = webTask;
                    webTask.execute(new String[] { item.uri });
                    return;
                }

                // Reached with no item, for example after a cancel cleared it; the progress
                // dialog is removed, with a toast.
                if (handler != null)
                {
                    handler.post(new Audio456865$19(this));
                }
            }
    }

    /**
     * Restores the current value of the shuffle and repeat
     * modes to the corresponding submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;

        // Set the shuffle mode's selected radio button
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                // The radio items are checked from the saved modes, so the menu matches the
                // indicator buttons.
                int id = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode's selected radio button
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = this.getRepeatMode();

                // Anything other than ONE_TRACK and ALL_TRACKS checks the "off" item.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the user's response to permission requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Only the storage request uses codes 1 to 3. The item comes from
                // pendingItemIndex, saved before the request. A denial does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted, so set as ringtone
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted, so set as notification sound
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted, so set as alarm sound
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Handle any other permission request results
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean up
        pendingRequestCode = -1;
        // Cleared for every code, including codes handed to the base class.
        pendingItemIndex = -1;
    }

    /**
     * Handles the app re-appearing after being in the background
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If we need to get a playlist, do that now
        if (playlistIsExpandable)
        {
            // Restart refreshes only expandable playlists.
            AdManager.refresh();

            PlaylistStatus status = Audio456865_PlaylistManager.getStatus(this);
            // EXPANDED expands again from the resources. SAVED reloads, expanding only if the file
            // is older than 24 hours. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand from the built-in resources
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // Reload from the saved file
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Restores the UI state from the bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Resumes the activity
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Notes that the activity is being recreated for a configuration change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the UI state with the bundle passed to this call
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save out track info state
        if (trackInfoItem != null)
        {
            // Written only while a fetch is pending, so onCreate and the restored progress dialog
            // can restart it.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null)
            {
                // The scroll position is taken from the live dialog only while it is showing.
                // Otherwise no value is written and onCreate restores 0.
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These strings are saved even with no dialog showing; null values come back as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save away the current view status indicators
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Save away the status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts 'er up!
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarting)
        {
            // At most one bind per start. serviceStarting also covers a bind already started by
            // playTrack.
            serviceStarting = true;

            Intent audioIntent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; the connection sets its current file and starts the
        // cache sync task
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start our listeners
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered once per start and unregistered in onStop; the null
            // checks prevent a double registration.
            IntentFilter filter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
            filter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ObviLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the cache status receiver; the rows show each track's cache state
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ObviLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ObviLio.Audio456865.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is already running, we need to set up the play button options
        this.updatePlaybackUi();
    }

    /**
     * Stops listening to the broadcast receivers and other services when we step away
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if (playlistIsExpandable && !Audio456865_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, so two writes of the same file do
            // not overlap.
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets serviceStarting, so the next onStart binds again.
        if (serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, and the setters look them up again.
        trackTitleView = null;
        seekBar = null;
        // Also forgets any remembered progress request.
        this.stopProgress();
    }

    /**
     * Sets the player control colors from the toolbar swatch
     *
     * @param color The background color to use in the playback controls
     * @param textColor The text color that goes with the selected color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 leaves the control background as it is. textColor becomes the active color, where -1
        // again means derive from the toolbar theme.
        if (color != -1)
        {
            this.toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        updateColors(textColor);
    }

    /**
     * Handles when the user leaves the app
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the content view for this activity
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Handles SetRingtoneService broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Listens to the intent broadcast
         *
         * @param context The context
         * @param intent The intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Neither the success action nor the error action changes anything here.
            if (!"com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ObviLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listens up for playlist manager events so it knows when the playlist
     * is ready for use or needs to be refreshed
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Listens to the intent broadcast and processes it based on what it wants
         *
         * @param context The context
         * @param intent The intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playlistChanged = true;

            String action = intent.getAction();
            // LOADED and EXPANDED run the same sequence. LOADED also saves the result and updates
            // the buttons; EXPANDED also stops the menu progress.
            if ("com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Was the service playing the current playlist?
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    // playlistChanged turns false when there is no service, or when the service
                    // plays a different non-null playlist. The new list is then not pushed to the
                    // service, so other playback is not replaced.
                    playlistChanged = false;
                }

                // Get the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before currentPlaylist is replaced, so their fallback sees
                // the old playlist rather than the loaded one. The saved preference normally wins
                // anyway.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio456865_PlaylistManager.getLoadedPlaylist();

                // Update our records
                if (loadedPlaylist != null)
                {
                    // The loaded playlist's own modes are overwritten with the saved ones.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Make sure the new playlist agrees with the service's current playlist
                    syncServicePlaylist(currentPlaylist);

                    // Update the list in the UI
                    refreshList();

                    // Update the indicators
                    updateIndicators();

                    // Write the loaded list out to the state file
                    savePlaylistToFile();

                    // Give the service the new playlist
                    if (playlistChanged)
                    {
                        // playlistChanged can only still be true when audioService was non-null at
                        // the check above.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    // Check the play buttons and status description
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
                return;
            }

            // No saved file could be loaded, so the playlist is rebuilt from the resources
            // instead.
            if ("com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio456865.this.expandPlaylist();
                return;
            }

            if ("com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Was the service playing the current playlist?
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                {
                    playlistChanged = false;
                }

                // Get the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio456865_PlaylistManager.getLoadedPlaylist();

                // Update our records
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Make sure the new playlist agrees with the service's current playlist
                    syncServicePlaylist(currentPlaylist);

                    // Update the list in the UI
                    refreshList();

                    // Update the indicators
                    updateIndicators();

                    // Give the service the new playlist
                    if (playlistChanged)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // No longer expanding the playlist
                stopProgress();
                return;
            }

            // Only the ERROR action reaches the status check; PLAYLIST_SAVED needs no handling
            // here.
            if (!"com.ObviLio.Audio456865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ObviLio.Audio456865.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Extract the status
                String status = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asynchronous task used to refresh the audio cache states
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and service
         * fields from its worker thread.
         */
        Audio456865 activity;

        /**
         * Synchronize the cache
         *
         * @param param Unused
         * @return true if the result should trigger the adapter to refresh, false if not
         */
        @Override
        protected final Boolean doInBackground(Void... param)
        {
            Playlist currentPlaylist = activity.currentPlaylist;
            boolean wantsRefresh = false;

            // Without both a playlist and a cache service nothing is checked, and the result is
            // false.
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Convenience variables to make some logic more readable
                boolean isCacheMode = CacheSettings.isCacheEnabled();
                boolean isAutoCacheMode = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingCurrentList = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as the active one.
                    AudioItem activeTrackInfo = isPlayingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    // The cancel flag is checked before each item, so onStop's cancel(true) ends
                    // the loop early.
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        boolean streamIsActive = audioItem.isSameTrack(activeTrackInfo);

                        // If the item is in the cache, see if we need to do anything with it
                        if (activity.cacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            // Flag rules: a flagged item keeps its flag only in cache mode with
                            // its file on disk. A downloaded, unflagged item gets flagged under
                            // the same condition; otherwise its status drops to NONE.
                            if (cacheItem.pinned)
                            {
                                // Clear the flag unless we're in cache mode and the file exists
                                if (!(isCacheMode && activity.hasCachedFile(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    wantsRefresh = true;
                                }
                            }
                            else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isCacheMode && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        // Flag this downloaded file so we keep it
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        // Remove it from the cache
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    wantsRefresh = true;
                                }

                            // Process other states
                            CacheItem.CacheState state = cacheItem.state;

                            // Download items that are queued for download
                            if (isAutoCacheMode && (state == CacheItem.CacheState.QUEUED))
                            {
                                // Queued items are downloaded only in auto-cache mode, and only
                                // when downloadable and not a live stream.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else
                                if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isPlayingCurrentList || !streamIsActive))
                                {
                                    // Not actually playing any more, so mark it as stopped
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    wantsRefresh = true;
                                }
                        }

                        // If this is in the active playlist and being played, update its state
                        if (isPlayingCurrentList && streamIsActive)
                        {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            // The active track becomes STREAMING or PLAYING while playing, and
                            // PAUSED while paused. In any other state, such as preparing or
                            // stopped, its status is left alone.
                            if (activity.audioService.isPlaying())
                            {
                                service = activity.cacheService;
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                service = activity.cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setItemStatus(fromUri, newState);
                            wantsRefresh = true;
                        }
                    }
                }
                else
                {
                    // No audio service, so only the cached files need checking
                    int size = currentPlaylist.size();
                    // Without a playback service only the flag and downloaded rules apply;
                    // playback states are not touched.
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String fromUri = audioItem.uri;

                        // If the item is in the cache, see if we need to do anything with it
                        if (activity.cacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                            if (cacheItem.pinned)
                            {
                                if (isCacheMode && activity.hasCachedFile(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (isCacheMode && activity.hasCachedFile(cacheItem.fileName))
                                {
                                    // Flag this downloaded file so we keep it
                                    activity.cacheService.setItemFlag(fromUri, true);
                                }
                                else
                                {
                                    // Remove it from the cache
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            wantsRefresh = true;
                        }
                    }
                }
            }
            else
                if (currentPlaylist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }

            // true means at least one cache entry changed and the list should be redrawn.
            return wantsRefresh;
        }

        /**
         * Do nothing on a cancel
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Update the adapter
         *
         * @param result true if any cache states changed and the
         * result should trigger the adapter to refresh, else false
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task, or one with no list view, never refreshes.
            if (!this.isCancelled() && result && (activity.recyclerView != null))
            {
                // The cache states have changed, so refresh the adapter so it picks up the new status
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Listens to the intent broadcast
         *
         * @param context The context
         * @param intent The intent
         */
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

    /**
     * Handles broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Listens to the intent broadcast and processes it based on what it wants
         *
         * @param context The context
         * @param intent The intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored entirely unless the service plays this activity's playlist,
            // so another playlist's events never touch these controls.
            String action = intent.getAction();

            // If the service isn't playing our playlist, don't process it
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ObviLio.extra.STATE");
                intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws for a null or unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        // Get ready for it to start up
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause already shows during preparation, because the check above found
                        // this playlist playing.
                        updatePlayButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Reset the progress counters
                        resetProgress();

                        // Toggle the pause and play buttons
                        updatePlayButtons(false);
                        resetBlinker();

                        // Clear the display text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is blanked, but the "no track" text is left in place.
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Update the UI
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;
                    }

                    case Paused:
                    {
                        // Toggle the pause and play buttons
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Update the display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows, so the now-playing marks follow the state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and time only while a seek bar is cached; a
                // missing position counts as 0.
                if (seekBar != null)
                {
                    // Set the seekbar's progress
                    int seekPosition = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String playlistText = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes "no track". While stopped with a real title shown,
                // incoming text becomes empty so the title stays cleared.
                if ((playlistText != null) && (playlistText.length() != 0))
                {
                    // Keep the text cleared while stopped
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        playlistText = "";
                    }
                }
                else
                {
                    playlistText = getString(R.string.no_track);
                }

                setTrackTitle(playlistText);
                return;
            }

            // TRACK_CHANGED needs no UI change here. Only ERROR puts its message in the title.
            if (!"com.ObviLio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ObviLio.broadcast.ERROR".equals(action))
            {
                // Display the error message
                String message = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
}
