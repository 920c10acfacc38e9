/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the result in a static current playlist shared with callers. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, which static helpers such
 * as isLoading read from any context. Results go out as local broadcasts carrying the filename,
 * playlist id or status name, and loaded or expanded playlists also go to AudioService. Cancel
 * requests act in onStartCommand by setting a flag and cancelling the live loader and expander,
 * and onDestroy cancels them too.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio610210_PlaylistManager extends IntentService {
	// actions on intents passed to this manager:
	public static final String ACTION_LOAD = "com.ObviLio.Audio610210.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ObviLio.Audio610210.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ObviLio.Audio610210.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ObviLio.Audio610210.PlaylistManager.action.CANCEL";

	// data items on intents passed to this manager:
	public static final String DATA_FILENAME = "com.ObviLio.PlaylistManager.extra.FILENAME";
	public static final String DATA_FILES_RES_ID = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String DATA_TITLES_RES_ID = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DATA_DESCRIP_RES_ID = "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String DATA_EXTRAS_RES_ID = "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist. When a load request
	 * lacks this extra, the handler uses one day.
	 */
	public static final String DATA_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Takes effect only when it is true and the filename extra is not an empty string.
	 */
	public static final String DATA_SAVE_AFTER_EXPANDING = "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasts sent out by this manager to anyone who's listening:
	public static final String BROADCAST_ERROR = "com.ObviLio.Audio610210.PlaylistManager.broadcast.ERROR";
	/**
	 * The loaded, not-loaded, expanded and saved actions share this prefix, and BROADCAST_ERROR
	 * spells out the same prefix in full.
	 */
	public static final String BROADCAST_PREFIX = "com.ObviLio.Audio610210.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// data items on broadcasts sent out by this manager:
	public static final String DATA_STATUS = "com.ObviLio.PlaylistManager.extra.STATUS";
	public static final String DATA_PLAYLIST_ID = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";

	// shared preferences for this manager:
	public static final String PREFS_FILE_NAME = "com.ObviLio.Audio610210.PlaylistManager";
	/**
	 * Stores the PlaylistStatus constant name, which readStatus turns back into the enum with
	 * valueOf.
	 */
	public static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * The setCurrentPlaylist method and every successful load or expand set this static value.
	 * Expand and save requests read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent builds with it on the worker thread. It keeps the expander of the latest
	 * expand request.
	 */
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Holds the last value given to setStatus. broadcastError and the not-loaded broadcast send
	 * its name, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Nothing in this class clears this flag. Once a cancel request sets it, every later load or
	 * expand on the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for both loading and saving. onDestroy tells the two apart only by whether
	 * status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set in onCreate, and every broadcast helper relies on it being set by then.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio610210_PlaylistManager() {
		super("Audio610210_PlaylistManager");
		// UNKNOWN exists only in memory here. The preferences keep whatever value was last written
		// until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit load request for this service. The max age of 0 overrides the one-day
	 * default that applies when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio610210_PlaylistManager.class);
		intent.putExtra(DATA_FILENAME, filename);
		// passing 0 for max age means we always load, without regard to staleness
		intent.putExtra(DATA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException, and status records which. The caller tells AudioService only when a fresh
	 * playlist is returned and the request was not cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field, not a local variable, so a cancel arriving in onStartCommand or
		// onDestroy can mark this load as cancelled while it runs.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		Playlist result = null;
		try {
			// The file's age is measured against a clock reading taken before the file is opened.
			long currentTime = System.currentTimeMillis();
			loader.open(Audio610210_PlaylistManager.this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long thisLoadAge = currentTime - loader.timestamp;
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
				// exceeds the limit and the status is STALE. A timestamp in the future gives a
				// negative age, which also counts as stale. With maxAgeMillis 0 the check is
				// skipped.
				if (maxAgeMillis > 0L && (thisLoadAge < 0L || thisLoadAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.read(Audio610210_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String status = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.ObviLio.Audio610210.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio610210_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING with a filename-only
	 * error broadcast, and no loader is created. Success sends BROADCAST_PLAYLIST_SAVED, and an
	 * IOException sends BROADCAST_ERROR.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Setting SAVING before the loader is replaced stops onDestroy from cancelling the loader
		// during the save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(Audio610210_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field and the preference together, so the broadcasts and the static readers see
	 * the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(DATA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously. Every setStatus call in this class runs on the
				// worker thread, so the value is stored before the next step.
				edit.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers may get
	 * neither. The status extra always carries the latest setStatus value.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(DATA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(DATA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(DATA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus storedStatus = readStatus(context);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus storedStatus = readStatus(context);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a handle to the LocalBroadcastManager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled by setting its state directly, except during
		// SAVING, when the same field holds the saver.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}

		// The expander is cancelled through its own cancel method whenever it is still pending or
		// running.
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * Intents are processed in the order they were sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(DATA_FILENAME);
				// default max age is one day
				long maxAgeMillis = intent.getLongExtra(DATA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over any result. The shared flag, the loader, or
					// a cancelled expander left over from an earlier expand request each yield
					// CANCELLED_LOADING.
					if (cancelled ||
							(loader != null &&
							loader.isCancelled()) ||
							(this.builder != null &&
									this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						// Status stays FRESH as set in loadPlaylist. AudioService is told before
						// currentPlaylist is replaced and the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(DATA_FILENAME, filename);
							broadcastIntent.putExtra(DATA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// DATA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(DATA_STATUS, status.name());
						broadcastIntent.putExtra(DATA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the current playlist with four string-array resources whose ids come in
				// the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist startingPlaylist = Audio610210_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;

				if (startingPlaylist != null) {
					playlistId = startingPlaylist.id;

					// A missing id defaults to 0, and getStringArray then throws
					// Resources.NotFoundException, which nothing here catches.
					int files_res = intent.getIntExtra(DATA_FILES_RES_ID, 0);
					int titles_res = intent.getIntExtra(DATA_TITLES_RES_ID, 0);
					int desc_res = intent.getIntExtra(DATA_DESCRIP_RES_ID, 0);
					int extras_res = intent.getIntExtra(DATA_EXTRAS_RES_ID, 0);

					String filename = intent.getStringExtra(DATA_FILENAME);
					// A null filename passes the empty-string test, so needToSave can be true with
					// no filename. savePlaylist then reports ERROR_SAVING after the expand
					// succeeds.
					boolean needToSave = !"".equals(filename) &&
							intent.getBooleanExtra(DATA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
					} else if (startingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.builder = new Playlist.PlaylistExpander(startingPlaylist.id,
									startingPlaylist.name);
							if (this.builder != null) {
								String[] files = resources.getStringArray(files_res);
								String[] titles = resources.getStringArray(titles_res);
								String[] descriptions = resources.getStringArray(desc_res);
								String[] extras = resources.getStringArray(extras_res);
								// The expander is seeded with the current playlist's four arrays
								// before the resource arrays are passed to addTracks and build
								// produces the new playlist.
								builder.files = startingPlaylist.files;
								builder.titles = startingPlaylist.titles;
								builder.descriptions = startingPlaylist.descriptions;
								builder.trackTypes = startingPlaylist.trackTypes;
								newPlaylist = builder.addTracks(files, titles, descriptions, extras).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built by an
					// expander that was cancelled meanwhile is discarded.
					if (builder != null &&
							builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, not the starting one.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(DATA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (needToSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// The status test guards this branch so an earlier CANCELLED_EXPANDING
						// from the cancelled flag is not overwritten and no second error broadcast
						// is sent.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist, which is null if nothing has been loaded, expanded or
				// set, and savePlaylist then reports ERROR_SAVING.
				Playlist playlist = Audio610210_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(DATA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}


		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent would see it only after the current request ends. The intent still
			// goes to super, so it is also queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf with no start id asks the service to stop even with requests queued,
				// which leads to onDestroy cancelling the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
