/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * checks its age, EXPAND adds tracks named by string-array resources to the current playlist, and
 * SAVE writes the current playlist to a file. Each outcome goes out as a local broadcast whose
 * action starts with getActionPrefix(). The static currentPlaylist carries a loaded or expanded
 * playlist to later intents and to other classes. Every status change is also stored in shared
 * preferences so readStatus can report it, and CANCEL takes effect in onStartCommand as soon as it
 * arrives.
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

/** Load, expand, and save playlists on another thread. */
public class Audio469972_PlaylistManager extends IntentService {
	/**
	 * Last status set through setStatus. It is volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the most recent load or save. onStartCommand and onDestroy mark it cancelled from
	 * the main thread, and onHandleIntent checks it once loading returns.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives one service instance: EXPAND and SAVE work on whatever an earlier
	 * LOAD, EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only onStartCommand writes this flag. It is checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate. Every broadcast below goes through it, so only receivers in this app's
	 * process get them.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio469972_PlaylistManager() {
		super("Audio469972_PlaylistManager");
	}

	/** Returns the prefix for PlaylistManager broadcast Intent actions. */
	public static String getActionPrefix() {
		return "com.ObviLio.Audio469972.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 h, which is 86,400,000 ms, when the extra is missing.
				// buildLoadIntent passes 0, which turns off the age check in loadPlaylist.
				long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				// A missing or empty file name fails with ERROR_LOADING before any loader is
				// created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

				// Cancellation is checked only after loadPlaylist returns, so a CANCEL that
				// arrives during the read discards the result instead of making it current.
				// playlistExpander may be left over from an earlier EXPAND.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							  || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					// AudioService is told before the broadcast goes out, and
					// broadcastPlaylistLoaded makes this playlist current.
					AudioService.onPlaylistLoaded(playlist);
					broadcastPlaylistLoaded(fileName, playlist);
				} else {
					// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a current playlist. Without one it reports ERROR_EXPANDING, and the
				// broadcast carries only the status.
				Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = unexpanded.id;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an explicit empty name turns saving off here. A missing name still lets the
				// flag through, and savePlaylist then reports ERROR_SAVING after PLAYLIST_EXPANDED
				// has already gone out.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					expanded = null;
					return;
				} else {
					expanded = expandPlaylist(unexpanded, intent);
				}

				// The expander is created inside expandPlaylist, so a CANCEL during expansion
				// shows up here and the built playlist is dropped without becoming current.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);

					// Saving runs on the same worker thread after the expanded broadcast, so
					// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null current playlist or a missing name
				// leads to ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one at a time, so CANCEL must act here, on
		// arrival, to reach work already running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader belongs to a save, so it is not marked cancelled
		// here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file opened, did not fail and passed the age test.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left
	 * at LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age compares the file's timestamp with the
				// moment loading began.
				final long start = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long expiration = start - playlistLoader.timestamp;
					// Example: with the default of 86,400,000 ms, a file stamped 90,000,000 ms
					// before start is stale. A timestamp later than start gives a negative age and
					// is also stale. A maxAgeMilliSecs of 0 or less skips both tests.
					if (maxAgeMilliSecs > 0 && (expiration < 0 || expiration > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Callers pass null for whichever of the file name or playlist id does not apply, and that
	 * extra is then left out. The status extra is always present.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current just before the broadcast, so receivers that call
			// getCurrentPlaylist see it.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * Returns null only when getResources() gives null. The four resource-ID extras default to 0
	 * when absent, and 0 names no resource, so callers supply all four.
	 */
	private Playlist expandPlaylist(Playlist unexpanded, Intent intent) {
		Playlist playlist = null;
		Resources res = getResources();
		if (res != null) {
			playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
			if (playlistExpander != null) {
				String[] fileNames = res.getStringArray(
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
				String[] titles = res.getStringArray(
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
				String[] descriptions = res.getStringArray(
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
				String[] trackTypeStrings = res.getStringArray(
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
				// The expander starts from the current playlist's tracks before addTracks is given
				// the resource arrays.
				playlistExpander.files = unexpanded.files;
				playlistExpander.titles = unexpanded.titles;
				playlistExpander.descriptions = unexpanded.descriptions;
				playlistExpander.trackTypes = unexpanded.trackTypes;
				playlist = playlistExpander.addTracks(
						fileNames, titles, descriptions, trackTypeStrings).build();
			}
		}
		return playlist;
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist replaces the current one before receivers are
			// told.
			currentPlaylist = expanded;
			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// With nothing to save or no file name, this sets ERROR_SAVING and sends an ERROR
		// broadcast instead.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist for writing and replaces the field, so a later CANCEL
		// or onDestroy acts on this save's loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Each change goes both to the volatile field, which the broadcasts read, and to shared
	 * preferences, which readStatus reads from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		final String pref = "com.ObviLio.Audio469972.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(pref, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored value is in
				// place before the broadcast that follows a setStatus call.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Otherwise the stored name is mapped back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String pref = "com.ObviLio.Audio469972.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(pref, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness test, so any readable file loads
	 * however old it is.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio469972_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * This check reads the stored status, so it reflects the last setStatus call even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	/** The name of the PlaylistStatus at the time of the broadcast. */
	public static final String EXTRA_STATUS =
			"com.ObviLio.PlaylistManager.extra.STATUS";
	/** The name of the playlist file. */
	private static final String EXTRA_FILENAME =
			"com.ObviLio.PlaylistManager.extra.FILENAME";
	/** The id of a playlist. */
	private static final String EXTRA_PLAYLIST_ID =
			"com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
	/** The resource ID of a String[] of file names. */
	private static final String EXTRA_FILES_RES_ID =
			"com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
	/** The resource ID of a String[] of titles. */
	private static final String EXTRA_TITLES_RES_ID =
			"com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
	/** The resource ID of a String[] of descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The resource ID of a String[] of track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** If set to true, saves the expanded playlist to a file after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The maximum number of milliseconds since the playlist was last saved
	    for it to still be considered fresh. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Intents we can receive.

	/** Loads a playlist from a file. */
	public static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	/** Expands the currently loaded playlist. */
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	/** Saves the current playlist to the specified file. */
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	/** Interrupts any in-progress tasks. */
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	// Intents we broadcast.
	/** A playlist was loaded and is now current. */
	static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** We tried, but failed, to load a playlist. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** A playlist was expanded and is now current. */
	static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** The current playlist was saved in a file. */
	static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** <p> An error occurred. This Intent includes one or more of the following extras:
	    <ul><li>{@link #EXTRA_STATUS}
	        <li>{@link #EXTRA_FILENAME}
	        <li>{@link #EXTRA_PLAYLIST_ID}
	    </ul> */
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
} // class Audio469972_PlaylistManager
