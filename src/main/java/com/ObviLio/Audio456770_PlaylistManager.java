/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time. Each job reports its outcome as a local broadcast and also records a PlaylistStatus in
 * private SharedPreferences, which other components can poll through getStatus and the is*
 * helpers. A cancel request is caught in onStartCommand on the main thread so it can reach the
 * running job through the volatile cancelled, loader and expander fields. The static lastPlaylist
 * carries the result of the last successful load or expansion into later EXPAND and SAVE requests.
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

public class Audio456770_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.ObviLio.Audio456770.PlaylistManager";
	private static final String PREFIX = PREFS_NAME + ".";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.ObviLio.PlaylistManager.extra.";
	/**
	 * SharedPreferences key under PREFS_NAME that holds the status enum's name; putStatus writes
	 * it and getStatus reads it.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * The broadcast actions and extras are package-visible so receivers and intent builders
	 * elsewhere in the package can use the same strings.
	 */
	static final String ACTION_ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	static final String ACTION_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in an int before it is
	 * widened to long.
	 */
	static final long DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with setLastPlaylist and
	 * getLastPlaylist callers.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * mark it cancelled on the main thread.
	 */
	private volatile com.ObviLio.Playlist.PlaylistLoader loader;
	private volatile com.ObviLio.Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, never cleared, so once a cancel arrives every later job in this
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio456770_PlaylistManager() {
		super("Audio456770_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned here because onCreate runs before any intent is delivered, and every broadcast
		// path uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Abort any unfinished load or expansion, but never interrupt a save in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = com.ObviLio.Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent, which is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0, which turns the age
				// check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
				// then omits the filename extra when it is null.
				if (filename != null && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and CANCELLED_LOADING is broadcast instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// AudioService is notified first, then lastPlaylist is updated and the
						// loaded broadcast carries the playlist's id.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(ACTION_LOADED_BROADCAST);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
					} else {
						final Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_NOT_LOADED_BROADCAST);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = lastPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when absent, which names no resource, so
					// callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check; with the save flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean willSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist newPlaylist = expandLastPlaylist(playlist, filesResId, titlesResId, descriptionsResId,
							trackTypesResId);
					if(cancelled || (expander != null && expander.isCancelled())) {
						// expandLastPlaylist may already have reported the cancellation.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(ACTION_EXPANDED_BROADCAST);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = newPlaylist;
							successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
						// The save runs only after the EXPANDED broadcast, so status then moves on
						// through SAVING to SAVED or ERROR_SAVING.
						if (willSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no earlier playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expansion produced; if that is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only on a fresh read, and sets status to STALE, FRESH, NOT_FOUND or
	 * ERROR_LOADING. If the loader is cancelled without failing, status stays LOADING and a null
	 * is returned for the caller to detect.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		final com.ObviLio.Playlist.PlaylistLoader l = loader;
		if (l != null) {
			try {
				// The time is taken before open, so time spent opening is not counted in the age.
				final long now = System.currentTimeMillis();
				l.open(this, filename);
				if (!l.isCancelled() && !l.hasFailed()) {
					final long age = now - l.timestamp;
					// A max age of 0 or less disables the check. Example: max age 86,400,000 and a
					// timestamp 90,000,000 ms old gives STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = l.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (l.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException subclass, so its catch must come first;
				// it maps to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Builds a new playlist from the given one plus tracks from four string-array resources, or
	 * returns null when cancelled or when resources are unavailable.
	 */
	private Playlist expandLastPlaylist(final Playlist lastPlaylist, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		Playlist newPlaylist = null;
		// A cancel that arrived before expansion started is reported here, so the caller checks
		// status to avoid a second broadcast.
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, lastPlaylist.id);
		} else if (lastPlaylist != null) {
			final Resources resources = getResources();
			if(resources != null) {
				expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
				if (expander != null) {
					// Resources.getStringArray throws NotFoundException for an id that does not
					// exist.
					final String[] allFiles = resources.getStringArray(filesResId);
					final String[] allTitles = resources.getStringArray(titlesResId);
					final String[] allDescriptions = resources.getStringArray(descriptionsResId);
					final String[] allTrackTypes = resources.getStringArray(trackTypesResId);
					// Seeds the expander with the current playlist's files, titles, descriptions
					// and track types, then passes the four resource arrays to addTracks and
					// builds the result.
					expander.files = lastPlaylist.files;
					expander.titles = lastPlaylist.titles;
					expander.descriptions = lastPlaylist.descriptions;
					expander.trackTypes = lastPlaylist.trackTypes;
					newPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
				}
			}
		}
		return newPlaylist;
	}

	/**
	 * Success returns early after SAVED and the saved broadcast; invalid input or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a save loader, so a cancel in onStartCommand now
			// targets the save, while onDestroy skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			final com.ObviLio.Playlist.PlaylistLoader l = loader;
			if (l == null) {
				return;
			}
			try {
				l.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates memory first, then the shared preference, so both stay in step for in-process and
	 * cross-component readers.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = com.ObviLio.Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand still queues the cancel intent, and onHandleIntent ignores
				// that action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor ed = sharedPreferences.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker goes on
				// to the next step.
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio456770_PlaylistManager.ACTION_LOAD, null, context, Audio456770_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist read the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as saving as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
