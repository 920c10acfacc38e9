/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist from a file, EXPAND adds tracks from string-array resources to the current playlist,
 * and SAVE writes the current playlist to a file. Each step records its progress through
 * setStatus, which stores the status name in shared preferences so the static helpers can read it
 * from any context. The static currentPlaylist holds the result of the last successful load or
 * expand, and both EXPAND and SAVE start from it, so one of those (or setCurrentPlaylist) must
 * come first. Outcomes go out as local broadcasts, and CANCEL acts in onStartCommand when it
 * arrives rather than waiting behind queued work.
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

public class Audio610198_PlaylistManager extends IntentService {
	private LocalBroadcastManager			broadcastManager;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean			cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it to tell receivers
	 * which step failed.
	 */
	private volatile PlaylistStatus			status 					= PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy can cancel the running load
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	/**
	 * Same role as the loader field, for EXPAND.
	 */
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Static, so it is shared by every instance in the process and starts out null when the
	 * process starts.
	 */
	private static Playlist				currentPlaylist;
	
	public Audio610198_PlaylistManager() {
		super("Audio610198_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent; the explicit max age overrides the one-day default that onHandleIntent
	 * applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// a max age of 0 accepts a saved playlist of any age
		final Intent intent = new Intent("com.ObviLio.Audio610198.PlaylistManager.action.LOAD", null, context, Audio610198_PlaylistManager.class);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// load and return any playlist with the given filename,
	// unless it is older than the given maximum age (0 for no limit)
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist pl = null;
		// Assigned to the field before open so a cancel arriving during the open can mark this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				// A cancelled open leaves the status at LOADING and returns null; a failed open
				// sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAgeMillis 86400000, a file stamped 3600000 ms before the request is
					// read and FRESH, one stamped 90000000 ms before is STALE and null is
					// returned, and a timestamp in the future gives a negative age, which is also
					// STALE unless the limit is 0.
					final long ageMillis = currentMillis - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						// If read throws, FRESH is never set and the IOException catch records
						// ERROR_LOADING with a null result.
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is its subclass; NOT_FOUND lets PLAYLIST_NOT_LOADED receivers tell a missing
				// file from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;
		// A null playlist, null name or empty name goes straight to ERROR_SAVING without touching
		// the loader.
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
			error = true;
		else {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader alone, so a write in progress
			// is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, so setStatus must run before this; filename and playlist ID
	 * are added only when known.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null)
			intent.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The stored copy is what the static getters read, so other components can follow progress
	 * without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when no status was ever stored; the stored text must be an exact
		// constant name for valueOf.
		SharedPreferences prefs = context.getSharedPreferences("com.ObviLio.Audio610198.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ObviLio.Audio610198.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the write finishes; setStatus is called only from the worker
				// thread, so the blocking stays off the main thread.
				editor.commit();
			}
		}		
	}

	public static String getActionPrefix() { return "com.ObviLio.Audio610198.PlaylistManager."; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled unless a save is under way; a running or
		// pending expand is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	// worker thread: loads, saves or expands the playlist
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// load playlist
			if ("com.ObviLio.Audio610198.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, one day; createLoadIntent always
				// supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist pl = null;
				if ((fileName != null) && !"".equals(fileName)) {
					pl = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (pl != null) {
						AudioService.onPlaylistLoaded(pl);
						// broadcast result of successful loading
						if (pl != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist see the
							// new playlist.
							setCurrentPlaylist(pl);
							loadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// broadcast result of unsuccessful loading
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
						notLoadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.ObviLio.Audio610198.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					final String plID = pl.id;
					// get all sound resources info
					final int files, titles, descriptions, trackTypes;
					// Missing IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for that ID, so callers must supply all four.
					files = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", 0);
					titles = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptions = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypes = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String name = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
					// whether to save playlist after expanding
					final boolean save = !"".equals(name) && intent.getBooleanExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPl = null;
					// A cancel that arrived before this intent started stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						// now expand the playlist with these sound resources
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(files);
								final String[] titlesArray = resources.getStringArray(titles);
								final String[] descriptionsArray = resources.getStringArray(descriptions);
								final String[] trackTypesArray = resources.getStringArray(trackTypes);
								// copy the playlist's settings to the expander
								final Playlist.PlaylistExpander exp = expander;
								exp.files = pl.files;
								exp.titles = pl.titles;
								exp.descriptions = pl.descriptions;
								exp.trackTypes = pl.trackTypes;
								// now expand it
								expandedPl = exp.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checked after building so a cancel during expansion outweighs a built
					// result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					} else if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPl);
						// broadcast result of successful expanding
						if (expandedPl != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.ObviLio.Audio610198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPl);
							expandedIntent.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// save the expanded playlist if requested
						if (save)
							savePlaylist(expandedPl, name);
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// Skipped when CANCELLED_EXPANDING was already reported by the early
						// check, so only one error broadcast goes out.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plID);
					}
				} else {
					// No current playlist: a load has to succeed before expanding.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ObviLio.Audio610198.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING
				// instead.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = getCurrentPlaylist();
				final String fileName = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, fileName);
			} else if ("com.ObviLio.Audio610198.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once; the intent
	 * is still passed to the superclass and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ObviLio.Audio610198.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
