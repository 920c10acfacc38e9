package com.ObviLio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. It holds the current playlist and plays its tracks with a MediaPlayer:
 * asset tracks from the app's assets, remote files and live streams by URL, and a downloaded copy
 * from the cache when there is one. Screens send it the play, pause, stop, next and previous
 * actions, bind to it to read its state, and follow its local broadcasts. While a track plays it
 * runs in the foreground with a notification.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.ObviLio.audio.action.START";
    static final String ACTION_PLAY = "com.ObviLio.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ObviLio.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ObviLio.audio.action.STOP";
    static final String ACTION_NEXT = "com.ObviLio.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.ObviLio.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.ObviLio.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.ObviLio.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.ObviLio.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ObviLio.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.ObviLio.extra.TITLE";
    static final String EXTRA_STATE = "com.ObviLio.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ObviLio.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.ObviLio.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.ObviLio.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.ObviLio.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ObviLio.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ObviLio.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ObviLio.broadcast.ERROR";

    /** How many times a failed track is retried before the service moves on. */
    static final int MAX_RETRIES = 2;

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /** The running service, for the playlist managers' hooks; set and read on the main thread. */
    private static AudioService runningService;

    /**
     * How many times the current track has been retried after a failure; a track is retried
     * MAX_RETRIES times before the service moves on. Screens reset it to 0 before each play.
     */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean keepPosition;
    private int playerType;
    /** Failed tracks in a row; a whole playlist of them stops the service. */
    private int failuresInARow;
    /** Where each track was left, by uri; a play with keep-position resumes there. */
    private final Map<String, Integer> lastPositions = new HashMap<String, Integer>();
    /** A PLAY for a playlist that isn't loaded yet; played when the playlist arrives. */
    private Intent pendingPlay;

    /**
     * A screen's playlist manager loaded a playlist file (status FRESH). A play request waiting for
     * that playlist plays it now. Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null) {
                    service.playPendingRequest(playlist);
                }
            }
        });
    }

    /**
     * A screen's playlist manager expanded a playlist; the argument is the expanded playlist. It
     * keeps its id, and the screen that asked for the expansion hands it over with setPlaylist
     * when it gets the manager's EXPANDED broadcast; until then the service goes on with its
     * current track. So there is nothing to replace here: the hook only tells the service that
     * it happened.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Log.d(TAG, "Playlist expanded: " + playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playItem(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playItem(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track that plays keeps playing; the next track comes from this playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the next play resumes the track where it was last left. */
    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The track being played, or the last one played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The loaded track is played from the network rather than from the assets or the cache. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for live streams. */
    public int getDuration() {
        if (!prepared || player == null || currentItem.type.isLiveStream()) {
            return -1;
        }
        return player.getDuration();
    }

    /** The loaded track's title (its uri when it has none); empty when no track is loaded. */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Moves the loaded track to ms; without a prepared track it is where a kept position resumes. */
    public void seekTo(int ms) {
        if (prepared && player != null) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        } else if (currentItem != null) {
            lastPositions.put(currentItem.uri, ms);
        }
    }

    /**
     * PLAY: with a PLAYLIST_ID that isn't the current playlist's, the request waits for that
     * playlist (its manager is asked to load it); with a TRACK_INDEX that track plays; else the
     * cursor's track. The track already loaded goes on (from a pause) rather than restarting.
     */
    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Playlist load intent cancelled", e);
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (hasTrack() && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    /** The waiting play request for this playlist's id plays it now. */
    private void playPendingRequest(Playlist loaded) {
        Intent request = pendingPlay;
        if (request == null || loaded.id == null || !loaded.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID))) {
            return;
        }
        pendingPlay = null;
        setPlaylist(loaded);
        retryCount = 0;
        // The title names the track when the loaded order differs from the screen's.
        int index = request.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = request.getStringExtra(EXTRA_TITLE);
        AudioItem item = loaded.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (title.equals(loaded.getItem(i).title)) {
                    request.putExtra(EXTRA_TRACK_INDEX, i);
                    break;
                }
            }
        }
        handlePlay(request);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state == PlaybackState.Stopped && currentItem == null) {
            return;
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    /** Loads the item into a new player and prepares it; it starts when prepared. */
    private void playItem(AudioItem item) {
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    onTrackPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackEnded();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    onTrackFailed();
                }
                return true;
            }
        });
        try {
            String cachedPath = cachedCopyPath(item);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else if (item.isAsset()) {
                String folder = playlist != null && playlist.folder != null ? playlist.folder : "";
                AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "Unable to open " + item.uri, e);
            onTrackFailed();
        }
    }

    /** The path of the track's downloaded copy in the cache, or null when there is none. */
    private String cachedCopyPath(AudioItem item) {
        return item.isDownloadable() ? AudioCacheService.getDownloadedFilePath(item.uri) : null;
    }

    private void onTrackPrepared() {
        prepared = true;
        failuresInARow = 0;
        Integer last = lastPositions.get(currentItem.uri);
        if (keepPosition && last != null) {
            player.seekTo(last);
        }
        keepPosition = false;
        player.start();
        setState(PlaybackState.Playing);
    }

    /** The repeat mode decides through the playlist: the next track, the same again, or stop. */
    private void onTrackEnded() {
        lastPositions.remove(currentItem.uri);
        prepared = false;
        retryCount = 0;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Retries the track MAX_RETRIES times, then reports the error and moves on. */
    private void onTrackFailed() {
        AudioItem failed = currentItem;
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playItem(failed);
            return;
        }
        retryCount = 0;
        failuresInARow++;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing,
                failed.title != null && failed.title.length() > 0 ? failed.title : failed.uri));
        broadcast(intent);
        if (playlist != null && failuresInARow < playlist.size()
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        } else {
            failuresInARow = 0;
            stop();
        }
    }

    /** Keeps where the track was left, then lets the player go. */
    private void releasePlayer() {
        if (player == null) {
            return;
        }
        if (prepared && currentItem != null) {
            lastPositions.put(currentItem.uri, player.getCurrentPosition());
        }
        prepared = false;
        MediaPlayer old = player;
        player = null;
        old.release();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.audio_service_notification_text))
                .setOngoing(true)
                .build();
    }
}
