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
 * Runs one action at a time on the IntentService worker thread. Results go out as
 * LocalBroadcastManager broadcasts, so only receivers in this process get them. Each status change
 * is also written to SharedPreferences under "STATUS", so other components can poll it through
 * readStatus.
 */
public class Audio469746_PlaylistManager extends IntentService {

	private static final String ACTIONPREFIX = "com.ObviLio.Audio469746.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED= ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED= ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR= ACTIONPREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.ObviLio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID= "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ObviLio.PlaylistManager.extra.STATUS";
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * This is static, so the playlist outlives the service instance. A successful LOAD or EXPAND
	 * replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates an intent to load the playlist from file storage.
	 * @param context The context initiating the load request.
	 * @param filename Name of the playlist file to load.
	 * @return Intent telling this service to load the playlist.
	 */
	static Intent createLoadIntent(Context context,final String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context,
				Audio469746_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, since loadPlaylist compares ages only when
		// the limit is above 0.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Returns the playlist most recently loaded or expanded.
	 * @return Playlist most recently loaded or expanded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/**
	 * Returns PlaylistStatus corresponding to the most-recently performed action by
	 * {@code Audio469746_PlaylistManager}.
	 * @param context Context from which the method is being called.
	 * @return PlaylistStatus for most-recent PlaylistManager activity.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// The file name must match the one saveStatus writes to, or the status always reads as
		// UNKNOWN.
		SharedPreferences settings = context.getSharedPreferences("com.ObviLio.Audio469746.PlaylistManager",Context.MODE_PRIVATE);
		if ( (settings != null) && (settings.contains("STATUS"))) {
			String key = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(key);
		}
		return ps;
	}
	
	/**
	 * EXPANDING counts as loading because it replaces the loaded playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ( (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may save when it finishes.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ( (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * Returns the prefix shared by the actions and broadcasts of this service,
	 * primarily for interpreting results of onReceive for broadcasts.
	 * @return Action and broadcast prefix to help with BroadcastReceiver.onReceive.
	 */
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}
	
	public Audio469746_PlaylistManager() {
		super(Audio469746_PlaylistManager.class.getSimpleName());
	}

	/**
	 * {@code Audio469746_PlaylistManager} attempts to load the playlist file in the thread.
	 * @param filename Name of playlist file to load.
	 * @param maxAgeMillis Maximum age of playlist file (in millisecs).
	 * @return Loaded playlist object or null if not successful.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before open(), so time spent opening does not add to
				// it.
				long now = System.currentTimeMillis();
				loader.open(this,filename);
				// If open() was cancelled, this returns null and the status stays as the caller set
				// it; if it failed, ERROR_LOADING is set.
				if ( !(loader.isCancelled() || loader.hasFailed()) ) {
					// For example, with a limit of 86,400,000 ms (24 h), a file written 25 h ago
					// has an age of 90,000,000 ms, which is marked STALE and not loaded.
					long fileAge = now - loader.timestamp;
					// A negative age, meaning the file timestamp is later than now, also counts as
					// stale.
					if ( (maxAgeMillis > 0L) && ((fileAge < 0) || (fileAge > maxAgeMillis)) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	};
	
	/**
	 * Saves playlist to file.
	 * @param pl Playlist to be saved.
	 * @param filename Name of file to which to save playlist.
	 */
	private void savePlaylist(Playlist pl,final String filename) {
		// An empty filename is rejected the same way as a null one.
		if ( (pl == null) || (filename == null) || ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a cancel or onDestroy acts on this save.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the current status and stores it as a string in SharedPreferences.
	 * @param status {@code PlaylistStatus} to be written out.
	 */
	private void setStatus(PlaylistStatus status) {
		// Broadcasts report the in-memory copy, and readStatus reports the persisted copy.
		this.status = status;
		saveStatus("STATUS",status);
	}
	
	/**
	 * Notify subscribers that the PLAYLIST_SAVED event has occurred.
	 * @param filename Name of playlist file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Saves supplied status to the SharedPreferences.
	 * @param key Preference key under which the status is saved.
	 * @param status PlaylistStatus string to be saved.
	 */
	private void saveStatus(String key,PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.ObviLio.Audio469746.PlaylistManager",Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status can be read as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Notify subscribers that an error has occurred.  Broadcast filename, playlistId, and status.
	 * PlaylistStatus has the error type.
	 * @param filename Filename of playlist, if concerned with save to or load from file.
	 * @param playlistId PlaylistId of Playlist, if concerned with operating on a Playlist.
	 */
	private void broadcastError(String filename,String playlistId) {
		// EXTRA_STATUS takes the current status, so callers must call setStatus before this.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress
		// runs on.
		if (status != PlaylistStatus.SAVING) {
			if ( (loader != null) && (loader.isRunning()||loader.isPending()) ) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Load provided playlist file, expand currently loaded playlist, or save
	 * currently loaded playlist, optionally saving it after expanding.  The actions
	 * can be cancelled by calling the {@code IntentService} with ACTION_CANCEL.
	 * @param intent Refer to the Intent parameters associated with the
	 * 		supported actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			if (ACTION_LOAD.equals(intent.getAction())) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. createLoadIntent
				// always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if ( (filename == null ) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					Playlist newPlaylist = loadPlaylist(filename,maxAgeMillis);
					// A cancel takes precedence even if a playlist was loaded, and loadedPlaylist
					// is left unchanged.
					if ( (cancelled) || ((loader != null) && (loader.isCancelled()) ) || ((expander != null) && (expander.isCancelled())) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (newPlaylist != null) {
						AudioService.onPlaylistLoaded(newPlaylist);
						if (newPlaylist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
					}
					else {
						// This covers STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS tells
						// receivers which one.
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(intent.getAction())) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else {
					String playlistId = playlist.id;
					// All four ids must name string-array resources; each defaults to 0 when
					// absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(intent.getStringExtra(EXTRA_FILENAME)) && // If saving, must have filename
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					Playlist newPlaylist = null;
					// This catches a cancel that arrived before building began. The check after
					// the build catches one that arrived during it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the state, options,
								// settings and extras of the current one.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					if ( (expander != null) && (expander.isCancelled()) ) { // A cancel operation occurred.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is replaced before savePlaylist runs, so the save writes the
							// expanded playlist.
							loadedPlaylist = newPlaylist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist,filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(intent.getAction())) {
				// A null loaded playlist leaves this as SAVING only briefly, because savePlaylist
				// turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			}
			else if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel operation occurs before the intent is dequeued.  This is a no-op.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A cancel request is handled here right away, since onHandleIntent()
			// only sees it after the action in progress has finished.  The running
			// action stops at its next cancellation check.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Nothing resets this flag, so every later action of this instance reports
				// cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
