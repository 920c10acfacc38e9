/*
 * Runs a music player screen. It shows a playlist in a RecyclerView, sends play, pause, stop, skip
 * and seek requests to a bound AudioService, and copies that service's state back into the
 * controls. onStart binds the playback and cache services and registers four local broadcast
 * receivers; onStop saves the playlist, cancels the cache sync and undoes each binding and
 * registration. The playlist is either built directly from resource arrays or loaded or expanded
 * by Audio469974_PlaylistManager, which replies through PlaylistManagerReceiver. Shuffle and
 * repeat choices persist in SharedPreferences. Row context menus send ringtone, share, download
 * and track-info actions through permission dialogs, the cache service and managed dialogs.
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
 * The activity is its own click listener for the playback buttons, and it also receives row clicks
 * and row context menu requests from PlaylistAdapter; setupPlaylistAdapter passes this activity to
 * the adapter for each of those roles.
 */
public class Audio469974 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether up navigation
	 * is possible for the "material" style.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not yet resolved, in which case onCreate reads it from AppInfo. It is later passed
	 * to AppInfo.getAppName when a share text falls back to the app name.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingItemIndex, holds a ringtone request (1 ringtone, 2 notification, 3
	 * alarm) and the row it targets while a permission or write-settings dialog is open; -1 means
	 * nothing is pending, and a refusal, a cancel or a completed request resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * URL of the last live stream whose metadata fetch returned nothing. It is written by the
	 * metadata callback and saved across recreation, and hasChangedStatus compares against it so a
	 * repeat request for that stream shows empty info without fetching.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the track info dialog is open. It is saved in the instance state, makes onCreate
	 * ask for a fresh load with max age 0, and gates the field filling in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Copy of the text last passed to setTrackTitle. It is compared with the no_track string to
	 * decide whether a stopped state or a refresh may overwrite the title.
	 */
	private String statusText;

	/**
	 * Set when onRetainCustomNonConfigurationInstance runs during a configuration change; onPause
	 * clears it before that call happens.
	 */
	private boolean retainingInstance;

	// Views
	protected RecyclerView recyclerView;
	/**
	 * Used to save and restore the first fully visible row under the "listIndex" key of the
	 * activity's own preferences.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item, kept so the spinner can be expanded or collapsed; null before the
	 * menu is created or when refresh is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu item existed; onCreateOptionsMenu replays it,
	 * and it is saved in the instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * True when the playlist is expandable, which keeps the refresh item in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * The row whose track info is being fetched. It is set before the progress dialog is shown and
	 * cleared when results arrive or the fetch is cancelled. It is parcelled into the saved state
	 * so a recreated activity can restart the fetch from onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Texts for the track info dialog, filled by setStreamTrackInfo or by the TrackInfoCallback
	 * and saved across recreation; a null or empty field hides its heading, rule and text in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied
	 * by a posted scrollTo when the description is shown again.
	 */
	int trackInfoScrollY;
	/**
	 * The layout inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up child
	 * views in it.
	 */
	private View trackInfoView;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Playlists
	private Playlist playlist;
	/**
	 * True when the resource track list must be expanded by the PlaylistManager. It selects the
	 * load-from-file path in onCreate and drives the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected or
	 * setupPlaylistAdapter runs with both the playlist and the service available consumes it.
	 */
	private int autoPlayTrack = -1;

	private AudioCacheApi pendingPlaybackTask;

	/**
	 * Managed dialog ids for showDialog: 2 is the track info dialog, 3 the indeterminate progress
	 * dialog shown while the info is fetched.
	 */
	protected final static int DIALOG_TRACK_INFO_ID = 2;
	protected final static int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * One Toast is created lazily and reused, so a new mode change sets the text of the same toast
	 * instead of making another one.
	 */
	private Toast toast = null;

	/**
	 * Icon tints: activeColor marks enabled modes and the main controls, inactiveColor marks modes
	 * that are off. Both start at the same fixed value until applyToolbarColor replaces them from
	 * the toolbar theme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Background color of the music controls, set from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	// Context menu options that are enabled.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action as an always-shown icon or
	 * removes it.
	 */
	private boolean showShareOption = true;

	/**
	 * All four receivers are registered on this local broadcast manager, so only broadcasts sent
	 * inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	// Audio and cache services - send Intents to start the services, and use local
	// bindings to make requests.
	private AudioService audioService;
	/**
	 * serviceBinding is true while a bindService call is waiting for onServiceConnected, so
	 * onStart and playTrackAt do not bind twice; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect it takes the service from the binder, redraws the controls, and reconciles
	 * playlists. A service with no tracks is given this playlist; a service holding the same
	 * playlist replaces the local copy, so the list and the service share one object; a different
	 * playlist is left playing. Any pending autoplay then starts, and a specific track takes
	 * priority over track 0.
	 */
	private ServiceConnection playbackServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			// serviceRef.get() may return null, which is why the blocks below check audioService
			// again before using it.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation, so the controls first show whatever the
			// service was already playing.
			refreshPlaybackUi();

			// Blink the current time while the current playlist is paused.
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startTimeBlink();
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						// An empty playlist for the audio service.
						audioService.setPlaylist(playlist);
						// Each time the service is given a playlist here or in the other hand-off
						// paths, retryCount is reset to 0 and position keeping is turned off.
						audioService.retryCount = 0;
						audioService.setKeepPosition(false);
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The audio service has this playlist loaded; use its copy.
						playlist = servicePlaylist;

						audioService.retryCount = 0;
						audioService.setKeepPosition(false);
						// The adapter is switched to the service's object too, so the rows and the
						// service read the same playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Else a different playlist with something else playing.

					if (autoPlayTrack >= 0)
					{
						// Consumes autoPlayTrack when the service connects after the playlist is
						// ready; setupPlaylistAdapter covers the case where the playlist arrives
						// after the service.
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// Drawn after the service reference is set, because getShuffleMode and getRepeatMode
			// can fall back to the service's modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * On connect it points the cache service at audio_cache.dat, passes it this activity's own
	 * cache file name, and starts a CacheSyncTask that brings cache entries in line with the
	 * playlist and the playback state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
			cacheBound = true;

			// Transfer cached track information to the AudioCacheService.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio469974_cache.dat");
			// The task reaches the activity through a field set before execute, and it reads the
			// activity's playlist and both services directly; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio469974.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingPlaybackTask = null;
		}
	};

	// Blinks the current time while paused.
	private Blinker currentTimeBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Methods

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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
	 * Same order as getRepeatMode: the saved preference, then the playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
	 * Shuffle and repeat choices are kept in a file with a fixed name, separate from the
	 * activity's getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ObviLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With nothing stored, the default name OFF is parsed. Enum.valueOf throws
	 * IllegalArgumentException if a stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		return (preferences != null)
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * The shuffle mode is stored under the "PLAYLIST_MODE" key; as with repeat, an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		return (preferences != null)
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		int selectedItem;

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Get the saved list position from preferences.
			selectedItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(selectedItem);
			}
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible (NO_POSITION),
	 * plus the playlist's player state and current index. Nothing is written without a layout
	 * manager, and commit writes synchronously before returning.
	 */
	private void saveListPosition()
	{
		int selectedItem;

		if (layoutManager != null)
		{
			// Get the selected item index. Stash that in shared preferences.
			selectedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedItem == RecyclerView.NO_POSITION)
			{
				selectedItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", selectedItem);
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

	// True if the audio service has the currently loaded playlist.
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so true is returned; from
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	// The ringtone option is disabled if the device has no telephony.
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * setRingtone refuses to save unless external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the menu item does not exist yet, refreshSpinning stays true so onCreateOptionsMenu can
	 * start the spinner later; once the action view is expanded, the flag is cleared.
	 */
	private void showRefreshSpinner()
	{
		this.refreshSpinning = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.refreshSpinning = false;
		}
	}

	/**
	 * Collapses the action view when the item exists, and clears the pending flag in every case so
	 * a later menu creation does not restart the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	/**
	 * Lowercases the type "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list, and restores dialog and
	 * spinner state. It then picks a playlist source: if the PlaylistManager is idle, an
	 * expandable list is loaded from file and a fixed list is built directly; if the manager is
	 * busy, only the spinner is shown and the result arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469974_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root view with the id given in its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View controlsView = musicControlsStub.inflate();
			if (controlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Configure playback controls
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
        // prev, next, shuffle and repeat share one local variable; like play and pause, their
        // clicks go to onClick, which dispatches on the view id.
        ImageButton el;
        el = (ImageButton) findViewById(R.id.prev);
		if (el != null)
		{
			el.setOnClickListener(this);
		}
        el = (ImageButton) findViewById(R.id.next);
		if (el != null)
		{
			el.setOnClickListener(this);
		}
		el = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (el != null)
		{
			el.setOnClickListener(this);
		}
		el = (ImageButton) findViewById(R.id.indicator_repeat);
		if (el != null)
		{
			el.setOnClickListener(this);
		}

		// Configure the recycler view (list).
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that its own size does not depend on the adapter contents.
		recyclerView.setHasFixedSize(true);

		// Configure layout.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		// Restores what onSaveInstanceState wrote. The status text is reapplied at once, so the
		// title survives recreation before the service reconnects.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Is the activity started with a track to play?
		Intent i = getIntent();
		if (i != null)
		{
			// -1 means no track was requested. The value is used later, once both the playlist and
			// the service are present.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		// Configure the playlist.
		autoPlayPending = false;
		// When the PlaylistManager is already working on this playlist, this instance starts no
		// second load and waits for its broadcast instead.
		if (Audio469974_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio469974_track_types, R.array.Audio469974_track_files);
			if (playlistExpandable)
			{
				// Expand the playlist using information from resources.
				needRefreshAction = true;
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, sent as
				// MAX_AGE_MILLISECS with the load request.
				long maxAge = 86400000; // 24 hours
				if (showingTrackInfo || (pendingTrackInfoItem != null))
				{
					// Track information is showing or pending.
					maxAge = 0;
				}
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
		        // A fixed list is built synchronously from four parallel resource arrays (files,
		        // titles, descriptions, types) under a fixed key, so the adapter can be attached
		        // at once.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        builder.key = "Audio469974/playlist_11";
		        builder = builder.fromResources(this,
		                R.array.Audio469974_track_files,
		                R.array.Audio469974_track_titles,
		                R.array.Audio469974_track_descriptions,
		                R.array.Audio469974_track_types);
		        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				setupPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag and the refresh menu flag are computed here;
			// after recreation both were restored from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio469974_track_types, R.array.Audio469974_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio469974_PlaylistManager.isExpanding(this))
			{
				// The PlaylistManager is busy expanding this activity's playlist. Start
				// the refresh spinner.
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad banner.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 means no text color was given, so applyToolbarColor reads it from the toolbar theme.
		applyToolbarColor(-1);
	}

	private int displayRotation = -1;

	/**
	 * Applies the mode to both the local playlist and the service's playlist, redraws the
	 * indicator, stores the choice under PLAYLIST_MODE and shows the toast if one is given.
	 * Turning shuffle on reshuffles the local list at once, and reshuffles the service list only
	 * if its order still differs; when both are the same object, that object is shuffled once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// Shuffling changes the order of the rows, so every row is rebound.
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Get the audio service's copy of the playlist. The playlist would
		// only be null if the service is still starting.
		Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the service playlist unless it matches the playlist
				// showing in the UI.
				if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the mode.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	// Save the repeat mode in SharedPreferences.
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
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

		// Save the mode.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the toast.
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Asks the PlaylistManager service to rebuild the playlist from the resource arrays. An empty
	 * playlist with the key, modes and owner class is handed over through setCurrentPlaylist, then
	 * the EXPAND intent names the four arrays and the JSON file to save to. The reply is
	 * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ObviLio.Audio469974.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio469974_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio469974/playlist_11";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist newPlaylist = builder.build();
		// Handed over before the intent is sent; the intent itself carries only resource ids and
		// file options.
		Audio469974_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469974_track_files);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469974_track_titles);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio469974_track_descriptions);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio469974_track_types);

		// Set the name of the playlist file and tell the PlaylistManager to save the
		// playlist when it is done expanding.
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio469974_playlist.json");
		intent.putExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Requests a load of Audio469974_playlist.json with the given age limit in milliseconds. The
	 * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall
	 * back to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
        Intent intent = new Intent("com.ObviLio.Audio469974.PlaylistManager.action.LOAD", null, this,
				Audio469974_PlaylistManager.class);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio469974_playlist.json");
		intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	// The playlist has been loaded. Set up the playlist adapter.
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469974);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Update the existing adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
        restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			// If the audio service is preparing the player, or it is paused with a different
			// playlist, start playing.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (isSamePlaylist == false)))
				{
					playTrackAt(autoPlayTrack);
				}
				// The requested track is consumed even when playback was not started.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (isSamePlaylist == false)))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Skip to a track.
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setKeepPosition(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ObviLio.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			// The service may not be bound. Bind it.
			if (serviceBound == false)
			{
				serviceBinding = true;
				bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	// Show the shuffle mode on the shuffle button.
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and differ by tint; ONE_TRACK swaps in the
	 * repeat-one icon. In ALL_TRACKS the second setColorFilter call replaces the first, so
	 * activeColor is what shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Uses the resolved modes, with saved preferences first, rather than reading the playlist
	 * fields directly.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String s)
	{
		if ((s != null) && (s.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * These views are looked up lazily and cached; onStop clears seekBar and trackTitleView so the
	 * next start looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself every 1000
	 * ms while the service reports playing. After playback stops, one last update runs and the
	 * chain ends. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Update the seek bar.
					int position = audioService.getCurrentPosition();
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
					// Schedule the next progress update.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so it runs posted work on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Given -1, it takes the text color of the toolbar theme if that attribute resolves, and
	 * otherwise keeps the previous activeColor. inactiveColor then becomes the theme's secondary
	 * color derived from activeColor. Play, pause, prev, next, the title and both times get
	 * activeColor; shuffle and repeat start with inactiveColor until updateModeIndicators retints
	 * them.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == -1)
		{
			// The text color was not given. Get it from the toolbar theme.
			int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttrId));
				activeColor = textColor;
			}
		}
		else
		{
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		// The inactive color is derived from the toolbar theme and the active color.
		int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeAttrId), activeColor);
		}

		// Play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Playback controls
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		// Previous
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Next
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle button.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Repeat button.
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Total time text view.
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Records the request and the row, then either runs the request at once when
	 * WRITE_EXTERNAL_STORAGE is granted or asks for the permission, showing an explanation dialog
	 * first when the system says one is needed. The request code is also used as the permission
	 * request code, so onRequestPermissionsResult can tell ringtone (1), notification (2) and
	 * alarm (3) apart.
	 */
	private void saveWithStoragePermission(int requestCode, int listIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = listIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted. Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation, then request the permission again if the user agrees.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Try again to get permission from the user. The result is
									// handled in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio469974.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Do nothing and reset the pending request.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;

								default:
									// Do nothing and reset the pending request.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Do nothing and reset the pending request.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				// The user is prompted when this is called. This method returns immediately.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Execute the code for this request code.
			switch (requestCode)
			{
				case 1:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Hands the current playlist to the PlaylistManager and asks it to write
	 * Audio469974_playlist.json; its PLAYLIST_SAVED reply is received but takes no action here.
	 */
	private void savePlaylistToFile()
	{
        Intent intent = new Intent("com.ObviLio.Audio469974.PlaylistManager.action.SAVE", null, this,
				Audio469974_PlaylistManager.class);
        intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", "Audio469974_playlist.json");
        Audio469974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value; dismissing with
	 * back or an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The two buttons always get opposite visibility. Pause shows only when playing is true and
	 * the service holds this activity's playlist; if another playlist is playing, Play shows.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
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

	// Stop blinking the current time and leave it visible.
	private void resetCurrentTimeBlink()
	{
		if ((currentTimeBlinker != null) && (currentTimeView != null))
		{
			currentTimeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink()
	{
		if (currentTimeBlinker != null)
		{
			currentTimeBlinker.start();
		}
	}

	/**
	 * Sets the bar and the time text to zero, looking the bar up again if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Receives the playback service's local broadcasts and updates the controls, but only while
	 * the service holds this activity's playlist. A state change updates the buttons, the blink
	 * and the seek bar and then rebinds every row; position, now-playing and error broadcasts
	 * update the time and title fields.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false)
			{
				// Ignore any broadcast from another audio player.
				return;
			}

			if ("com.ObviLio.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.ObviLio.extra.STATE");
				intent.getIntExtra("com.ObviLio.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast
				// needs a valid STATE extra.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					case Preparing:
						if (audioService != null)
						{
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}
						updatePlayPauseButtons(true);
						resetCurrentTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetCurrentTimeBlink();
						// On stop, the no_track text is kept; any other title, such as an earlier
						// track name or an error, is cleared.
						if (statusText != null)
						{
							if (statusText.equals(getString(R.string.no_track)) == false)
							{
								// Clear the status text.
								setTrackTitle("");
							}
						}
						break;
					// Playing runs a full refresh, which also reads the duration and restarts the
					// progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetCurrentTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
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
					int position = intent.getIntExtra("com.ObviLio.extra.SEEK_POSITION", 0);
					// Update the seek bar and current time.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped unless the title currently reads no_track. Example: a stopped service
				// sends "Song A" while the title is "Song A"; the title becomes empty.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (statusText.equals(getString(R.string.no_track)) == false)
							{
								// Clear the status text.
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.ObviLio.broadcast.TRACK_CHANGED".equals(action))
			{
				// A Playing state change sets the track text.
			}
			else if ("com.ObviLio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Copy the new playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncState();
				if (servicePlaylist.isEqualTo(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						// A different playlist is loaded in the service.
						return;
					}
					int currentServiceIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when its item matches the service's
					// current item. Otherwise the new list is searched: if a refresh moved the
					// playing track from index 4 to index 2, the search finds 2 and that becomes
					// the current index.
					if ((currentServiceIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentServiceIndex = newPlaylist.indexOf(item);
							if (currentServiceIndex == -1)
							{
								currentServiceIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentServiceIndex = -1;
						}
					}
					// A result of -1 or an index out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentServiceIndex))
					{
						newPlaylist.setCurrentIndex(currentServiceIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// This runs even when the service had no playlist, so a freshly started service always
			// receives the new playlist with retryCount reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Handles PlaylistManager replies. LOADED and EXPANDED both take the manager's playlist with
	 * the user's saved modes, sync it into the service, and rebuild the adapter and indicators;
	 * LOADED also saves it back and refreshes the controls, while EXPANDED stops the spinner.
	 * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Change the current playlist and mode.
				boolean isPlayingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to the current playlist's fields.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio469974_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();

					// Save the updated playlist.
					savePlaylistToFile();

					// When the service held the old list or none, it is given the new object
					// directly and its retry count is reset.
					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Inform the UI.
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Change the current playlist and mode.
				boolean isPlayingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio469974_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();

					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// The playlist is saved. Do nothing.
			}
			else if ("com.ObviLio.Audio469974.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.STATUS");
				PlaylistStatus status;
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws on an unknown status name; only
					// ERROR_EXPANDING leads to an action.
					status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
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
	 * False when there is no cache service or the name is null or empty; otherwise checks whether
	 * a file exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String file)
	{
		return (audioCacheService != null) && (file != null) && (file.length() > 0)
				&& new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * Walks the playlist in doInBackground. The pinned flag is kept only while caching is on and
	 * the cached file exists; unpinned DOWNLOADED entries are pinned or reset to NONE; queued
	 * entries start downloading when allowed; PLAYING or STREAMING marks on tracks that are not
	 * current become STOPPED. The current track's state is then set from the service. The result
	 * says whether anything changed, so onPostExecute rebinds the rows once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio469974 activity;

		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean isCacheEnabled, isDownloadEnabled;
			boolean modified = false;
			// The playlist is read once; the loop keeps using this reference even if the activity
			// swaps in a new playlist meanwhile.
			Playlist list = activity.playlist;

			if ((list != null) && (activity.audioCacheService != null))
			{
				isCacheEnabled = CacheSettings.isCacheEnabled();
				isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				int size;
				String url;

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
					// If the playlist in the AudioService is not the same, there is no current item.
					AudioItem currentItem = isCurrentPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();

					size = list.size();
					// isCancelled is checked on each pass, so onStop's cancel(true) ends the walk
					// early.
					for (int i = 0; (i < size) && (isCancelled() == false); ++i)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							url = item.uri;
							boolean itemIsCurrentItem = item.isSameTrack(currentItem);

							if (activity.audioCacheService.hasItem(url))
							{
								// Get the item from the AudioCacheService.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A pinned entry loses the flag when caching is off or its file is
								// missing, and the change requests a rebind.
								if (cacheItem.pinned)
								{
									// Clear the flag if the cached file is missing.
									if (!(isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										// The file is missing, so it can be downloaded again.
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Start downloading queued items.
								if (isDownloadEnabled && (status == CacheItem.CacheState.QUEUED))
								{
									// Queued downloads start only when downloading is enabled and
									// the item is downloadable and not a live stream.
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								// Stop items that are marked PLAYING or STREAMING but are not
								// currently playing.
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									// An entry is marked STOPPED unless it is the service's
									// current track in this same playlist.
									if (!isCurrentPlaylist || !itemIsCurrentItem)
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's state is set from the live playback state even
							// when the cache has no entry for it; a service that is neither
							// playing nor paused leaves it unchanged.
							if (isCurrentPlaylist && itemIsCurrentItem)
							{
								// Refresh the status of the current item from the playback state.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					size = list.size();
					for (int i = 0; (i < size) && (isCancelled() == false); ++i)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							url = item.uri;

							if (activity.audioCacheService.hasItem(url))
							{
								// Get the item from the AudioCacheService.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.pinned)
								{
									// Clear the flag if the cached file is missing.
									if (!(isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										// The file is missing, so it can be downloaded again.
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}
			// modified is autoboxed to Boolean, which onPostExecute unboxes.
			return modified;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean needsUpdate = (Boolean) result;

			// The rebind is skipped after cancellation, when nothing changed, or when the list
			// view is gone.
			if (!isCancelled() && needsUpdate && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Each cache STATUS_CHANGE rebinds all rows; the broadcast is not read to find which track
	 * changed.
	 */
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

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared NavigationHelper with the "material" style string.
		return parentChecker.canNavigateUp(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the list options menu, then either shows share as an always-visible icon or removes
	 * it, and keeps or removes refresh depending on needRefreshAction. A spinner requested before
	 * the menu existed is started here. The result comes from the base class overload that takes
	 * the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// A refresh option is displayed if the playlist is expandable; otherwise it is hidden.
		// Save the MenuItem for the refresh progress display method.
		if (needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished track info fetch and drops the pending row and the service reference;
	 * unbinding has already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for items it handles. The shuffle items leave handled false, so the base class
	 * also receives them. The repeat items count as handled only when a playlist exists; without
	 * one nothing changes and the base class gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.goto_current_track:
				// No current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Refresh saves the scroll row first, then expands the playlist from resources again
			// whatever the age of the saved file.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, null);
					// Not handled, so that super can collapse the submenu.
				}
				break;

			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, null);
					// Not handled, so that super can collapse the submenu.
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The text prefers the service's now-playing title and shareable URI; otherwise the
			// local current item goes through describeItem; with neither, the listening_to text
			// with the app name is shared. Example: now playing "Run" with a shareable URI gives
			// the listening_to text for "Run", a space, then the URI.
			case R.id.share:
				String description = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
					{
						description = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						description = describeItem(currentItem);
					}
				}

				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				// Share the description as plain text.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entries that match the resolved modes are checked;
		// any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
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
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The scroll row, player state and current index are saved on every pause. During a
	 * configuration change onRetainCustomNonConfigurationInstance runs after this, so it sets
	 * retainingInstance true again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * For an expandable list, a restart refreshes the ad, then expands again if the manager's last
	 * status is EXPANDED, reloads with a one-day age limit if SAVED, and does nothing for any
	 * other status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio469974_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * For the info dialog, each of artist, album, year, stream status and description shows its
	 * heading, rule and text only when non-empty, and a missing title shows track_has_no_title.
	 * For the progress dialog, it starts the fetch that fills those fields: stream metadata for a
	 * live stream, tags from an asset file descriptor, or an HTML fetch for other items. Each
	 * callback ends by removing the progress dialog and showing the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView textView;

		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						// Show track information.
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							{
								textView.setText(trackInfoTitle);
							}
							else
							{
								textView.setText(getString(R.string.track_has_no_title));
							}
						}
						View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (trackInfoArtistHeading != null)
							{
								trackInfoArtistHeading.setVisibility(View.VISIBLE);
							}
							if (trackInfoArtistLine != null)
							{
								trackInfoArtistLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoArtistHeading != null)
							{
								trackInfoArtistHeading.setVisibility(View.GONE);
							}
							if (trackInfoArtistLine != null)
							{
								trackInfoArtistLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
						View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (trackInfoAlbumHeading != null)
							{
								trackInfoAlbumHeading.setVisibility(View.VISIBLE);
							}
							if (trackInfoAlbumLine != null)
							{
								trackInfoAlbumLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoAlbumHeading != null)
							{
								trackInfoAlbumHeading.setVisibility(View.GONE);
							}
							if (trackInfoAlbumLine != null)
							{
								trackInfoAlbumLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
						View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (trackInfoYearHeading != null)
							{
								trackInfoYearHeading.setVisibility(View.VISIBLE);
							}
							if (trackInfoYearLine != null)
							{
								trackInfoYearLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoYearHeading != null)
							{
								trackInfoYearHeading.setVisibility(View.GONE);
							}
							if (trackInfoYearLine != null)
							{
								trackInfoYearLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (trackInfoShoutcastHeading != null)
							{
								trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (trackInfoShoutcastLine != null)
							{
								trackInfoShoutcastLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoShoutcastHeading != null)
							{
								trackInfoShoutcastHeading.setVisibility(View.GONE);
							}
							if (trackInfoShoutcastLine != null)
							{
								trackInfoShoutcastLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
						View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (trackInfoDescriptionHeading != null)
							{
								trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
							}
							if (trackInfoDescriptionLine != null)
							{
								trackInfoDescriptionLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the dialog has been laid
								// out with the description text.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, Audio469974.this.trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (trackInfoDescriptionHeading != null)
							{
								trackInfoDescriptionHeading.setVisibility(View.GONE);
							}
							if (trackInfoDescriptionLine != null)
							{
								trackInfoDescriptionLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					// A live stream whose URL equals lastBad7Html skips the fetch and shows the
					// dialog with empty metadata at once.
					if (item.type.isLiveStream())
					{
						if (hasChangedStatus(item.uri))
						{
							pendingTrackInfoItem = item;
							MetadataFetchTask.AudioTaskCallback listener = new MetadataFetchTask.AudioTaskCallback()
							{
								@Override
								public void onMetadata(StreamMetadata metadata)
								{
									// Both null and the shared empty instance mean no metadata;
									// the URL is remembered so the next request for that stream
									// skips the fetch.
									if ((metadata == null) || (metadata == StreamMetadata.empty()))
									{
										// Remember the stream whose status page gave no metadata.
										lastBad7Html = item.uri;
									}
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int code)
								{
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);

								// The tags carry no title, so the playlist title is shown; without
								// tags artist, album and year are blank.
								// The stream section is emptied so onPrepareDialog hides it.
								trackInfoTitle = item.title;
								trackInfoAlbum = (info != null) ? info.album : "";
								trackInfoArtist = (info != null) ? info.artist : "";
								trackInfoYear = (info != null) ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO_ID);
							}
						};

						// Asset items are read through an AssetFileDescriptor, with the playlist's
						// folder prefixed when it is set. Example: folder "music" and uri "a.mp3"
						// open "music/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								AssetFileDescriptor fd;
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && ! "".equals(folder))
									url = folder + "/" + url;
								fd = getAssets().openFd(url);
								task.execute(fd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no pending item, for example after the fetch finished before
					// recreation, the progress dialog is removed, with the failure toast. The
					// removal is posted so it runs after this dialog has finished being prepared.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Builds each managed dialog once per id; showDialog reuses it and onPrepareDialog refreshes
	 * it until removeDialog discards it. Closing the info dialog by OK or by cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
	 * dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				// trackInfoView is replaced on each creation, so the prepare code finds the views
				// of the current dialog.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back. The scroll offset is read from the live dialog only
	 * while it is showing. The pending row is written only when set, so getParcelable returns null
	 * on restore otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless it is bound or binding, binds the cache service if not
	 * bound, and registers each of the four receivers only while its field is null, matching
	 * onStop, which unbinds, unregisters and nulls them. refreshPlaybackUi then draws the controls
	 * from whatever service reference is held.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the Audio service. The service may not be started.
		if ((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;
			// The START action and PLAYER_TYPE 0 travel in the bind intent; with BIND_AUTO_CREATE,
			// bindService creates the service if needed but does not deliver the intent to
			// onStartCommand.
			Intent startIntent = new Intent("com.ObviLio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service; the connection sets its current file and starts the
		// cache sync task.
		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts from the audio playback service.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.ObviLio.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.ObviLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.ObviLio.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.ObviLio.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.ObviLio.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		// Register for cache status broadcasts; the rows show each track's cache state.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
		}

		// Register for broadcasts from the set ringtone service.
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ObviLio.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.ObviLio.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		// Register for broadcasts from the PlaylistManager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ObviLio.Audio469974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ObviLio.Audio469974.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager reports it is already saving or expanding.
	 * It then cancels the cache sync, unbinds both services, unregisters all receivers, drops
	 * cached views and stops the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the updated playlist.
		if (playlistExpandable && !Audio469974_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		// Cancel the cache sync task.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound || serviceBinding)
		{
			// serviceBinding is reset whether or not the connection had completed.
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind from the audio cache service.
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unregister local broadcasts.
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

		// The cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void setContentView()
	{
		// audio_main holds the recycler, the controls stub and the ad layout that onCreate looks
		// up by id.
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text color is applied in either
	 * case, with -1 meaning read it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469974_activity_title);
	}

	/**
	 * Play gives the playlist to the service and plays its current index, or 0 without a playlist.
	 * Pause and stop send the service's actions. Prev and next go to the service only when it
	 * holds this playlist; otherwise they move the local current row and rebind. Shuffle toggles
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent;
		int resourceId;

		if (view != null)
		{
			resourceId = view.getId();
        	if (resourceId == R.id.play)
        	{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ObviLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
        	}
        	else if (resourceId == R.id.pause)
        	{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
        	}
        	else if (resourceId == R.id.stop)
        	{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
        	}
        	else if (resourceId == R.id.prev)
        	{
    			if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
        	}
        	else if (resourceId == R.id.next)
        	{
    			if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
        	}
        	else if (resourceId == R.id.indicator_shuffle)
        	{
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        		{
        			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        		}
        		else
        		{
        			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        		}
        	}
        	else if (resourceId == R.id.indicator_repeat)
        	{
        		Playlist.RepeatMode repeatMode;
        		repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						// Switch to Repeat Single Track mode.
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						// Switch to Repeat All Tracks mode.
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						// Change to Repeat mode OFF.
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

        	}
        }
	}

	// Invoked when a row of the list is clicked.
	@Override
	public void onPlaylistItemClick(int listIndex)
	{
		// Negative indexes such as RecyclerView.NO_POSITION are ignored.
		if (listIndex < 0)
		{
			return;
		}
		else
		{
			playTrackAt(listIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Row context menu
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position)
	{
		// The group id carries the action and the item id carries the row, and
		// onContextItemSelected reads both back. Groups 1 to 3 match the request codes used by
		// saveWithStoragePermission, and 6 opens track info. 15 plays, 16 and 17 pause and stop the
		// row this playlist plays, 18 resets its progress, and for a downloadable track 11
		// downloads then plays, 12 downloads, 13 cancels and 19 deletes the download.
		AudioItem item;

		// No entries are added for an invalid position.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
			if (item != null)
			{
				// Set the context menu header text.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Set the context menu header text.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and telephony; setRingtone checks telephony
			// again when it runs.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(15, position, 0, R.string.audio_context_menu_play);
			// Pause and stop are offered only for the row that is current in the playlist the
			// service holds.
			if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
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
	 * Reads the action from the group id and the row from the item id. Ringtone, notification and
	 * alarm first need system write-settings access, asked for through a dialog and the settings
	 * screen when missing, and then storage permission. Download and cache actions go to the cache
	 * service directly when bound, or as intents to AudioCacheService otherwise. Unknown groups go
	 * to the base class; known groups return true even when nothing happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no row, so the item goes to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		String description;
		Intent intent = null;

		switch (menuItem.getGroupId())
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						saveWithStoragePermission(1, itemId);
					}
					else
					{
						showWriteSettingsDialog(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						saveWithStoragePermission(2, itemId);
					}
					else
					{
						showWriteSettingsDialog(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						saveWithStoragePermission(3, itemId);
					}
					else
					{
						showWriteSettingsDialog(3, itemId);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null)
						{
							description = describeItem(currentItem);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							// Share the description as plain text.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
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
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						pendingTrackInfoItem = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case 11:
				// Play the item when the cache service has downloaded it.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the system keeps them as separate pending intents. The play intent
						// carries the track index, playlist id, manager prefix, the title when
						// non-empty, and a load intent for the saved playlist file.
						int requestId = RequestCodes.next();
						Playlist appPlaylist = playlist;
						String title = item.title;
						intent = new Intent("com.ObviLio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ObviLio.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.ObviLio.extra.PLAYER_TYPE", 0);
						if (appPlaylist != null)
						{
							intent.putExtra("com.ObviLio.extra.PLAYLIST_ID", appPlaylist.id);
						}
						intent.putExtra("com.ObviLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio469974_PlaylistManager.getActionPrefix());
						if ((title != null) && (title.isEmpty() == false))
						{
							intent.putExtra("com.ObviLio.extra.TITLE", title);
						}
						// The pending intent loads the saved playlist file.
						Intent playlistLoadIntent = Audio469974_PlaylistManager.createLoadIntent(this, "Audio469974_playlist.json");
						intent.putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ObviLio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", playPendingIntent);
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
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ObviLio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ObviLio.extra.FROM_URI", item.uri);
							intent.putExtra("com.ObviLio.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;

			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			// Groups 14 and 15 both play the row.
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setKeepPosition(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Reset rewinds the service to 0 only when the row is the service's current track. The
			// row's stored progress is set to 0 whenever the cache service is bound; without it, a
			// row that is not current is left unchanged.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean refresh = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.retryCount = 0;
						audioService.setKeepPosition(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							// Refresh the UI status icons.
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ObviLio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ObviLio.extra.FROM_URI", item.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the return from the write-settings screen opened by
		// showWriteSettingsDialog. If access is now granted, the pending request continues to the
		// storage permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			// Check to see if the request to write settings was granted by the user.
			if (canWriteSettings())
			{
				// The user granted permission. Continue handling the pending event.
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					saveWithStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the ringtone types used in saveWithStoragePermission. A grant applies the
	 * pending row with that type; a denial, or an empty result from an interrupted request, does
	 * nothing. The pending state is cleared in every case, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		int index = -1;

		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// User granted permission to save a ringtone.
					index = pendingItemIndex;
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// User granted permission to save a notification sound.
					index = pendingItemIndex;
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// User granted permission to save an alarm sound.
					index = pendingItemIndex;
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Records the request, then explains why write-settings access is needed. Yes opens the system
	 * screen with request code 50; No, any other button, or a cancel clears the pending request.
	 */
	private void showWriteSettingsDialog(int requestCode, int listIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = listIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent manageIntent;

					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI limits the settings screen to this app's entry.
							manageIntent.setData(Uri.parse("package:com.ObviLio"));
							startActivityForResult(manageIntent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Do nothing and reset the pending request.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Do nothing and reset the pending request.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	// Show the playback state of the current playlist in the playback controls.
	private void refreshPlaybackUi()
	{
		// Looked up on every call, replacing the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// An existing title such as an error message is kept unless the view was
					// cleared or the title reads no_track.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					int position = audioService.getCurrentPosition();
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

					// Start the progress handler.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
					{
						// Only user drags seek; setProgress calls from the updater report
						// fromTouch false. The time text follows the thumb even if the service no
						// longer holds this playlist.
						if (fromTouch && (audioService != null))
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
				// Disable the seek bar and put it back to zero.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetCurrentTimeBlink();
				// Don't leave the playlist item icon in playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * statusText is updated even when the view cannot be found, so later checks see the latest
	 * text.
	 */
	private void setTrackTitle(String nowPlaying)
	{
		statusText = nowPlaying;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(nowPlaying);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for the ringtone type, the device has telephony; each failure
	 * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist's folder
	 * and the type, and answers with the actions SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int listIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(listIndex))
				{
					item = playlist.getItem(listIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// This item is streaming. It can't be used as a ringtone.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// The device has no telephony, so ringtones are not available.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ask the SetRingtoneService to save the item as a ringtone.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ObviLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ObviLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Title "Run" with artist "Band" and album "Live" gives "Run (Band, Live)". A streamable item
	 * appends a space and its URL. With no title the URL is used, and with neither the description
	 * is empty. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// Present parts are joined in the fixed order artist, album, year with ", "
				// between them; a year alone gives "Run (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				description = item.uri;
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * The running track-info fetch. onDestroy and the progress dialog's cancel listener cancel it,
	 * and each result path clears it.
	 */
	TrackInfoTask trackInfoTask;

	// True if the url is not the one whose status page last failed.
	private boolean hasChangedStatus(String badUrl7)
	{
		// A null URL counts as unchanged, so no fetch is started for it.
		return (badUrl7 != null) && !badUrl7.equals(lastBad7Html);
	}

	// Fill in the track info fields from the item and the stream metadata.
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// With metadata, the title gets the stream title after a blank line, and the stream
		// section lists status, current and unique listeners, peak, maximum and bitrate on
		// separate lines; a nonzero status reads as online. Without metadata the stream section is
		// empty, so onPrepareDialog hides it.
		String description;

		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String separator = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator;
			description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ separator;
			description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
			description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
			description += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			description = "";
		}

		// For a stream, only the title, the stream status and the description are shown.
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Opens the track info dialog box and fills in the fields.
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// The task and pending row are cleared right away, while the dialog swap is posted to the
		// handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Perform this on the UI thread.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the progress dialog.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);
					hasChangedStatus(item.uri);
				}
			});
		}
	}

}
