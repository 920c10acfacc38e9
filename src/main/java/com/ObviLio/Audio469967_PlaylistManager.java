/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through the static readStatus
 * and is… helpers. The static currentPlaylist is the state shared between requests: a load or
 * expand replaces it, and EXPAND and SAVE read it, so one of those (or setCurrentPlaylist) must
 * run first. CANCEL is acted on in onStartCommand on the main thread, setting volatile flags the
 * worker checks after each long step.
 */
package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469967_PlaylistManager extends IntentService {

	/**
	 * Preferences file where setStatus stores the status under STATUS_KEY and readStatus reads it
	 * back.
	 */
	public static final String PREFS_NAME = "com.ObviLio.Audio469967.PlaylistManager";
	public static final String ACTION_LOAD = "com.ObviLio.Audio469967.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ObviLio.Audio469967.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ObviLio.Audio469967.PlaylistManager.action.SAVE";  
	public static final String ACTION_CANCEL = "com.ObviLio.Audio469967.PlaylistManager.action.CANCEL";  
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ObviLio.Audio469967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ObviLio.Audio469967.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.ObviLio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ObviLio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day, which still fits in int arithmetic; a LOAD intent
	 * gets this when it lacks EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static so it outlives one service instance; written by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander builder = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	public Audio469967_PlaylistManager() {
		
		super("Audio469967_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file loads whatever its
	 * timestamp.
	 */
	static Intent buildLoadIntent(Context context, final String fileName) {
		
		Intent intent = new Intent(Audio469967_PlaylistManager.ACTION_LOAD, null, context, Audio469967_PlaylistManager.class);
		intent.putExtra(Audio469967_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio469967_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale data, missing file or I/O error. Cancel leaves
	 * the status unchanged; the other cases set their own status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxPlaylistAgeMillisecs) {
		
		Playlist playlist = null;
		long curTimeMillisecs, playlistAgeMillisecs;
		
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return playlist;
		}
		try {
			// Time is taken before open, so the age is measured from when the request started.
			curTimeMillisecs = System.currentTimeMillis();
			loader.open(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			playlistAgeMillisecs = curTimeMillisecs - loader.timestamp;
			// Example: max age 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a
			// timestamp in the future (negative age) is stale too, and a max age of 0 or less
			// skips the test.
			if ((maxPlaylistAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxPlaylistAgeMillisecs))) {
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.read(this);
			this.setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		SharedPreferences settings;
		String statusText = null;
		PlaylistStatus status, defaultStatus = PlaylistStatus.UNKNOWN;
		
		settings = context.getSharedPreferences(Audio469967_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings == null) || (!settings.contains(Audio469967_PlaylistManager.STATUS_KEY))) {
			return defaultStatus;
		}
		statusText = settings.getString(STATUS_KEY, defaultStatus.name());
		status = PlaylistStatus.valueOf(statusText);
		
		return status;
	}
	
	/**
	 * Prefix shared by the ACTION_ and BROADCAST_ constants, but not the EXTRA_ ones, which start
	 * differently.
	 */
	public static String getActionPrefix() {
		
		return "com.ObviLio.Audio469967.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		Audio469967_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Bad input reports ERROR_SAVING with an error broadcast; otherwise status goes SAVING, then
	 * SAVED or ERROR_SAVING. The wrapping loader is stored in the field, and onDestroy leaves it
	 * alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		
		if((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field feeds EXTRA_STATUS in broadcasts and the onDestroy check; the preference lets
	 * other components read it.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		putStatus(Audio469967_PlaylistManager.STATUS_KEY, status);
	}
	
	private void broadcastSaved(final String fileName) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(Audio469967_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if(settings == null) {
			return;
		}
		SharedPreferences.Editor settingsEditor = settings.edit();
		if(settingsEditor == null) {
			return;
		}
		settingsEditor.putString(key, status.name());
		// commit writes synchronously, so a readStatus right after setStatus sees the new value.
		settingsEditor.commit();
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the receiver learns the failure reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		
		return Audio469967_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// Must exist before any request is handled, since every broadcast helper sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Cancel on-going work.
		
		if (this.status != PlaylistStatus.SAVING) {	// A save in progress is left to finish.
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;		// Tell the loader we're not interested in its results.
				}
			}
		}
		// The builder is cancelled whatever the status, including during a save.
		if ((builder != null) && ((builder.isRunning()) || (builder.isPending()))) {
			builder.cancel();				// Tell the builder we're not interested in its results.
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		final String fileName;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		final String action;
        // Only LOAD reads this; the default applies when the extra is absent.
        long maxAgeMillisecs = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ((fileName == null) || ("".equals(fileName))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillisecs);
				// onStartCommand may cancel while loadPlaylist runs; this check overrides whatever
				// status loadPlaylist set. The builder field survives from an earlier EXPAND on
				// this instance, so its cancel also counts here.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Without cancellation, a null result carries the status loadPlaylist left, such
				// as STALE or NOT_FOUND, in the not-loaded broadcast.
				if (loadedPlaylist != null) {
					// AudioService is told first; broadcastPlaylistLoaded then replaces
					// currentPlaylist.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					broadcastPlaylistLoaded(fileName, loadedPlaylist);
				}
				else {
					broadcastPlaylistNotLoaded(fileName);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a later change to the static field does not affect this run.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				Playlist playlistToSave = null;
				boolean autoSave = false;
				Resources r;
	    		String[] filesAsArray;
	    		String[] titlesAsArray;
	    		String[] descriptionsAsArray;
	    		String[] trackTypesAsArray;
	    		// An absent extra yields id 0, which getStringArray rejects with
	    		// Resources.NotFoundException.
	    		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name disables autoSave; a null name still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
	    		else if ((r = getResources()) != null) {
					builder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (builder != null) {
						filesAsArray = r.getStringArray(filesResId);
						titlesAsArray = r.getStringArray(titlesResId);
						descriptionsAsArray = r.getStringArray(descriptionsResId);
						trackTypesAsArray = r.getStringArray(trackTypesResId);
			    		// The builder starts from the current playlist's track arrays before
			    		// addTracks adds the resource entries.
			    		builder.files = playlistToExpand.files;
			    		builder.descriptions = playlistToExpand.descriptions;
			    		builder.titles = playlistToExpand.titles;
			    		builder.trackTypes = playlistToExpand.trackTypes;
						playlistToSave = builder.addTracks(filesAsArray, titlesAsArray, descriptionsAsArray, trackTypesAsArray).build();
					}
	    		}
	    		// A cancel from onStartCommand during addTracks or build is caught here.
	    		if (builder != null && builder.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	    		if (playlistToSave != null) {
					// Order: EXPANDED status, AudioService, broadcast (which replaces
					// currentPlaylist), then the optional save under the same file name.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToSave);
					broadcastPlaylistExpanded(playlistToSave);
					if (autoSave) {
						savePlaylist(playlistToSave, fileName);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING for a null
				// playlist or empty name.
				this.setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	private void broadcastPlaylistLoaded(final String fileName, Playlist playlist) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Publishing and replacing the shared playlist happen together, so receivers reading
		// getCurrentPlaylist see this one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistNotLoaded(final String fileName) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as soon as CANCEL arrives, not after queued work, so it can stop
		// a running job. cancelled is not reset anywhere in this class, so later LOAD or EXPAND
		// intents on this instance report cancellation. super still queues the CANCEL intent,
		// which onHandleIntent ignores.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
