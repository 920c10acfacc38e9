/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, where they flag the
 * running loader or expander. Every status change goes through setStatus, which keeps it in a
 * field and in shared preferences, so the static is-queries can read it from any component. A
 * loaded or expanded playlist is held in the static currentPlaylist, and expand and save later
 * work on that, so a load (or setCurrentPlaylist) must come first. Results reach AudioService
 * through its static callbacks and reach other components through local broadcasts.
 */
package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ObviLio.Playlist.PlaylistExpander;
import com.ObviLio.Playlist.PlaylistLoader;
import com.ObviLio.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600683380_cad211c14f_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it with a new loader.
	 */
	private volatile PlaylistLoader playlistStore;
	/**
	 * Set only by an expand and kept afterwards, so later loads in the same instance still check
	 * this expander's cancelled flag.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance; expand and save read it, while load and
	 * expand write it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast put its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1600683380_cad211c14f_PlaylistManager() {
		super("Audioplayer_1600683380_cad211c14f_PlaylistManager");
	}
	
	/**
	 * Builds a load request with max age 0, which turns the staleness check off; a load intent
	 * without that extra gets the 24-hour default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600683380_cad211c14f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private static final String EXTRA_FILENAME = "com.ObviLio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ObviLio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String AUDIOPLAYER_PACKAGE_NAME = "com.ObviLio.Audioplayer_1600683380_cad211c14f";
	/**
	 * The prefix is a compile-time constant, so it already has its value when the static
	 * initializers below call this method.
	 */
	public static String getActionPrefix() {
		return AUDIOPLAYER_PACKAGE_NAME + ".PlaylistManager.";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Broadcast actions are package-visible so receivers in this package can match them; each is
	 * sent with CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Name of the shared-preferences file holding the last status, stored under STATUS_KEY as the
	 * enum constant's name.
	 */
	private static final String STATUS_FILENAME = AUDIOPLAYER_PACKAGE_NAME + ".PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and passes the age
	 * check; otherwise returns null. A STALE, NOT_FOUND or ERROR_LOADING status is set here; on a
	 * silent cancel the caller's LOADING status stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new PlaylistLoader();
		if (playlistStore == null)
			return null;
			
		try {
			// Taken before open, so the time spent opening does not count toward the age.
			long now = System.currentTimeMillis();
			playlistStore.open(this, filename);
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				// Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
				// 90000000, which is over maxAge, so the result is STALE; a timestamp in the
				// future gives a negative age and is also STALE.
				long age = now - playlistStore.timestamp;
				// A maxAge of 0 or less disables the staleness check
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// The file is read only once the age check passes, so a stale file is never
					// parsed.
					Playlist playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
			} else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Writes the playlist through a fresh loader and reports either SAVED with a saved broadcast
	 * or ERROR_SAVING with an error broadcast; a null playlist or a null or empty filename fails
	 * at once.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		
		// SAVING is set here as well as by ACTION_SAVE because the expand-then-save path reaches
		// this method directly; while it holds, onDestroy leaves the loader uncancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
			
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	/**
	 * Field first, then preferences, so a broadcastError sent right after carries the same value
	 * that other components read through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * reference to the service; with no file or no key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusFile = context.getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if (statusFile != null && statusFile.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(statusFile.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences statusFile = getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if (statusFile == null)
			return;
		SharedPreferences.Editor editor = statusFile.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the worker thread moves to
		// its next step.
		editor.commit();
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status field, so every caller sets the failure status before calling
	 * this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	
		// onCreate runs before any intent is delivered, so the broadcast helpers find the manager
		// already set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks a running or pending loader cancelled unless a save is in progress, and cancels a
		// running or pending expander.
		if (((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))) {
			playlistStore.state = FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null)
					playlistStore.state = FileState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on and queued; a cancel that later
		// reaches onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check so isLoading reports true as soon as
				// handling starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked even when a playlist came back, so a cancel that arrived during the load
				// discards the result; the expander check uses whatever expander an earlier expand
				// left in this instance.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before sendBroadcast, so a receiver calling
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist input = currentPlaylist;
				if (input == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = input.id;
				
				// Each of the four ids must name a string-array resource, since getStringArray is
				// called on all of them; each defaults to 0 when absent.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent filename is null, which passes the empty-string test, so save can be
				// true; savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, input.id);
					return;
				} else if (input != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the input playlist's id, name and track arrays;
						// addTracks then gets the four resource arrays, and build returns the new
						// playlist.
						playlistExpander = new PlaylistExpander(input.id, input.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] types = resources.getStringArray(typesId);
							playlistExpander.files = input.files;
							playlistExpander.trackTypes = input.trackTypes;
							playlistExpander.titles = input.titles;
							playlistExpander.descriptions = input.descriptions;
					        playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// Checked after build, so a cancel that lands while expanding drops the built
				// playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// On success the order is EXPANDED status, AudioService callback, currentPlaylist
				// update and broadcast, then the optional save, which sends its own saved or error
				// broadcast.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
			
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
		    		if (save) {
		    			savePlaylist(playlist, filename);
		    			return;
		    		}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}		
	}
}
