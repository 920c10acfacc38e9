/*
 * Shows one audio playlist with play, pause, previous and next buttons, a seek bar and shuffle and
 * repeat controls, and plays it through a bound AudioService while a bound AudioCacheService
 * tracks downloads. onCreate builds the playlist from resource arrays or asks the playlist manager
 * service to load or expand it, and the answers come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them. playerConnection reconciles the activity's playlist with
 * the one the service holds. Shuffle and repeat modes are kept in shared preferences, and ringtone
 * requests pass through write-settings and storage permission steps that share the pending fields.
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
 * Rows of the list report clicks and context menu requests back through the two PlaylistAdapter
 * listener interfaces, and the buttons report clicks through View.OnClickListener.
 */
public class Audio457378 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the shared preferences file that holds the repeat and shuffle modes, reached through
	 * getPrefs; the list scroll state goes to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.ObviLio.AudioActivity";
	private static final String LAYOUT_CLASS_TYPE = "material";

	/**
	 * Key given to every PlaylistBuilder here, both for the fixed resource playlist and the
	 * placeholder in expandPlaylist, so the playlists built for this screen carry the same key.
	 */
	private static final String PLAYLIST_ID = "Audio457378/playlist_3";
	/**
	 * File name passed to the playlist manager for load, save and expand requests, and to its
	 * loadIntent for download-and-play.
	 */
	private static final String PLAYLIST_FILE = "Audio457378_playlist.json";

	/**
	 * Cache data file of this screen, merged into the shared cache file and then removed when the
	 * cache service connects.
	 */
	private static final String MUSIC_CACHE_FILE = "Audio457378_cache.dat";

	/**
	 * Keys in the activity preferences written by saveListState; restoreListScroll reads back only
	 * the first visible row index.
	 */
	private static final String PREF_NAME_PLAYLIST_INDEX = "listIndex";
	private static final String PREF_NAME_CURRENT_TRACK = "currentTrack";
	private static final String PREF_NAME_PLAYER_STATE = "playerState";
	private static final String PREF_NAME_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_NAME_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Dialog ids for showDialog: the wait dialog starts the fetch in onPrepareDialog, and the info
	 * dialog shows what showTrackInfo gathered.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_DIALOG_WAIT = 3;

	private static boolean firstLaunch = true;

	/**
	 * Shared helper behind isParentReachable, held statically so every instance uses the same
	 * checker.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Set when playerConnection connects and cleared in onDestroy; stays null until the first bind
	 * completes, so handlers test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Set from the bindService result in onStart and again on connect; onStop unbinds
	 * cacheConnection only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheBinding;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The activity's copy of the playlist; on connect it may be replaced by the service's instance
	 * when both are the same playlist, after which both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Whether the track types make the playlist expandable; saved across recreation and used to
	 * decide reloads in onRestart and saves in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
	 * once both the service and the playlist are present, in onServiceConnected or
	 * refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player broadcasts are ignored unless the service is playing this activity's playlist, so
	 * playback started from another playlist does not drive these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean result = isPlayingCurrentPlaylist();
			if (!result) {
				return;
			}

			if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ObviLio.extra.STATE");
				intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing only shows the service's now-playing text and zeroes seek bar and
				// time; Playing refreshes all controls through updatePlayerControls, which also
				// starts the progress ticker.
				case Preparing:
				case Playing:
					// we are preparing or playing -- show pause button. 
					if (state == AudioService.PlaybackState.Preparing) {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
					}
					else {
						updatePlayerControls();
					}

					updatePlayPauseButtons(true);
					stopBlinking();
					if (state == AudioService.PlaybackState.Preparing) {
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

				case Paused:
					// we are paused -- show play button, and blink the current time. 
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				// Stopped resets seek and time and blanks the title, except when the title is null
				// or already the no-track placeholder, which is left as it is.
				case Stopped:
					// we are stopped -- show play button, hide blinker, and reset seek and time. 
					resetSeekAndTime();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText == null || statusText.equals(getString(com.ObviLio.R.string.no_track))) {
					}
					else {
						setTrackTitleText("");
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so each row's playing state follows
				// the service; recyclerView is expected to be set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
			else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar maximum, which
				// updatePlayerControls takes from the service's duration.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} 
			else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text falls back to the no-track placeholder; while stopped, any other text
				// is blanked instead, matching what the Stopped branch shows.
				String nowPlayingText = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.ObviLio.R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(com.ObviLio.R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			} 
			else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
			} 
			else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title only when the extra is present.
				String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop together with the other receivers, for the
	 * two actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Results of the playlist manager: a loaded or expanded playlist replaces the activity's one,
	 * a failed load falls back to an expand, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is true when the service has no playlist or holds the same playlist
				// as this screen; it can only be true with a bound service, so the later
				// audioService use is reached only with a non-null service.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				// Modes are read before playlist is replaced and copied onto the loaded one, so
				// the modes stored in the loaded file do not override the ones the user chose.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio457378_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// pickPlaylistAndReset first hands the new list to the service and fixes its
					// current index, then the adapter gets it, then savePlaylist writes it back
					// through the manager.
					pickPlaylistAndReset(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerControls();
					// A paused service on this playlist restarts the time blinker, since
					// updatePlayerControls stops blinking.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that fails, for example no saved file, is followed by a fresh expand from
				// the resource arrays.
				expandPlaylist();
			}
			else if ("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without savePlaylist because expandPlaylist already
				// asks the manager to save after expanding; the spinner is hidden even when no
				// playlist arrived.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio457378_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					pickPlaylistAndReset(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ObviLio.Audio457378.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect, stopping the refresh spinner.
				String statusString = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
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
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed: redraw the rows
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * On connect, the service's playlist and the activity's one are reconciled, controls are
	 * refreshed, and any pending autoplay is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands back the service through serviceRef.get(). Every later use checks
			// audioService for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// updatePlayerControls needs audioService set first, because it shows a no-track state
			// while the service is null.
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this screen's playlist, with retries reset and the
				// saved position not kept.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
				}
				else {
					// For the same playlist the service's instance is adopted, so its current
					// index and state are what the adapter shows; for a different playlist the
					// service keeps playing its own.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setKeepPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit autoplay track takes priority over autoPlayPending, which plays the
				// first track; both are cleared so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Track whose info is being fetched for the wait dialog; saved as GettingTrackInfo so a
	 * recreated activity can tell that a request was open.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch for track info; cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri of the last stream whose metadata fetch failed; hasNewHtml compares against it so the
	 * same stream is not fetched again until a fetch succeeds.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; OK and cancel clear it, and onCreate uses it to pass a
	 * zero age limit to loadPlaylist.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * -1 until onCreate fills it from AppInfo.getAccentColor; passed to AppInfo.getAppName when a
	 * share text falls back to the app name.
	 */
	int fallbackColor = -1;
	/**
	 * The info dialog's text fields and scroll offset, kept in instance state so the dialog
	 * reopens with the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Set in onCreate; receivers and handlers call getAdapter on it without a null check, so it
	 * must be set before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM; 
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Mirror of the title text; code compares it with the no-track string to decide whether the
	 * service's text may overwrite the title, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * A ringtone request waiting on a permission step, -1 meaning none; the type is 1, 2 or 3 and
	 * also serves as the permission request code, and each outcome resets both fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private Toast toast = null;

	/**
	 * Starting tints, replaced by applyThemeColors: trackColor tints active controls and text,
	 * accentColor the shuffle and repeat indicators when off.
	 */
	private int trackColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * bindingPending marks a bind already started so onStart does not bind twice; onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh action; the spinner helpers need
	 * it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Gate both the entries added to the row context menu and the matching cases in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blinker tick so the current time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * needRefresh keeps the refresh action in the menu; progressRunning records a spinner
	 * requested before the menu item existed, so onCreateOptionsMenu can start it later.
	 */
	private boolean needRefresh;
	private boolean progressRunning;

	/**
	 * Handler of the thread that creates the activity, used to run dialog work after the current
	 * callback returns.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * On connect, the shared cache file is made current, this screen's cache file is merged into
	 * it and deleted, then PlaylistCacheTask reconciles the list's cache entries, which needs
	 * audioCacheService set first.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(MUSIC_CACHE_FILE);
			trackInfoTask = new PlaylistCacheTask();
			trackInfoTask.activity = Audio457378.this;
			trackInfoTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick toggles the visibility of the current time; stopBlinking stops the ticks and
	 * leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Posted one second after a refresh and reposts itself only while the service is playing, so
	 * it ends on its own after a pause or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles the cache service's entries for every track in a background thread; onPostExecute
	 * redraws the rows when anything changed and the task was not cancelled, and onStop cancels
	 * it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio457378 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			return cacheQueuedTracks(activity);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean update = (Boolean) result;
			if (!isCancelled() && update) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Without a bound player only file checks run; with one, queued downloads are started and
		 * playing states are reset. The loop stops early once the task is cancelled.
		 */
		private boolean cacheQueuedTracks(Audio457378 activity) {
			Playlist playlist = activity.playlist;
			boolean update = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean requestCacheFiles = CacheSettings.isCacheEnabled();
				boolean requestQueuedFiles = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService == null) {
					int tracks = playlist.size();
					for (int i = 0; i < tracks && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem itemInfo = activity.audioCacheService.getCacheItem(fromUri);
								// A pinned entry stays pinned only if caching is on and its file
								// exists; otherwise it is unpinned. For example a pinned entry
								// with an empty file name ends unpinned and marks an update.
								if (itemInfo.pinned) {
									String fileName = itemInfo.fileName;
									boolean needFile = requestCacheFiles;
									if (needFile) {
										if (activity.audioCacheService == null || fileName == null || fileName.length() <= 0) {
											needFile = false;
										}
										else {
											String cacheFilePath = activity.audioCacheService.getFilePath(fileName);
											needFile = new File(cacheFilePath).exists();
										}
									}
									if (!needFile) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										update = true;
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
									String fileName = itemInfo.fileName;
									boolean needFile = requestCacheFiles;
									if (needFile) {
										if (activity.audioCacheService == null || fileName == null || fileName.length() <= 0) {
											needFile = false;
										}
										else {
											String cacheFilePath = activity.audioCacheService.getFilePath(fileName);
											needFile = new File(cacheFilePath).exists();
										}
									}
									if (needFile) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
							}
						}
					}
				}
				else {
					// When the service plays another playlist, the current item is the empty item,
					// so no track here counts as the one playing.
					boolean currentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int tracks = playlist.size();
					for (int i = 0; i < tracks && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean sameFileItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem itemInfo = activity.audioCacheService.getCacheItem(fromUri);
								if (itemInfo.pinned) {
									String fileName = itemInfo.fileName;
									boolean needFile = requestCacheFiles;
									if (needFile) {
										if (activity.audioCacheService == null || fileName == null || fileName.length() <= 0) {
											needFile = false;
										}
										else {
											String cacheFilePath = activity.audioCacheService.getFilePath(fileName);
											needFile = new File(cacheFilePath).exists();
										}
									}
									if (!needFile) {
										update = true;
										activity.audioCacheService.setItemFlag(fromUri, false);
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
									String fileName = itemInfo.fileName;
									boolean needFile = requestCacheFiles;
									if (needFile) {
										if (activity.audioCacheService == null || fileName == null || fileName.length() <= 0) {
											needFile = false;
										}
										else {
											String cacheFilePath = activity.audioCacheService.getFilePath(fileName);
											needFile = new File(cacheFilePath).exists();
										}
									}
									if (needFile) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
								// state comes from the entry read before the updates above, so an
								// entry just reset to NONE is still tested by its earlier state.
								CacheItem.CacheState state = itemInfo.state;
								// Queued entries start downloading only when queued downloads are
								// enabled and the item is downloadable and not a live stream.
								if (requestQueuedFiles && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else {
									// A row still marked playing or streaming that is not the
									// service's current track is set to STOPPED, so at most the
									// current track shows as active.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!currentPlaylist || !sameFileItem) {
											activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
											update = true;
										}
									}
								}
							}
							// The service's current track takes its state from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and it is
							// left untouched otherwise.
							if (currentPlaylist && sameFileItem) {
								CacheItem.CacheState state = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.audioCacheService.setItemStatus(fromUri, state);
								update = true;
							}
						}
					}				
				}
			}
			return update;
		}
	}

	/**
	 * Cache reconciliation task started by cacheConnection and cancelled in onStop.
	 */
	private PlaylistCacheTask trackInfoTask;

	/**
	 * A color of -1 means take the text color of the toolbar theme; if that theme attribute is
	 * missing, trackColor keeps its previous value. accentColor is the theme's secondary color
	 * derived from trackColor, and both are then applied to the controls.
	 */
	private void applyThemeColors(int playlistColor) {

		if (playlistColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, com.ObviLio.R.attr.toolbar_theme);
			if (themeResId != 0) {
				playlistColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				trackColor = playlistColor;
			}
		}
		else {
			trackColor = playlistColor;
		}
		accentColor = trackColor;
		int themeResId = ThemeUtils.resolveResourceId(this, com.ObviLio.R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), trackColor);
		}

		ImageView startButton = (ImageView) findViewById(com.ObviLio.R.id.play);
		if (startButton != null) {
			startButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView stopButton = (ImageView) findViewById(com.ObviLio.R.id.pause);
		if (stopButton != null) {
			stopButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTitleView = (TextView) findViewById(com.ObviLio.R.id.track_title);
		if (currentTitleView != null) {
			currentTitleView.setTextColor(trackColor);
		}
		TextView timeView = (TextView) findViewById(com.ObviLio.R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(trackColor);
		}
		ImageView prevButton = (ImageView) findViewById(com.ObviLio.R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(com.ObviLio.R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(com.ObviLio.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(com.ObviLio.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(com.ObviLio.R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(trackColor);
		}
	}

	/**
	 * The text setters look their view up again when the field is null, because onStop clears some
	 * view references.
	 */
	private void setCurrentTimeText(String timeText) {
		// just in case, look again up if we lost references to our UI 
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.ObviLio.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		// just in case, look again up if we lost references to our UI 
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.ObviLio.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitleText(String titleText) {
		// statusText is updated even when no view is found, so later placeholder checks and saved
		// state follow the intended text.
		statusText = titleText;
		// just in case, look again up if we lost references to our UI 
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.ObviLio.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Blinking stops only when the time view exists, and the view is left visible so it is not
	 * stuck hidden after a blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetSeekAndTime() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.ObviLio.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is true and the service holds this screen's
		// playlist; for example, playback of another playlist leaves the play button visible here.
		boolean playerVisible = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.ObviLio.R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playerVisible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.ObviLio.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playerVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks in order external storage, a playlist, a valid index, a non-live track, and telephony
	 * for the ringtone type; each failure shows a toast, and success hands the item, its folder
	 * and the type to SetRingtoneService. ringtoneType must be a RingtoneManager type, since the
	 * label lookup throws otherwise.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String errorMessage = getString(com.ObviLio.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.ObviLio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, com.ObviLio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, com.ObviLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String errorMessage = getString(com.ObviLio.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The current index is set on the playlist before the service gets it, so the play intent and
	 * the service agree on the track; without an adapter item or a service only the index changes.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setKeepPosition(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);
			// The title view is looked up again on the next update.
			trackTitleView = null;
			// With no binding the play intent also serves to bind, and controls refresh when the
			// connection arrives.
			if (!serviceBound) {
				bindingPending = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Before Android 6.0 there is no runtime gate on system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing manager also
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the request code used by requestWriteSettingsAccess; if access was granted the
			// pending request goes on to the storage permission step, otherwise it is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the request pending, then asks the user; yes opens the system write-settings page for
	 * this package with result code 50, no or cancel clears the request.
	 */
	private void requestWriteSettingsAccess(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = itemIndex;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int aWhich) {
				switch (aWhich) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package name in this uri must match the application id for the settings
					// page to open on this app.
					intent.setData(Uri.parse("package:com.ObviLio"));
					startActivityForResult(intent, 50);
					break;

				default: // case Dialog.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface aDialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(com.ObviLio.R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE,
	 *	TYPE_NOTIFICATION, or TYPE_ALARM
	 * @return label for ringtone type
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		int labelResId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = com.ObviLio.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = com.ObviLio.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = com.ObviLio.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResId);
	}

	/**
	 * Sets the audio of the given playlist item as a ringtone, notification,
	 * or alarm sound, asking for the storage permission first if needed.
	 * <p/>
	 * @param ringtoneType request code: 1 for ringtone, 2 for notification
	 * sound, 3 for alarm sound.
	 * <p/>
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						switch (aWhich) {
							case Dialog.BUTTON_POSITIVE:
								// pendingRingtoneType is the request code here, so the permission
								// result maps back to the chosen type.
								ActivityCompat.requestPermissions(Audio457378.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;

							default: // case Dialog.BUTTON_NEGATIVE: 
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(com.ObviLio.R.string.file_save_permission_request), positiveListener, cancelListener);

			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// Maps the request code to the RingtoneManager type; other codes do nothing.
			switch (ringtoneType) {
				case 1:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, positiveListener)
				.setNegativeButton(android.R.string.no, positiveListener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = dialogBuilder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case com.ObviLio.R.id.play:
				if (audioService != null) {
					// Play hands the activity's playlist to the service first and starts at the
					// playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case com.ObviLio.R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case com.ObviLio.R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case com.ObviLio.R.id.prev:
				// Previous and next go to the service only when it plays this playlist; otherwise
				// they just move the local selection and redraw, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.ObviLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case com.ObviLio.R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.ObviLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case com.ObviLio.R.id.indicator_shuffle:
				// Shuffle toggles between the two modes, each with its own toast.
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ObviLio.R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ObviLio.R.string.audio_shuffle_is_off));
				}
				break;

			case com.ObviLio.R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				switch (currentRepeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ObviLio.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ObviLio.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ObviLio.R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Compares playlist identity only, so it is also true while the service is paused or stopped
	 * on this playlist; false when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				result = playlist.isSamePlaylist(servicePlaylist);
			}
		}
		return result;
	}

	/**
	 * The seek bar is looked up again on each call and nothing happens without it. Without a
	 * service on this playlist the controls are reset to a no-track state; otherwise the maximum,
	 * title, position and total time come from the service and the progress ticker starts while
	 * playing.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(com.ObviLio.R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(com.ObviLio.R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// The service's text replaces the title only when the view is unknown, nothing is
			// shown, or the placeholder is shown, so an error message already displayed stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(com.ObviLio.R.string.no_track))) {
				setTrackTitleText(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			// A duration of -1 shows 0:00 as the total time.
			duration = audioService.getDuration();
			String dString = "0:00";
			if (duration != -1) {
				dString = TimeFormatter.format(duration);
			}
			setTotalTimeText(dString);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// The listener is installed on each call to the seek bar just looked up.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Only positions chosen by the user are forwarded to the service.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Controls are inflated before the buttons are looked up and the recycler view is set
		// before any playlist is shown.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.ObviLio.R.string.Audio457378_activity_title);

		ViewStub stub = (ViewStub) findViewById(com.ObviLio.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.ObviLio.R.layout.music_controls);
			// With NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.ObviLio.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.ObviLio.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.ObviLio.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.ObviLio.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(com.ObviLio.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(com.ObviLio.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.ObviLio.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			fallbackColor = AppInfo.getAccentColor(this);
		}

		boolean haveSavedDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				haveSavedDialog = true;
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

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay track is read on every creation, including recreation.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is not loading or expanding, an expandable playlist is loaded. If the
		// load fails, the manager reports PLAYLIST_NOT_LOADED, which triggers an expand. A fixed
		// playlist is instead built directly from the resource arrays.
		boolean havePlaylistFile = Audio457378_PlaylistManager.isLoadingOrExpanding(this);
		if (!havePlaylistFile) {
			playlistExpandable = Playlist.isExpandable(this, com.ObviLio.R.array.Audio457378_track_types,
					com.ObviLio.R.array.Audio457378_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms; with the info dialog open or
				// pending, 0 is passed instead.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || haveSavedDialog) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// A fixed playlist is built directly from the four resource arrays, keyed by
				// PLAYLIST_ID and carrying the saved shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_ID;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						com.ObviLio.R.array.Audio457378_track_files,
						com.ObviLio.R.array.Audio457378_track_titles,
						com.ObviLio.R.array.Audio457378_track_descriptions,
						com.ObviLio.R.array.Audio457378_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, only a fresh start recomputes expandability; a recreated
			// activity keeps the saved flag, and a running expand shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.ObviLio.R.array.Audio457378_track_types,
						com.ObviLio.R.array.Audio457378_track_files);
				needRefresh = playlistExpandable;
			}
			boolean expanding = Audio457378_PlaylistManager.isExpanding(this);
			if (expanding) {
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(com.ObviLio.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(com.ObviLio.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int aWhich) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface aDialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case TRACK_INFO_DIALOG_WAIT:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.ObviLio.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface aDialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_DIALOG_WAIT);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu and shows or removes the share and refresh actions.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is kept only when showShareAction is set, and refresh only when
		// needRefresh is set; a spinner requested before this point starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.ObviLio.R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(com.ObviLio.R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(com.ObviLio.R.drawable.ic_share_black_24dp);
				}
			}			
		}
		else {
			menu.removeItem(com.ObviLio.R.id.share);			
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(com.ObviLio.R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.ObviLio.R.id.refresh);			
		}
		// Passes the inflater and menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the content ad once the delayed ad load is triggered.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(com.ObviLio.R.id.contentAdLayout));
	}

	/**
	 * Fills the track info dialog, or starts fetching the track info
	 * while the wait dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		// For the info dialog each optional field shows its heading, divider and text only when
		// non-empty; for the wait dialog the fetch of the pending track starts here.
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
			case TRACK_INFO_DIALOG_ID:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(com.ObviLio.R.id.title_text);
					if (titleView != null) {
						// An empty or missing title falls back to the no-title string.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(com.ObviLio.R.string.track_has_no_title);
						titleView.setText(text);
					}

					View headingView, lineView;
					headingView = trackInfoView.findViewById(com.ObviLio.R.id.artist_heading);
					lineView = trackInfoView.findViewById(com.ObviLio.R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(com.ObviLio.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(com.ObviLio.R.id.album_heading);
					lineView = trackInfoView.findViewById(com.ObviLio.R.id.album_line);

					TextView albumView = (TextView) trackInfoView.findViewById(com.ObviLio.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(com.ObviLio.R.id.year_heading);
					lineView = trackInfoView.findViewById(com.ObviLio.R.id.year_line);

					TextView yearView = (TextView) trackInfoView.findViewById(com.ObviLio.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(com.ObviLio.R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(com.ObviLio.R.id.shoutcast_line);

					TextView shoutcastView = (TextView) trackInfoView.findViewById(com.ObviLio.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(com.ObviLio.R.id.description_heading);
					lineView = trackInfoView.findViewById(com.ObviLio.R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(com.ObviLio.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ObviLio.R.id.scrollview);
							if (scrollView != null) {
								// The scroll offset is restored after layout, since scrolling
								// before the text is measured would have no room to move.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										int scrollY = trackInfoScrollY;
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case TRACK_INFO_DIALOG_WAIT:
			{
				if (pendingTrackItem != null) {
					final AudioItem trackItem = pendingTrackItem;
					// A live stream is fetched only if its uri differs from the last failure;
					// otherwise the info shows at once with empty metadata.
					if (trackItem.type.isLiveStream()) {
						String url = trackItem.uri;
						if (hasNewHtml(url)) {
							pendingTrackItem = trackItem;
							MetadataFetchTask.AudioTaskCallback listener = new MetadataFetchTask.AudioTaskCallback() {

								@Override
								public void onError(String errorMessage, int code) {
									// The failing uri is recorded so a repeat request for it skips
									// the network fetch.
									removeDialog(TRACK_INFO_DIALOG_WAIT);
									metadataTask = null;
									lastBadHtml = trackItem.uri;
								}

								@Override
								public void onMetadata(StreamMetadata metadata) {
									showTrackInfo(trackItem, metadata);
									metadataTask = null;
									pendingTrackItem = null;
									lastBadHtml = null;
								}
							};
							metadataTask = new MetadataFetchTask(listener);
							String[] params = new String[] { url };
							metadataTask.execute(params);
						}
						else {
							showTrackInfo(trackItem, StreamMetadata.empty());
						}
					}
					else {
						pendingTrackItem = trackItem;
						TrackInfoCallback listener = new Audio457378TrackInfoLoadedCallback(this, trackItem);
						// An asset is read through a file descriptor from the app's assets,
						// prefixed with the playlist folder; for example folder music and uri
						// a.mp3 open music/a.mp3. Other tracks are fetched as a page.
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try {
								String uriString = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									uriString = folder + "/" + uriString;
								}
								AssetFileDescriptor afd = getAssets().openFd(uriString);
								assetTask.execute(afd);
							}
							catch (IOException ioe) {
								// When the asset cannot be opened, the info is shown with empty
								// metadata on a later main-thread turn.
								ioe.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											showTrackInfo(trackItem, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else {
							HtmlFetchTask pageTask = new HtmlFetchTask(listener);
							metadataTask = pageTask;
							String[] params = new String[] { trackItem.uri };
							metadataTask.execute(params);
						}
					}
				}
				else {
					// With no track requested, for example after a restore, the wait dialog is
					// closed as soon as preparation finishes, with a toast.
					if (mainHandler != null) {
						mainHandler.post(new Audio457378TrackInfoErrorRunnable(this));
					}
				}
			}
		}
	}

	/**
	 * Cancels a running track info task before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its callback does not touch a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when a menu item is selected.
	 * <p/>
	 * Returns true when the item was handled here, otherwise
	 * the result of super.onOptionsItemSelected(item).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle menu cases leave handled false, so the base class also receives them; the other
		// cases set handled themselves.
		boolean handled = false;

		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId()) {
		case com.ObviLio.R.id.refresh:
			{
				// Refresh stores the list position before re-expanding the playlist.
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

		case com.ObviLio.R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;

		case com.ObviLio.R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;

		case com.ObviLio.R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case com.ObviLio.R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case com.ObviLio.R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case com.ObviLio.R.id.goto_current_track:
			{
				Toast.makeText(this, com.ObviLio.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

		case com.ObviLio.R.id.share:
			{
				// Share prefers the service's now-playing text plus a shareable uri, then the
				// playlist's current item, then a listening-to line with the app name.
				String trackDescription = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(com.ObviLio.R.string.no_track))) {
						// For example now-playing text X with a shareable uri gives the
						// listening-to text for X followed by a space and the uri.
						trackDescription = getString(com.ObviLio.R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				}
				else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							trackDescription = buildTrackDescription(currentItem);
						}
					}
				}
				if (trackDescription.length() == 0) {
					String appName = AppInfo.getAppName(this, fallbackColor);
					trackDescription = getString(com.ObviLio.R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				handled = true;
			}
			break;

		case com.ObviLio.R.id.stop:
			{
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked entries in the submenus follow the current shuffle and repeat modes each
		// time the menu opens.
		MenuItem shuffleItem = menu.findItem(com.ObviLio.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? com.ObviLio.R.id.shuffle_mode_off : com.ObviLio.R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.ObviLio.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = com.ObviLio.R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = com.ObviLio.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = com.ObviLio.R.id.repeat_mode_all;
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action and the item id is the row index, as set by
		// onCreateRowContextMenu; item id -1 goes to the base class.
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}

		int itemIndex = item.getItemId();
		switch (item.getGroupId()) {
		case 1:		/* set as ringtone */
			if (ringtoneEnabled) {
				// Write-settings access is checked before the storage permission for the three
				// sound types.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemIndex);
				}
				else {					
					requestWriteSettingsAccess(1, itemIndex);
				}
			}
			break;

		case 2:		/* set as notification sound */
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemIndex);
				}
				else {					
					requestWriteSettingsAccess(2, itemIndex);
				}
			}
			break;

		case 3:		/* set as alarm sound */
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemIndex);
				}
				else {					
					requestWriteSettingsAccess(3, itemIndex);
				}
			}
			break;

		case 4:		/* share */
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						String trackDescription = buildTrackDescription(audioItem);
						if (trackDescription.length() == 0) {
							String appName = AppInfo.getAppName(this, fallbackColor);
							trackDescription = getString(com.ObviLio.R.string.listening_to, appName);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					}
					else {
						Toast.makeText(this, com.ObviLio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, com.ObviLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Stores the track and shows the wait dialog, whose preparation starts the fetch.
		case 6:		/* get track info */
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(TRACK_INFO_DIALOG_WAIT);
				}
			}
			break;
		}

		case 11: /* download and play */
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					// Builds a play intent for the track with playlist id, manager prefix and
					// title, plus a PendingIntent that reloads the saved playlist file, and wraps
					// it in a PendingIntent the cache service fires after download.
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code so the two do not replace
						// each other.
						int requestCode = RequestCodes.next();
						Playlist pList = playlist;
						String mediaTitle = audioItem.title;
						Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
						if (pList != null) {
							playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", pList.id);
						}
						playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio457378_PlaylistManager.keyPrefix());
						if (mediaTitle != null && !mediaTitle.isEmpty()) {
							playIntent.putExtra("com.ObviLio.extra.TITLE", mediaTitle);
						}
						Intent loadIntent = Audio457378_PlaylistManager.loadIntent(
							this, PLAYLIST_FILE);
						int loadCode = RequestCodes.next();
						PendingIntent pendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
						playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pi);
							}
							else {
								Intent cacheIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", pi);
								startService(cacheIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, com.ObviLio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		}

		case 12: /* download */
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Without a bound cache service the download is started by intent, with
					// autoplay off.
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
					else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;
		}

		case 13: /* cancel download */
		{
			// Cancelling needs a bound cache service; otherwise nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}

		// Codes 14 and 15 both play the row.
		case 14: // fall through
		case 15: /* play */
			playTrackAt(itemIndex);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16: /* pause */
			// Pause and stop act only when the row is the service's current track in this
			// playlist.
			if (audioService != null && playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isPlaying = playlist.isSamePlaylist(audioPlaylist);
				boolean isCurrent = isPlaying && playlist.isCurrentIndex(itemIndex);
				if (isPlaying && isCurrent) {
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case 17: /* stop */
			if (audioService != null && playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isPlaying = playlist.isSamePlaylist(audioPlaylist);
				boolean isCurrent = isPlaying && playlist.isCurrentIndex(itemIndex);
				if (isPlaying && isCurrent) {
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		case 18: /* reset playback position */
			// For the playing track the service seeks to 0 and the stored progress is zeroed; for
			// other tracks only the stored progress is zeroed, which needs a bound cache service.
			if (audioService != null && playlist != null) {
				boolean itemShouldBeUpdated = false;
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isPlaying = playlist.isSamePlaylist(audioPlaylist);
				boolean isCurrent = isPlaying && playlist.isCurrentIndex(itemIndex);
				if (isPlaying && isCurrent) {
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
					}
					itemShouldBeUpdated = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
						itemShouldBeUpdated = true;
					}
				}
				if (itemShouldBeUpdated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: /* delete cached audio */
			if (playlist != null ) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// Without a bound cache service the deletion is sent as a DELETE intent.
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent clearIntent = new Intent("com.ObviLio.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
						clearIntent.putExtra("com.ObviLio.extra.FROM_URI", audioItem.uri);
						startService(clearIntent);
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
	 * Saves the list position when the activity goes into the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored each time the screen leaves the foreground.
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the preferences,
	 * committed synchronously, then toasts when a message is given; menu selections pass null and
	 * show no toast.
	 */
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
				editor.putString(PREF_NAME_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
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
	 * Choosing shuffle reshuffles the local playlist each time; the service's playlist gets the
	 * mode and is reshuffled only when its order differs from the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (!(playlist != null ? servicePlaylist.hasSameOrder(playlist) : false)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_NAME_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps the current icon tinted with trackColor; other modes restore the shuffle
	 * icon in accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(com.ObviLio.R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(com.ObviLio.R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(com.ObviLio.R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Off shows the repeat icon in accentColor, one track the repeat-one icon in trackColor, all
	 * tracks the repeat icon in trackColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(com.ObviLio.R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(com.ObviLio.R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(com.ObviLio.R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(com.ObviLio.R.drawable.ic_repeat_black_24dp));
				int colorPrimary = ThemeUtils.resolveColor(this, com.ObviLio.R.attr.colorPrimary);
				view.setColorFilter(colorPrimary);
				view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(com.ObviLio.R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The stored preference wins; since readSavedRepeatMode defaults to OFF whenever preferences
	 * exist, the playlist and service fallbacks apply only when no preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws if the stored string names no RepeatMode constant.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString(PREF_NAME_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	/**
	 * valueOf throws if the stored string names no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString(PREF_NAME_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return shuffleMode;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_NAME_PLAYLIST_INDEX, position);
					if (playlist != null) {
						editor.putString(PREF_NAME_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_NAME_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_NAME_PLAYLIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Without the menu item yet, progressRunning stays true so onCreateOptionsMenu starts the
	 * spinner later; with the item it becomes false.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressRunning = refreshMenuItem == null;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * The first call creates the adapter and later calls swap its playlist; the scroll position is
	 * restored, then a pending autoplay is started if the service is bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					com.ObviLio.R.layout.audio_list_row_audio457378));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The && binds tighter than ||, so this plays when the service is stopped, or
				// paused on another playlist; paused on this playlist keeps the paused track. The
				// autoplay track is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the track
	 * that the service is currently on selected.
	 */
	private void pickPlaylistAndReset(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// When the service's playlist does not match, the new list is adopted only if it
				// has the same identity (isSamePlaylist). Otherwise the method returns before
				// setPlaylist, and the service keeps the playlist it holds.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while its item still matches the current item;
					// otherwise the current item is located in the new list, by item first and
					// then by uri. For example, if index 3 now holds another track and indexOf
					// finds none, indexOfUri is tried.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * A placeholder playlist with this screen's key and modes is registered with the manager
	 * before the EXPAND request, which carries the resource array ids and asks for a save
	 * afterwards; the manager answers with EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ObviLio.Audio457378.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio457378_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio457378_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", com.ObviLio.R.array.Audio457378_track_files);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", com.ObviLio.R.array.Audio457378_track_titles);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ObviLio.R.array.Audio457378_track_descriptions);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ObviLio.R.array.Audio457378_track_types);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ObviLio.Audio457378.PlaylistManager.action.LOAD",
				null, this, Audio457378_PlaylistManager.class);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ObviLio.Audio457378.PlaylistManager.action.SAVE",
				null, this, Audio457378_PlaylistManager.class);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager writes the object registered here, so it is set before the SAVE request.
		Audio457378_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Re-expands or reloads an expandable playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, an EXPANDED status re-expands and a SAVED one reloads with a
		// one-day age limit; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio457378_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long oneDayMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(oneDayMillis);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog and playlist state.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		// Keys match the ones read in onCreate; the scroll offset is read from the live dialog
		// only while it is showing.
		if (pendingTrackItem != null) {
			instanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		instanceState.putString("LastBad7Html", lastBadHtml);
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.ObviLio.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);
		instanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		instanceState.putBoolean("NeedRefreshAction", needRefresh);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The bind intent carries the START action and player type 0; the binding stays pending
		// until playerConnection connects.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent bindIntent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service; the connection sets its current file and starts the
		// playlist cache task
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once, guarded by its field, which onStop clears
		// after unregistering.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ObviLio.Audio457378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ObviLio.Audio457378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Controls show the current service state, or the no-track state until the bind completes.
		updatePlayerControls();
	}

	/**
	 * Saves the playlist if needed, unbinds from the audio service
	 * and unregisters the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is written out before the screen goes away, unless the manager is
		// saving or expanding.
		if (playlistExpandable && !Audio457378_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache task is cancelled before the cache service is unbound.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// receivers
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

		// View references are cleared so the setters look them up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.ObviLio.R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(com.ObviLio.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(defaultColor);
	}

	@Override
	public final void onPlaylistItemClick(int itemIndex) {
		// Negative indexes from the adapter are ignored.
		if (itemIndex < 0) return;
		playTrackAt(itemIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, final int itemIndex) {
		// An invalid index adds no entries; otherwise entries are added per action code, each with
		// the row index as item id.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			final AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				String trackInfoLabel = getString(com.ObviLio.R.string.audio_context_menu_track_info);
				// The group id is the action code that onContextItemSelected switches on. The item
				// id is the row index. The ringtone entry appears only on devices with telephony;
				// pause and stop only on the row that is playing, the download entries only on a
				// downloadable track.
				menu.add(6, itemIndex, 0, trackInfoLabel);
			}
			else {
				menu.setHeaderTitle(com.ObviLio.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				String ringtoneLabel = getString(com.ObviLio.R.string.audio_context_menu_ringtone);
				menu.add(1, itemIndex, 0, ringtoneLabel);
			}
			if (notificationEnabled) {
				String notificationLabel = getString(com.ObviLio.R.string.audio_context_menu_notification_sound);
				menu.add(2, itemIndex, 0, notificationLabel);
			}
			if (alarmEnabled) {
				String alarmLabel = getString(com.ObviLio.R.string.audio_context_menu_alarm_sound);
				menu.add(3, itemIndex, 0, alarmLabel);
			}
			if (shareEnabled) {
				String shareLabel = getString(com.ObviLio.R.string.audio_context_menu_share);
				menu.add(4, itemIndex, 0, shareLabel);
			}
			menu.add(15, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_play);
			if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex)) {
				menu.add(16, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_pause);
				menu.add(17, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_stop);
			}
			menu.add(18, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_reset);
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_download_and_play);
				menu.add(12, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_download);
				menu.add(13, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_cancel_download);
				menu.add(19, itemIndex, 0, com.ObviLio.R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.ObviLio.R.string.Audio457378_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.canNavigateUp(this, LAYOUT_CLASS_TYPE);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.ObviLio.R.array.activity_000_classes);
	}

	/**
	 * Called when a track info task is done, to fill in the fields
	 * shown by the track info dialog and show it.
	 *
	 * @param trackItem track item to display track info for
	 * @param metadata stream metadata, or empty metadata if not online or available
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
		// Task state is cleared at once, while dialog work is posted to the main handler so it
		// runs after the current callback returns.
		metadataTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_INFO_DIALOG_WAIT);

					String description;
					// Only metadata other than the shared empty instance fills the stream fields;
					// for example a feed title F gives the track title, two line breaks, then F.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// use the title from the live feed, if present
						String feedTitle = metadata.getStreamTitle();
						trackInfoTitle = feedTitle.length() > 0 ? trackItem.title + newLine + newLine + feedTitle : trackItem.title;
						// The status line, listener counts, peak, maximum and bitrate go into the
						// shoutcast field, while the item's own description goes into the
						// description field.
						description = getString(metadata.status != 0 ? com.ObviLio.R.string.metadata_status_online :
								com.ObviLio.R.string.metadata_status_offline);
						description += newLine +
								getString(com.ObviLio.R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(com.ObviLio.R.string.metadata_peak_listeners, metadata.peakListeners) +
								newLine + getString(com.ObviLio.R.string.metadata_max_listeners, metadata.maxListeners) +
								newLine + getString(com.ObviLio.R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = trackItem.title;
						description = "";
					}
					trackInfoShoutcast = description;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Returns <code>true</code> if the given url is not null and differs
	 * from the last one that could not be fetched.
	 */
	private boolean hasNewHtml(String htmlString) {
		// For example with lastBadHtml set to u1, u1 gives false, u2 gives true, and null gives
		// false.
		return htmlString != null && htmlString.equals(lastBadHtml) == false;
	}

	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds a description of the given track,
	 * to be used for sharing.
	 * <p/>
	 * Returns the "listening to" text for the track.
	 */
	private String buildTrackDescription(AudioItem item) {
		// Title with any of album, artist and year, in that order, joined by commas in
		// parentheses; for example title T, album A and year Y give T (A, Y). A shareable uri is
		// appended after a space, and with no title the uri alone is used.
		String trackDescription = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					trackDescription = trackTitle + " (";
					if (haveAlbum) {
						trackDescription += trackAlbum;
						if (haveArtist) {
							trackDescription += ", " + trackArtist;
						}
						if (haveYear) {
							trackDescription += ", " + trackYear;
						}
					}
					else {
						if (haveArtist) {
							trackDescription += trackArtist;
							if (haveYear) {
								trackDescription += ", " + trackYear;
							}
						}
						else {
							if (haveYear) {
								trackDescription += trackYear;
							}
						}
					}
					trackDescription += ")";
				}
				else {
					trackDescription = trackTitle;
				}
				if (item.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		// A non-empty description goes through the "listening to" format string; an empty one
		// is returned as it is.
		String listeningToSuffix = trackDescription.length() > 0 ? getString(com.ObviLio.R.string.listening_to, trackDescription) : "";
		return listeningToSuffix;
	}

}
