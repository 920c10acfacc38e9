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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. The current
 * status is also written to shared preferences, so other components can read it through the static
 * helpers without binding. CANCEL is acted on in onStartCommand, which runs before the intent is
 * queued.
 */
public class Audio459086_PlaylistManager extends IntentService {
	
	// Intent actions and extras
	static final String ACTION_PREFIX =
			"com.ObviLio.Audio459086.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras use a prefix without the "Audio459086." part
	static final String EXTRA_PREFIX = "com.ObviLio.PlaylistManager.";
	static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String PREFS_NAME = "com.ObviLio.Audio459086.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * These four fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	// The playlist currently loaded by this service
	private static Playlist loadedPlaylist;
	

	public Audio459086_PlaylistManager() {
		super("Audio459086_PlaylistManager");
	}

	/**
	 * Creates an intent that gets the PlaylistManager service to load a playlist
	 *
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistLoadIntent =
				new Intent(Audio459086_PlaylistManager.ACTION_LOAD, null, context, Audio459086_PlaylistManager.class);
		playlistLoadIntent.putExtra(Audio459086_PlaylistManager.FILENAME, filename);
		// A max age of zero makes the service load the file regardless of its age
		playlistLoadIntent.putExtra(Audio459086_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		return playlistLoadIntent;
	}
	

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, and sets the matching
	 * status for each except cancellation. The caller hands a loaded playlist to AudioService
	 * unless the request was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before opening, so time spent opening the file does not add to its
			// age.
			long currentTime = System.currentTimeMillis();
			fileLoader.open(this, filename);
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				// Nothing is loaded if opening the file was cancelled or failed
				playlist = null;
				if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// A zero or negative max age loads the file regardless of its age.  Otherwise a
				// file older than the max age, or dated in the future, is stale and not loaded
				long fileAge = currentTime - fileLoader.timestamp;
				// Example: with the default max age of 86,400,000 ms, a file saved 25 hours ago
				// has an age of 90,000,000 ms and is STALE.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = fileLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;	
	}
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio459086_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusString = "";
			if (prefs.contains(STATUS_PREF)) {
				statusString = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				retValue = PlaylistStatus.valueOf(statusString);
			}
		}
		return retValue;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	
	/**
	 * A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast instead
	 * of a write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Keeps the in-memory copy for broadcasts and persists the status for readers outside this
	 * service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_PREF, newStatus);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(Audio459086_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra carries the current status name, so setStatus must be called before this.
	 * Filename and ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, and also as saving below, because an expansion can be followed
	 * by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/** Called when the service is created. */
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the service is destroyed. */
	@Override
	public void onDestroy() {
		// Stop a running file operation unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isRunning() || fileLoader.isPending()) {
					// The loader state is set directly so the running open or read notices the
					// cancellation.
					fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		// Stop a running expansion
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Called when the service is started with an Intent.  Loads a playlist from a file,
	 * expands the loaded playlist from resource arrays, or saves it to a file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// A missing extra defaults to 24 hours (1000 * 60 * 60 * 24 = 86,400,000 ms).
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The cancelled flag is never reset. After one CANCEL, every later load in
					// this service instance reports CANCELLED_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check if loading was aborted
					if (cancelled
						|| (fileLoader != null && fileLoader.isCancelled())
					    || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						AudioService.onPlaylistLoaded(playlist);
						// The broadcast is sent only if the playlist was successfully loaded
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is stored before broadcasting, so receivers that
							// call getLoadedPlaylist get it.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(FILENAME, filename);
							loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						notLoadedIntent.putExtra(STATUS, status.name());
						notLoadedIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The most recently loaded playlist is the one that gets expanded
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The ID is kept here so the error broadcasts below still name the playlist.
				String compactPlaylistId = playlistToExpand.id;
				// All four resource IDs must be supplied. A missing extra gives 0, which is not a
				// valid resource ID for getStringArray.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				boolean saveAfterExpanding = false;
				// Save afterwards only if asked to and the filename isn't empty
				if (!"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Use the same ID and name as the original playlist
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.files = playlistToExpand.files;
							expander.titles = playlistToExpand.titles;
							expander.descriptions = playlistToExpand.descriptions;
							expander.trackTypes = playlistToExpand.trackTypes;
							// Add the tracks from the resource arrays and build the expanded playlist
							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Check if expansion was aborted
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compactPlaylistId);
					return;
				} 
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// The broadcast is sent only if the playlist was successfully expanded
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers and the optional save see the
						// expanded playlist.
						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, compactPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If there is no loaded playlist or no filename, savePlaylist overwrites this with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy. Setting the flags here lets
		// the running load or expansion see the cancel.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start ID ends the service even if other start requests are
				// still queued.
				stopSelf();
			}
		}
		
	    // The CANCEL intent still goes to super and is queued. When it reaches onHandleIntent, it
	    // does nothing there.
	    return super.onStartCommand(intent,flags,startId);
	}
}
