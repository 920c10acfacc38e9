/*
 * Runs a screen that lists one playlist of audio tracks above a bar of player controls, and drives
 * playback through a bound audio service. On start it binds both the audio service and a cache
 * service, and it registers local broadcast receivers. The receivers feed state, position, title
 * and error updates into the controls, and cache-status changes into the list rows. The playlist
 * either comes straight from resource arrays or is loaded or expanded by a separate
 * playlist-manager service, which reports back by broadcast. Row context menus, the options menu
 * and the control buttons all translate into intents sent to those services. Per-activity state,
 * such as modes, list position and track-info dialog contents, is kept in shared preferences and
 * in the saved instance state.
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

/**
 * Serves as the click listener for every control button, and as both the item-click and the
 * context-menu listener of the playlist adapter. refreshPlaylistAdapter passes this same object in
 * all three roles.
 */
public class Audio459083 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean flag = true;
	/**
	 * A static helper shared by every instance; isParentReachable asks it whether up-navigation is
	 * possible.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	
	/**
	 * Set only when the toolbar swatch reports a real colour, meaning anything other than -1. It
	 * is then used as the background of the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists. Several checks
	 * compare it with the no_track string to decide whether the title may be overwritten, and it
	 * is saved in and restored from the instance state.
	 */
	private String statusText;
	/**
	 * Taken from the binder when the connection completes and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every use first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set from the return value of bindService and again when the connection arrives. onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on every cache-service connection, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is saved as a parcelable, so a recreated
	 * activity counts as showing track info, and GETTING_TRACK_INFO_DIALOG reads it when
	 * preparing.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch currently running for the track-info dialog. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Saved and restored under the key LastBad7Html. isNewTitle compares a track uri against it,
	 * and a live stream whose uri matches it skips the metadata fetch.
	 */
	volatile String lastBadHtml;
	
	private boolean playlistExpandable;
	/**
	 * When true, a bound service or a refreshed adapter starts track 0. Each consumer clears it,
	 * so it fires at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for refresh progress that arrived before the refresh menu item existed.
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private AudioCacheApi cacheApi;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means the accent colour has not been resolved yet.
	 */
	int accentColor = -1;
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColors before any control is tinted. It is used for the play, pause,
	 * previous and next buttons, the times, the title and active mode indicators.
	 */
	private int primaryColor = -536870913;
	/**
	 * Starts equal to primaryColor in applyToolbarColors and is then derived from the toolbar
	 * theme. Inactive shuffle and repeat indicators use it.
	 */
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called, so onStart does not bind a second time before the
	 * connection arrives. onStop unbinds if either flag is set.
	 */
	private boolean bindRequested = false;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, where -1 means none. The
	 * service connection or the adapter refresh consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * The first two keys live in the named file returned by getPrefs. They are stored as enum
	 * names and read back with valueOf, so renaming an enum constant breaks saved values.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys live in the activity's own getPreferences file and are written by
	 * saveListPosition.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Context-menu group ids. onCreateRowContextMenu uses these and the raw ids 11 to 19, and
	 * onContextItemSelected dispatches on them.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder and its held service is read. The result is
			// still checked for null in the steps below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			// Runs first, so the seek bar, times and title show whatever the service is already
			// doing before any playlist is handed over.
			updateControls();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					// If the audio service is paused, blink the progress text
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// Reconciles playlists. An empty service takes ours. If the service holds the same
			// playlist, we adopt the service's instance so index and state match the live
			// playback, and the adapter is pointed at it. A different playlist in the service is
			// left untouched.
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
				} else {
					if (currentPlaylist.isSamePlaylist(playlist)) {
						currentPlaylist = playlist;
						audioService.retryCount = 0;
						audioService.setKeepPosition(false);
						
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist);
						}
					}
				}
				
				// A track requested by the launching intent wins over autoPlayPending. Both flags
				// are cleared, so neither can replay on the next reconnect.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio459083_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio459083.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};
	
	// Toggles the visibility of the current time text while playback is paused
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkState starts false, so the first tick hides the time and flips the flag,
				// the second shows it again, and so on. hideStatusText stops the blinker and
				// forces the time visible.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a service there is nothing to show, and returning here ends the rescheduling
			// chain.
			if (audioService == null) {
				return;
			}
			
			if (seekBar != null) {
				int seekms = audioService.getCurrentPosition();
				// A position of -1 means the service has none, and the time then reads 0:00.
				if (seekms != -1) {
					seekBar.setProgress(seekms);
					setCurrentTimeText(TimeFormatter.format(seekms));
				} else {
					seekBar.setProgress(seekms);
					setCurrentTimeText("0:00");
				}
				
				// Reposts itself every 1000 ms only while playing. Pausing or stopping ends the
				// chain until updateControls posts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459083_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * The class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Registered in onStart for the audio service's state, position, now-playing, track and error
	 * actions, and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only care about state change broadcasts from the audio service
			// that correspond to this Activity.
			if (isPlayingThisPlaylist()) {
				
				if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action)) {
					// The extra must hold an exact PlaybackState name, because valueOf throws for
					// any other string, including null.
					String jsonState = intent.getStringExtra("com.ObviLio.extra.STATE");
					intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(jsonState)) {
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideStatusText();
						// The title is cleared on stop unless it already shows the no-track text,
						// so that placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// The pause button appears as soon as preparation starts, before any audio is
					// heard, and the title switches to the service's now-playing text.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideStatusText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// updateControls refreshes the duration and position and restarts the
					// one-second progress updater.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						hideStatusText();
						break;
					// The blinker started here runs until a later Stopped, Preparing or Playing
					// broadcast calls hideStatusText.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
					}
					
					// Every state change redraws all rows, so the row for the current track can
					// reflect the new state.
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				} else if ("com.ObviLio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position arrives in milliseconds and drives both the bar and the
						// formatted time.
						int seekms = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekms);
						setCurrentTimeText(TimeFormatter.format(seekms));
					}
				} else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// This local variable shadows the field of the same name. That is why the
					// field is reached through Audio459083.this below.
					String statusText = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else {
						// While stopped, the title is cleared unless no track is shown
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (Audio459083.this.statusText != null && !Audio459083.this.statusText.equals(getString(R.string.no_track))) {
									statusText = "";
								}
							}
						}
					}
					setTrackTitle(statusText);
				} else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ObviLio.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the track title. A missing message leaves
					// the title as it was.
					String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE action.
	 */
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
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ObviLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ObviLio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expand, and ERROR ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced. It is true only when the service is
				// bound and either holds no playlist or holds the same playlist. For example, a
				// service playing another activity's playlist yields false, so the loaded playlist
				// is not forced onto it.
				boolean switchPlaylists = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				
				// The modes are read before the swap, so any fallback in getShuffleMode or
				// getRepeatMode still sees the old playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands over the result through a static. Null skips every step,
				// including updateControls.
				Playlist playlist = Audio459083_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					// The saved repeat and shuffle modes override whatever the stored playlist
					// carried.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);
					
					refreshPlaylistAdapter();
					
					updateModeIndicators();
					
					// Writes the freshly loaded playlist, with its modes applied, back through the
					// manager.
					savePlaylist();
					
					if (switchPlaylists) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					
					updateControls();
					
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// If the audio service is paused, blink the progress text
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the playlist from the resource arrays,
				// which also shows refresh progress.
				startPlaylistExpand();
			} else if ("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same installation as for a loaded playlist, except that no save is started
				// here, because the expand intent already asked the manager to save. Refresh
				// progress stops even when no playlist came back.
				boolean switchPlaylists = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio459083_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);
					
					refreshPlaylistAdapter();
					
					updateModeIndicators();
					
					if (switchPlaylists) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				
				stopRefreshProgress();
			} else if ("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ObviLio.Audio459083.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status name, again parsed with valueOf. Only ERROR_EXPANDING ends the refresh
				// progress, and any other status is ignored.
				String jsonStatus = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
				if (jsonStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(jsonStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// Hands the given playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		// Does nothing until the service is bound.
		if (audioService != null && playlist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.syncState();
				// When the service's playlist is not equal to currentPlaylist but is the same
				// list, the current track's position is carried across. A different list entirely
				// makes this method return without touching the service.
				if (!oldPlaylist.isEqualTo((Object) currentPlaylist)) {
					if (!oldPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The same playlist - copy the index
					int copyIndex = oldPlaylist.getCurrentIndex();
					if (copyIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(copyIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							copyIndex = playlist.indexOf(currentItem);
							if (copyIndex == -1) {
								copyIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							copyIndex = -1;
						}
					}

					// -1 or any out-of-range index leaves the new playlist's own index unchanged.
					if (playlist.isValidIndex(copyIndex)) {
						playlist.setCurrentIndex(copyIndex);
					}
				}
				
				// The service's playback state is copied whenever it had a playlist, including the
				// case where the playlists were equal.
				playlist.playerState = audioService.getPlaybackState();
			}
			
			// retryCount is reset every time a playlist is handed to the service in this class.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Requires the cache service and a non-empty name. It checks that the file at the service's
	 * path exists on disk, and the background cache task calls it.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Example: title "Run", album "Live" and track "2" with no artist give "Run (Live, 2)". A web
	 * url adds a space and the uri. An empty title falls back to the uri alone. A non-empty result
	 * is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String status = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				// The part labelled track in the output comes from the item's year field.
				String track = audioItem.year;
				
				boolean artistValid = false;
				if (artist != null && artist.length() > 0) {
					artistValid = true;
				}
				
				boolean albumValid = false;
				if (album != null && album.length() > 0) {
					albumValid = true;
				}

				boolean trackValid = false;
				if (track != null && track.length() > 0) {
					trackValid = true;
				}
				
				// Parts are comma-separated in the order artist, album, track, and absent ones are
				// skipped. For example, artist "A" with track "2" and no album gives "Run (A, 2)",
				// and album only gives "Run (Live)".
				if (artistValid || albumValid || trackValid) {
				    String artistAlbumTrack = title + " (";
				    if (artistValid) {
				        artistAlbumTrack += artist;
				        if (albumValid) {
				            artistAlbumTrack += ", " + album;
				        }
				        if (trackValid) {
				            artistAlbumTrack += ", " + track;
				        }
				    } else if (albumValid) {
				        artistAlbumTrack += album;
				        if (trackValid) {
				            artistAlbumTrack += ", " + track;
				        }
				    } else if (trackValid) {
				        artistAlbumTrack += track;
				    }
				    artistAlbumTrack += ")";
					title = artistAlbumTrack;
				}

				// The uri is appended after a space only when the item reports a shareable uri.
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				status = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					status = audioItem.uri;
				}
			}
		}
		
		// An empty status returns an empty string rather than a wrapped one. The share callers
		// then fall back to the app name.
		String listening_to = status.length() > 0 ? getString(R.string.listening_to, status) : "";
		return listening_to;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone types that requestStoragePermission passes as
		// request codes. A grant continues with the item index stored earlier.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOf(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOf(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOf(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		
		// The pending request is cleared after every result, denied or granted, including codes
		// handed to super.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The type and index are stored first because the permission request completes asynchronously.
	 * If permission is already granted, the action runs at once. Otherwise a rationale dialog or
	 * the system prompt is shown, and onRequestPermissionsResult finishes the work.
	 */
	private void requestStoragePermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// pendingRingtoneType is sent as the request code, so the result
							// callback knows which sound type to set.
							ActivityCompat.requestPermissions(Audio459083.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							
							break;
						}
						// Any button other than positive, including negative, drops the pending
						// request.
						default:
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// 1, 2 and 3 map to ringtone, notification and alarm. Any other type sets nothing, but
			// the pending values are still cleared.
			switch (ringtoneType) {
			case 1: {
				setRingtoneOf(index, RingtoneManager.TYPE_RINGTONE);
				
				break;
			}
			case 2: {
				setRingtoneOf(index, RingtoneManager.TYPE_NOTIFICATION);
				
				break;
			}
			case 3: {
				setRingtoneOf(index, RingtoneManager.TYPE_ALARM);
				
				break;
			}
			}
			
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}
	
	// Called when the activity first starts up, or when it is recreated because of
	// configuration changes (e.g., device orientation change)
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
				
		// Obtained here because onStart uses it to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio459083_activity_title);
		
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// NO_ID as the inflated id lets the inflated root keep the id from its own layout.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up once and wired to onClick, which tells them apart by view id.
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
		
		// Later code calls recyclerView.getAdapter() without a null check, so this layout must
		// contain the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean isShowingTrackInfo;
		if (state != null) {
			// Every key read here mirrors one written in onSaveInstanceState.
			isShowingTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastBadHtml = state.getString("LastBad7Html");
			
			// A restored pending fetch counts as showing track info, which sets the load max age
			// to 0 below.
			pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isShowingTrackInfo = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			
			statusText = state.getString("StatusText");
			if (statusText != null) {
				// Shows the saved title before the services reconnect.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			isShowingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// If the manager is idle, an expandable playlist is loaded from its saved JSON and the
		// broadcast completes the setup. A plain playlist is built from the resource arrays right
		// away. If the manager is busy, the activity waits for its broadcast, and on a fresh start
		// still works out whether the list is expandable.
		if (!Audio459083_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio459083_track_types,
					R.array.Audio459083_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal launch passes a max age of 86400000. A launch that had the track-info
				// dialog open or loading passes 0.
				startPlaylistLoad(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key and modes are used by startPlaylistExpand.
				builder.key = "Audio459083/playlist_5";
				builder = builder.fromResources(this,
						R.array.Audio459083_track_files,
						R.array.Audio459083_track_titles,
						R.array.Audio459083_track_descriptions,
						R.array.Audio459083_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				currentPlaylist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (state == null) {
				// needRefreshAction and playlistExpandable get the same value from a single
				// isExpandable call.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio459083_track_types,
						R.array.Audio459083_track_files);
			}
			// Restores the spinning refresh item while an expand is still in progress.
			if (Audio459083_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means the swatch had no colour, so the controls keep their background. The text
		// colour is passed on either way.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(textColor);
	}
	
	private void applyToolbarColors(int textColor) {
		// A given text colour becomes primaryColor. With -1 the theme's text colour is used, and
		// if the theme attribute resolves to 0, primaryColor keeps its previous value.
		if (textColor == -1) {
			int colorItem = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorItem != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorItem));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}
		
		secondaryColor = primaryColor;
		
		// secondaryColor defaults to primaryColor and is replaced by the theme's secondary colour
		// whenever the toolbar theme resolves.
		int colorItem = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorItem != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, colorItem), primaryColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// Sequential shows the shuffle icon in the secondary colour, and shuffle tints the
			// current icon with the primary colour. Any other mode gets the icon in the secondary
			// colour and returns early.
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			// Reshuffles the activity's playlist and redraws, so the rows show the new order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist playlist;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only if its order differs from currentPlaylist,
			// so a playlist already in the order just produced is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is on disk before any later
				// getShuffleMode call.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// OFF shows the plain icon in the secondary colour, ONE_TRACK shows the repeat-one
			// icon, and ALL_TRACKS shows the plain icon. Both active modes end tinted with
			// primaryColor.
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service is updated first, then the activity's playlist, the indicator and the
	 * preferences. A toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		int layout = R.layout.audio_main;
		setContentView(layout);
	}
	
	/**
	 * The adapter is created once and afterwards only given the new playlist, and the saved scroll
	 * position is reapplied. Pending auto-play is consumed only while the service is bound. It
	 * starts playback only if the service is stopped, or paused on a different playlist, so a
	 * track already playing is not interrupted.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int rowLayoutId = R.layout.audio_list_row_audio459083;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, rowLayoutId));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		if (currentPlaylist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused()
									&& !isPlayingThisPlaylist)) {
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused()
									&& !isPlayingThisPlaylist)) {
						playTrackAt(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public final void onPlaylistItemClick(int index) {
		// A negative index, which the adapter may report for no row, is ignored.
		if (index < 0) {
			return;
		}
		
		playTrackAt(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateRowContextMenu(ContextMenu contextMenu, int index) {
		// The group id carries the action and the item id carries the row index, which
		// onContextItemSelected reads back. Rows outside the playlist get no menu.
		if (currentPlaylist == null) {
			return;
		}
		
		if (!currentPlaylist.isValidIndex(index)) {
			return;
		}
		
		AudioItem audioItem = currentPlaylist.getItem(index);
		if (audioItem == null) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			contextMenu.setHeaderTitle(audioItem.title);
			
			// Track info is offered only when the row has an item.
			contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		
		// Ringtone is only available on cellular phones (not WiFi devices)
		if (showRingtoneItem && isCellularPhone()) {
			contextMenu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationItem) {
			contextMenu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmItem) {
			contextMenu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareItem) {
			contextMenu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
		contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
		// Pause and stop appear only for the row of the current track while the service holds this
		// playlist.
		if (isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(index)) {
			contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
			contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
		}
		contextMenu.add(18, index, 0, R.string.audio_context_menu_reset);
		// Download entries appear only for downloadable items that are not live streams.
		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
			contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		}
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String activityType = "Audio";
	    return activityType.toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int titleId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			titleId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			titleId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			titleId = R.string.alarm_sound;
			break;
		}
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(titleId);
	}
	
	/**
	 * The checks run in this order: external storage mounted, playlist present, valid row with an
	 * item, not a live stream, and no ringtone on a device without a phone. Each failure shows a
	 * long toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setRingtoneOf(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(index)) {
					audioItem = currentPlaylist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void playTrackAt(int i) {
		if (currentPlaylist != null) {
			// Moves the playlist's own index first, so the playlist handed to the service already
			// points at the chosen track.
			currentPlaylist.setCurrentIndex(i);
		}
		
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist. With no adapter, nothing is played.
		AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setKeepPosition(false);
			// The play action goes to the service as an intent with the index. The playlist is set
			// directly beforehand so the service plays the right list.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ObviLio.extra.TRACK_INDEX", i);
			startService(intent);
			
			// Dropping the cached title view makes setTrackTitle look it up again.
			titleView = null;
			// When no binding is recorded, the play intent itself is used to bind, so state
			// broadcasts and the service reference follow.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Reconciles the cache service's records for this playlist with the files on disk and with the
	 * live playback state. It runs off the UI thread and reads the owner's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask {

	    /**
	     * Set by the creator before execute, because doInBackground dereferences it immediately.
	     */
	    Audio459083 owner;
		
        @Override
        protected final Object doInBackground(Object[] params) {
        	Playlist currentPlaylist = owner.currentPlaylist;
        	boolean didAnythingChange = false;
        	if (currentPlaylist != null && owner.audioCacheService != null) {
    			boolean keepOnDevice = CacheSettings.isCacheEnabled();
    			boolean downloadAutomatically = CacheSettings.isAutoDownloadEnabled();
        		// With the audio service bound, pin flags, statuses and the current track's
        		// playback status are all updated. Without it, only the pin and downloaded
        		// reconciliation below runs.
        		if (owner.audioService != null) {
        			boolean isCurrentlyPlaying = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
    				
        			AudioItem playbackItem;
    				// When another playlist is playing, every item is compared against
    				// AudioItem.empty() instead of a live item.
    				if (isCurrentlyPlaying) {
    					playbackItem = owner.audioService.getCurrentItem();
    				} else {
    					playbackItem = AudioItem.empty();
    				}
    				
    				int numItems = currentPlaylist.size();
    	        	for (int i = 0; i < numItems; i++) {
    	        		if (isCancelled()) {
    	        			break;
    	        		}
    	        		
    	        		AudioItem audioItem = currentPlaylist.getItem(i);
    	        		if (audioItem == null) {
    	        			continue;
    	        		}
    	        		String uri = audioItem.uri;
    	        		boolean isPlaybackItem = audioItem.isSameTrack(playbackItem);
    	        		
    	            	if (owner.audioCacheService.hasItem(uri)) {
		            		CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
		            		// A pinned entry loses its pin when caching is off or its file is
		            		// gone.
		            		if (cacheItem.pinned) {
		            			// Remove the entry if the file is not kept on the device
		            			boolean fileExists = keepOnDevice && owner.hasCachedFile(cacheItem.fileName);
		            			if (!fileExists) {
		            				owner.audioCacheService.setItemFlag(uri, false);
		            				didAnythingChange = true;
		            			}
		            		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	            				boolean fileExists = keepOnDevice && owner.hasCachedFile(cacheItem.fileName);
	            				if (!fileExists) {
	            					owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	            				} else {
	            					owner.audioCacheService.setItemFlag(uri, true);
	            				}
	            				
	            				didAnythingChange = true;
		            		}
		            		
	            			CacheItem.CacheState cacheState = cacheItem.state;
	            			// With auto-download on, queued downloadable non-live items are
	            			// started here.
	            			if (downloadAutomatically && cacheState == CacheItem.CacheState.QUEUED) {
		        				if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		    	            		owner.audioCacheService.downloadFile(audioItem.uri);
		        				}
	            			} else if ((cacheState == CacheItem.CacheState.PLAYING
	            					|| cacheState == CacheItem.CacheState.STREAMING)
	            					&& (!isCurrentlyPlaying || !isPlaybackItem)) {
	    		            	owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
			            		didAnythingChange = true;
	            			}
    	            	}
            		
            			// The track the service holds gets STREAMING, PLAYING or PAUSED to match
            			// the service. A stopped service leaves it as it is and reports no change.
            			if (isCurrentlyPlaying && isPlaybackItem) {
                    		if (owner.audioService.isPlaying()) {
                    			if (owner.audioService.isStreaming()) {
        		            		owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    			} else {
        		            		owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    			}
                    		} else if (owner.audioService.isPaused()) {
    		            		owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                			} else {
                    			continue;
                    		}
                    		didAnythingChange = true;
            			}
    	        	}
    			} else {
    				int numItems = currentPlaylist.size();
    	        	for (int i = 0; i < numItems; i++) {
    	        		if (isCancelled()) {
    	        			break;
    	        		}
    	        		
    	        		AudioItem audioItem = currentPlaylist.getItem(i);
    	        		if (audioItem == null) {
    	        			continue;
    	        		}
    	        		String uri = audioItem.uri;
    	        		
    	            	if (!owner.audioCacheService.hasItem(uri)) {
    	            		continue;
    	            	}
	            		CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
	            		if (cacheItem.pinned) {
	            			// Remove the entry if the file is not kept on the device
	            			boolean fileExists = keepOnDevice && owner.hasCachedFile(cacheItem.fileName);
	            			// With the file still present, a pinned entry needs nothing. Otherwise
	            			// its pin is cleared below.
	            			if (fileExists) {
	            				continue;
	            			}
	            			owner.audioCacheService.setItemFlag(uri, false);
	            		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            				boolean fileExists = keepOnDevice && owner.hasCachedFile(cacheItem.fileName);
            				if (!fileExists) {
            					owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
            				} else {
            					owner.audioCacheService.setItemFlag(uri, true);
            				}
	            		} else {
	            			continue;
	            		}
	            		didAnythingChange = true;
    	        	}
    			}
        	}
        	return didAnythingChange;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        	// The result is the Boolean from doInBackground. A cancelled run, or one with no
        	// changes, skips the redraw.
        	Boolean didAnythingChange = (Boolean) result;
        	if (isCancelled()) {
        		return;
        	}
        	if (!didAnythingChange) {
        		return;
        	}
        	
			if (owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
        
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	private void savePlaylist() {
		// The playlist is placed in the manager's static before startService, so it is there when
		// the SAVE intent is handled.
		Intent intent = new Intent("com.ObviLio.Audio459083.PlaylistManager.action.SAVE", null,
				this, Audio459083_PlaylistManager.class);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio459083_playlist.json");
		Audio459083_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAge.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that follow.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.ObviLio.Audio459083.PlaylistManager.action.LOAD", null,
				this, Audio459083_PlaylistManager.class);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio459083_playlist.json");
		intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	// Playlist expanding is triggered when the playlist could not be loaded
	// and when the user clicks the refresh menu item
	private void startPlaylistExpand() {
		// Uses the application context. A fresh, empty playlist with the same key and current
		// modes is published in the manager before the intent carrying the resource-array ids is
		// sent, and the manager is asked to save afterwards.
		Intent intent = new Intent("com.ObviLio.Audio459083.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio459083_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio459083/playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio459083_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459083_track_files);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459083_track_titles);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459083_track_descriptions);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459083_track_types);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio459083_playlist.json");
		intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds once per start. bindRequested blocks a second bind while the first is still
		// connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service; the connection sets its current file and starts the
		// cache sync task
		if (!cacheBound) {
			// A failed bind leaves cacheBound false, so onStop will not unbind a connection that
			// never existed.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent. onStop unregisters and nulls
		// them, so every start registers a fresh set.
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
			IntentFilter filter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ObviLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ObviLio.Audio459083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ObviLio.Audio459083.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs even before any service connects, showing the no-track state until the connection
		// calls it again.
		updateControls();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on return. EXPANDED re-runs the expand, SAVED
		// reloads with the usual max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
						
			PlaylistStatus status = Audio459083_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The inflated view is kept in trackInfoView because onPrepareDialog fills it in and
		// onSaveInstanceState reads its scroll offset. OK and cancel both clear showingTrackInfo.
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
					
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
					
				}).create();
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch and forgets the item.
					// The dialog is removed so the next request builds a fresh one.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task fields are cleared at once, while the dialog work is posted to the handler. The
		// handler belongs to the thread that created the activity, so callbacks from background
		// fetches still touch views on the UI thread.
		metadataTask = null;
		pendingItem = null;
		
		if (handler == null) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(GETTING_TRACK_INFO_DIALOG);
				
				String title;
				String shoutcast;
				// Metadata identical to StreamMetadata.empty() counts as none. For example, item
				// "Radio" with stream title "Song" gives "Radio", a blank line, then "Song".
				if (metadata != null && metadata != StreamMetadata.empty()) {
					String newline = System.getProperty("line.separator");
					title = item.title;
					if (metadata.getStreamTitle().length() > 0) {
						title = item.title + newline
								+ newline + metadata.getStreamTitle();
					}
					// A status of 0 reads as offline and anything else as online. It is followed
					// by listener counts, peak, maximum and bitrate, one per line.
					shoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
							+ newline
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					title = item.title;
					shoutcast = "";
				}
				
				trackInfoTitle = title;
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are cleared, so those sections of the dialog are hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				
				isNewTitle(item.uri);
			}
		});
	}
	
	/**
	 * True only for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewTitle(String badHtml) {
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Each section hides its heading, divider and text together when its value is null or
			// empty, and shows all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out,
							// restoring the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() { 
								@Override
	                            public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
	                            } 
	                        });
						}
					}
				}
			}
			break;
		}
		case GETTING_TRACK_INFO_DIALOG: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream with a new uri fetches stream metadata. Both success and error end
				// in showTrackInfo, errors with empty metadata. A repeated uri shows the basic
				// info at once.
				if (item.type.isLiveStream()) {
					if (isNewTitle(item.uri)) {
						pendingItem = item;
						
						MetadataFetchTask.AudioTaskCallback callback = new MetadataFetchTask.AudioTaskCallback() {
							@Override
							public void onMetadata(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							
							@Override
							public void onError(String url, int errorCode) {
								showTrackInfo(item, StreamMetadata.empty());
							}
						};
						
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
				        metadataTask = fetchTask;
				        fetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
					break;
				}
				
				pendingItem = item;
				
				TrackInfoCallback callback = new Audio459083$17(this, item);
				
				// An asset is read through a file descriptor from the app's assets. Any other item
				// is fetched by its uri with HtmlFetchTask, and both results reach showTrackInfo
				// through the callback.
				if (item.isAsset()) {
		        	AssetInfoTask assetTask = new AssetInfoTask(callback);
		        	metadataTask = assetTask;
		        	try {
		        		String filename = item.uri;
		        		String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						String assetPath;
						// For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null
						// or empty folder uses the uri alone.
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + filename;
						} else {
							assetPath = filename;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
					}
				} else {
					HtmlFetchTask httpTask = new HtmlFetchTask(callback);
					metadataTask = httpTask;
					httpTask.execute(new String[]{item.uri});
				}
			} else if (handler != null) {
				// With no pending item, the progress dialog is removed, with the failure toast, on
				// a later turn of the loop, after this prepare call returns.
				handler.post(new Audio459083$19(this));
			}
			break;
		}
		}
	}
	
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		// Cancelling goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(
				message).setPositiveButton(android.R.string.yes, positiveListener
			).setNegativeButton(android.R.string.no, positiveListener
			).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio459083_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindRequested alone is enough to unbind, which covers a bind that never reached
		// onServiceConnected.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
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
		
		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	
	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped before super.onDestroy runs.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a quick second message replaces the first
			// instead of queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The scroll position and playback index are saved on every pause, so restoreListPosition
		// finds them even after the process is killed.
		saveListPosition();

		retainedInstance = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The keys match those read in onCreate. The scroll offset is captured only while the
		// dialog shows. Otherwise no offset is written, and onCreate restores 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks this instance as retained across a configuration change until the next onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.canNavigateUp(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is forced onto the toolbar with its icon. With sharing off it is removed
		// from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when the playlist is expandable. A progress request that
		// arrived before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	private void startRefreshProgress() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The remembered request is cleared even when no menu item exists.
		startProgressWhenReady = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		
		boolean handled = false;
		switch (menuId) {
		case R.id.goto_current_track: {
			// This item only ever shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved first, so the rebuilt list can scroll back to it.
			saveListPosition();
			
			startPlaylistExpand();
			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			// The repeat items count as handled only when a playlist exists. Otherwise they fall
			// through to super.
			if (currentPlaylist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (currentPlaylist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (currentPlaylist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		case R.id.share: {
			String nowPlayingText = "";
			// The share text uses the service's now-playing text, unless it is the no-track text,
			// plus the item's uri when shareable. For example, title "Song" with a shareable uri
			// gives listening_to("Song"), a space and the uri. Without a track, the playlist's
			// current item is used, and with nothing at all the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
		    		nowPlayingText = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
			}
			
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			// The shuffle items leave handled false, so super.onOptionsItemSelected also sees
			// them.
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		default:
	    	break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
		// when the preferences cannot be opened.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// With nothing saved, this returns SEQUENTIAL. A stored string that is not a constant name
		// makes valueOf throw.
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// Uses the same precedence as getShuffleMode, with OFF as the last fallback.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If the permission is
		// now granted, the stored request moves on to the storage permission step. Otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or at 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ObviLio.extra.TRACK_INDEX",
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service holds this playlist, previous and next go to the service.
			// Otherwise only the playlist's own index moves and the rows redraw, without starting
			// playback. isPlayingThisPlaylist also guarantees audioService is non-null here.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (currentPlaylist != null) {
				currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and announces the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (getRepeatMode()) {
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
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode, and below it the repeat
		// mode, each time the menu is shown.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				MenuItem item = shuffleModeSubMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: {
					menuItemId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				default:
					break;
				}
			
				MenuItem item = repeatModeSubMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items with id -1 do not come from the row menu, which always puts the row index in the
		// item id.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog. onPrepareDialog then starts the actual
		// fetch.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		
		switch (groupId) {
		// Each sound type needs the write-settings permission first and the storage permission
		// after it. The type numbers 1 to 3 travel through both steps.
		case CONTEXT_MENU_SET_RINGTONE:
			if (showRingtoneItem) {
				if (canWriteSettings()) {
					requestStoragePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			if (showNotificationItem) {
				if (canWriteSettings()) {
					requestStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case CONTEXT_MENU_SET_ALARM_SOUND:
			if (showAlarmItem) {
				if (canWriteSettings()) {
					requestStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case CONTEXT_MENU_SHARE: {
			if (!showShareItem) {
				break;
			}
			
			if (currentPlaylist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			
			AudioItem audioItem = currentPlaylist.getItem(itemId);
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				break;
			}
			
			String nowPlayingText = buildNowPlayingText(audioItem);
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			break;
		}
		// Builds a PendingIntent that plays this row from this playlist, carrying a nested
		// PendingIntent that reloads the saved playlist, and passes it to the cache service so
		// playback starts after the download. Each PendingIntent gets its own request code.
		// Without a bound cache service, the same request goes as a DOWNLOAD intent.
		case 11:
			// Download the track and play it when done
			if (currentPlaylist != null) {
				AudioItem playItem = currentPlaylist.getItem(itemId);
				if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist playlist = currentPlaylist;
					String title = playItem.title;
					
					Intent playIntent = new Intent("com.ObviLio.audio.action.PLAY", null,
			        		this, AudioService.class);
					playIntent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.ObviLio.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
							Audio459083_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ObviLio.extra.TITLE", title);
					}
					
					Intent playlistLoadIntent = Audio459083_PlaylistManager.newLoadIntent(this,
							"Audio459083_playlist.json");
					playIntent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
				            audioCacheService.startDownload(playItem.uri, false, true, pendingIntent);
				        } else {
				        	Intent cacheIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
			        		cacheIntent.putExtra("com.ObviLio.extra.FROM_URI", playItem.uri);
			        		cacheIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
			        		cacheIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", pendingIntent);
				        	startService(cacheIntent);
				        }
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues the download without autoplay, through the bound service or a DOWNLOAD intent.
		case 12:
			// Queue the track for download
			if (currentPlaylist != null) {
				AudioItem queueItem = currentPlaylist.getItem(itemId);
				if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
					if (audioCacheService == null) {
			        	Intent cacheIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
		        		cacheIntent.putExtra("com.ObviLio.extra.FROM_URI", queueItem.uri);
		        		cacheIntent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
			        	startService(cacheIntent);
			        } else {
			            audioCacheService.downloadFile(queueItem.uri);
			        }
				}
			}
			break;
		// Cancel works only while the cache service is bound.
		case 13:
			// Cancel the download
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem cancelItem = currentPlaylist.getItem(itemId);
				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
				}
			}
	        break;
		// 14 and 15 both play the row.
		case 14:
		case 15:
			playTrackAt(itemId);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			if (audioService != null
					&& currentPlaylist != null
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setKeepPosition(false);

				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null
					&& currentPlaylist != null
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(itemId)) {
				audioService.retryCount = 0;
				audioService.setKeepPosition(false);
				
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Clear the saved playback position
			if (audioService != null && currentPlaylist != null) {
				boolean clearScreen = false;
				// For the current track, the service also seeks to 0. For other rows only the
				// stored progress is reset, which needs the cache service. The rows redraw only if
				// something was reset.
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
					}
					clearScreen = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
					clearScreen = true;
				}
				
				if (clearScreen) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the downloaded file, through the bound service or a DELETE intent.
		case 19:
			// Delete the downloaded file
			if (currentPlaylist != null) {
				AudioItem playItem = currentPlaylist.getItem(itemId);
				if (playItem != null) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.ObviLio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ObviLio.extra.FROM_URI", playItem.uri);
						startService(cacheIntent);
					} else {
						audioCacheService.deleteCachedFile(playItem.uri);
					}
				}
			}
			break;
		// Unknown groups go to super. Every handled group returns true, even when it did nothing.
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Stores the pending request and, on yes, opens the system screen that grants this app the
	 * write-settings permission. Its result returns to onActivityResult under code 50, while no or
	 * cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
		        	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        	intent.setData(Uri.parse("package:com.ObviLio"));
		        	startActivityForResult(intent, 50);
					
					break;
				}
				default:
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					
					break;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings permission, so this is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE means the device
		// is not one.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * True whenever the bound service holds the same playlist, even when it is stopped or paused.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && currentPlaylist != null
	            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	private SharedPreferences getPrefs() {
		// A private preferences file shared by this activity's mode settings, separate from the
		// getPreferences file used for the list position.
		return getSharedPreferences("com.ObviLio.AudioActivity", MODE_PRIVATE);
	}
	
	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing state counts only when the service holds this playlist. Exactly one of the
		// play and pause buttons is visible afterwards.
		if (isPlaying) {
			if (!isPlayingThisPlaylist()) {
				isPlaying = false;
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateControls() {
		// The seek bar is looked up on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service holds this playlist, the bar is enabled, its maximum set to the
			// duration, and the times and title refreshed. Otherwise everything resets to the
			// no-track state and the rows redraw.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, nothing was set, or it
					// shows the placeholder. A title or error set by a broadcast therefore
					// survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekms = audioService.getCurrentPosition();
					if (seekms != -1) {
						seekBar.setProgress(seekms);
						setCurrentTimeText(TimeFormatter.format(seekms));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					// An unknown duration of -1 shows as 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Starts the one-second progress updater while audio is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
	
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. Progress set by code is ignored here.
						if (!fromUser) {
							return;
						}
						
						if (audioService != null) {
							// The time text follows the thumb even when the service holds another
							// playlist, but only this playlist is actually seeked.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				hideStatusText();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void setTrackTitle(String message) {
		// statusText is stored even when no title view exists, so it is still saved with the
		// instance state.
		statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}
	
	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}
	
	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}
	
	private void hideStatusText() {
		// Runs only once the time view has been looked up, and leaves the time visible when the
		// blinker stops.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The list scrolls to the saved first row, or to the top when nothing was saved.
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row, with no such row saving 0. The playlist's player
			// state name and current index are saved alongside it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					
					if (currentPlaylist != null) {
						editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
}
