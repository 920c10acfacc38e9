/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Every status change
 * goes through setStatus, which keeps it in a volatile field and commits it to shared preferences,
 * so static helpers such as getStatus and isLoading can answer without a service instance. The
 * last loaded or expanded playlist sits in a static field: load sets it, expand reads and replaces
 * it, and save writes it out. Cancel requests arrive in onStartCommand on the main thread and set
 * volatile flags that the worker checks around loading and expanding.
 */
package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Worker class for loading playlist in background, expanding it and saving it.
// All operations happen in a background thread via started intents, never in UI thread.
public class Audio469974_PlaylistManager extends IntentService {

	/**
	 * Built from a method so the constants below can concatenate it; action and broadcast names
	 * share this prefix, while the extra keys use their own literal prefix.
	 */
	public static String getActionPrefix() {
		return "com.ObviLio.Audio469974.PlaylistManager.";
	}

	// service action constants
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// intent extra constants
	static final String EXTRA_FILENAME = "com.ObviLio.PlaylistManager.extra.FILENAME";
	/**
	 * Read on load; zero or negative disables the age check, and when the extra is absent
	 * onHandleIntent falls back to 86400000 ms, one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays added during expansion; an absent extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() in not-loaded and error broadcasts.
	 */
	static final String EXTRA_STATUS = "com.ObviLio.PlaylistManager.extra.STATUS";

	// broadcast action constants
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist replaces the loader with one wrapping the playlist to save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError reads it, so callers set the
	 * status before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class, so later intents handled by
	 * the same instance still see it as true.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so it outlives service instances; set after a successful load or expansion and read
	 * by expand and save.
	 */
	private static Playlist currentPlaylist;

	// creates intent to load playlist; a max age of zero means the playlist is never treated as stale
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio469974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it works with no running service and returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings
				= context.getSharedPreferences("com.ObviLio.Audio469974.PlaylistManager",
						Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// current playlist may be null when service is asked to save or expand playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true while EXPANDING as well as LOADING, so it overlaps with isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio469974_PlaylistManager() {
		super(Audio469974_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a load that is still pending or running has its
		// loader state set to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any of the three cancel signals wins over the result, so a playlist read
					// just before cancellation is discarded and an error broadcast sent instead.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							// The audio service gets the playlist before it becomes current and
							// before receivers hear of it; status stays FRESH as set in
							// loadPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							// send broadcast that playlist was loaded
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so a receiver that calls getCurrentPlaylist
								// sees this playlist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// playlist was not loaded, for whatever reason
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(Audio469974_PlaylistManager.EXTRA_STATUS,
									status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty file name counts as a loading error; broadcastError leaves
					// out the file name extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(Audio469974_PlaylistManager.EXTRA_FILENAME);
					// Saving also needs the boolean extra; a null file name passes the
					// empty-string test and then ends in ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resource array is read, so a cancel that arrived earlier
					// skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander starts from the current playlist's four lists
									// and is handed the four resource arrays through addTracks
									// before build produces the new playlist.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.files = currentPlaylist.files;
									currentExpander.titles = currentPlaylist.titles;
									currentExpander.descriptions = currentPlaylist.descriptions;
									currentExpander.trackTypes = currentPlaylist.trackTypes;
									playlist = currentExpander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel during addTracks or build takes precedence over a playlist that was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Runs before the current playlist is replaced; it receives the
						// newly expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						// send broadcast, on success, that playlist was expanded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the expanded broadcast, so receivers hear of the expansion
						// first and then a saved or error broadcast; status moves from EXPANDED to
						// SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// playlist is being asked to expand while null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or a missing file name ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	// cancels loading and expanding, after which this service stops itself
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker, so only the
			// volatile flags and the loader and expander are touched here.
			if (ACTION_CANCEL.equals(action)) {
				// request cancellation
				cancelled = true;
				// mark loader as cancelled
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				// notify expander
				if (expander != null) {
					expander.cancel();
				}
				// now stop self (service)
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Opens the file, then compares its age with the start time before reading. Example: start
	 * 10000 and timestamp 4000 give age 6000; with max age 5000 the status becomes STALE and null
	 * is returned, while max age 0 reads it anyway. A timestamp later than start gives a negative
	 * age, which counts as stale unless max age is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {  // generate playlist from things loaded
					final long ageMillisecs = start - loader.timestamp;
					// check if playlist is expired
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// saves current playlist to file
	private void savePlaylist(Playlist playlist, String fileName) {
		// Success is set only after save returns without throwing; every other exit ends in
		// ERROR_SAVING with an error broadcast carrying the file name.
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader; onDestroy skips cancelling it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// Every status change is persisted so the static query helpers see it.
		saveStatus("STATUS", value);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings
				= getSharedPreferences("com.ObviLio.Audio469974.PlaylistManager",
						Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// any following broadcast goes out.
				editor.commit();
			}
		}
	}

	// sends broadcast that playlist was saved
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	// sends broadcast that playlist failed or was cancelled during loading, saving or expanding
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is taken from the field at send time, which is why callers set it first; file
		// name and playlist id are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
