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
 * An {@link IntentService} subclass for managing {@link Playlist}s.  This service has methods for
 * loading a Playlist object from a file, expanding it with items from the resources, saving a
 * Playlist object to a file, etc.  At any time, only one {@link Playlist} can be managed by this 
 * service.
 */
public class Audio469751_PlaylistManager extends IntentService {

	/**
	 * Actions for calling this service
	 **/
	private static final String ACTION_PREFIX = "com.ObviLio.Audio469751.PlaylistManager.";
	/**
	 * Cancel requests are acted on in onStartCommand on the main thread, so they do not wait
	 * behind queued work. onHandleIntent ignores them.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Extra data keys for requests/intents/etc.
	 **/
	private static final String EXTRA_PREFIX = "com.ObviLio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Carries the name of the status at the moment of the broadcast, so receivers can tell why an
	 * operation ended.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX	+ "STATUS";

	/**
	 * Actions for receivers
	 **/
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences for holding state information that needs to be persisted between calls to 
	 * Audio469751_PlaylistManager
	 **/
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Holds the enum constant name. readStatus passes it to valueOf, so a stored string that
	 * matches no constant throws IllegalArgumentException.
	 */
	private static final String PREFERENCES_OPERATION_STATUS = "STATUS";	

	/**
	 * Version of the playlist in memory.
	 **/
	private static Playlist sharedPlaylist;

	/**
	 * Loader/expander for retrieving playlists and their sound files
	 **/
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so every later load or expand handled by this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor is invoked by the system
	 */
	public Audio469751_PlaylistManager() {
		super("Audio469751_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Composes an {@link Intent} for invoking this service in order to load a playlist
	 * 
	 * @param context the context of the caller
	 * @param fileName the playlist file to load
	 * @return an {@link Intent} for invoking this service
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio469751_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so the playlist outlives a single service instance and is shared with its callers.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}

	/**
	 * Gets the status after the latest activity performed by this service.
	 * 
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ((settings != null) && settings.contains(PREFERENCES_OPERATION_STATUS)) {
			String statusName = settings.getString(PREFERENCES_OPERATION_STATUS, 
				PlaylistStatus.UNKNOWN.name());

			// Throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Tells if the stored status means that the service is in the process of expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells if the stored status means that the service is in the process of loading or expanding a 
	 * playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * Tells if the stored status means that the service is in the process of saving or expanding a 
	 * playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {	

		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		/**
		 * Cancel any work that is still in progress
		 **/
		if (status != PlaylistStatus.SAVING) {
			// Skipped while saving so a shutdown does not cancel a write in progress. The expander
			// below is cancelled regardless.
			if ((loader != null) 
			&&  (loader.isPending() ||  loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if ((expander != null) 
		&&  (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {				

		// A null intent is ignored and leaves the stored status unchanged.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// Set before validation so that the error path below overwrites it with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Used only when the extra is absent: 86400000 ms is 24 hours.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				86400000L);
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was returned.
			if ( cancelled
			|| ((loader   != null) && loader.isCancelled())
			|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist != null) {	
				AudioService.onPlaylistLoaded(playlist);
				if (playlist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers read the new playlist.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {						
				// The status extra is the last one loadPlaylist set, for example STALE, NOT_FOUND
				// or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot taken here, so a concurrent setSharedPlaylist does not change what gets
			// expanded.
			Playlist oldPlaylist = sharedPlaylist;

			/**
			 * Check that there's a playlist in memory that can be expanded
			 **/
			if (oldPlaylist != null) {				

				String playlistId = oldPlaylist.id;					
				// All four IDs must be supplied. A missing one defaults to 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				int filesResId  	  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId 	  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check, and the later save then ends in
				// ERROR_SAVING.
				boolean saveAfterExpanding = 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
				Playlist newPlaylist = null;

				/**
				 *  Check to see if we got cancelled while waiting to run our task						
				 */
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null) {

					// Get a reference to the resources
					Resources resources = getResources();	
					if (resources != null) {

						// Create a playlist builder
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {

							// Pull item info arrays out of the resources
							String[] files   	    = resources.getStringArray(filesResId);
							String[] titles 	    = resources.getStringArray(titlesResId);
							String[] descriptions   = resources.getStringArray(descriptionsResId);
							String[] trackTypes     = resources.getStringArray(trackTypesResId);

							expander.files  = oldPlaylist.files;
							expander.titles       = oldPlaylist.titles;
							expander.descriptions 	      = oldPlaylist.descriptions;
							expander.trackTypes   = oldPlaylist.trackTypes;

							newPlaylist = expander.addTracks(files, titles, descriptions, 
									trackTypes)
									.build();
						}
					}
				}				
				// Cancellation outranks a built playlist, as in the load path.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the expanded playlist before sharedPlaylist is
					// swapped.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the stored status then moves on to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever is in memory. With no shared playlist this ends in ERROR_SAVING.
			savePlaylist(sharedPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * The IntentService framework calls this when it receives a request to perform one of its 
	 * operations.  Also called to handle the cancelling of the service's operation in progress.
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread, so the running loader or expander is cancelled at once.
		if (   (intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	} 

	/**
	 * Load a playlist from the given file
	 * 
	 * @param fileName
	 * @param maxAgeMillisecs
	 * @return the loaded playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {	

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();	// Playlist load task
		PlaylistStatus newStatus;
		if (loader != null) {
			try {
				// Captured before loading, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				loader.open(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: max age 86400000 and a timestamp 25 h old give an age of 90000000,
					// which is STALE. A negative age, meaning a timestamp in the future, is also
					// STALE.
					long playlistAge = now - loader.timestamp;
					if ((maxAgeMillisecs > 0)
					&& ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
					}
					else {
						// Only a fresh playlist is returned. A stale one yields null.
						playlist = loader.read(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the given {@link Playlist} object to a file
	 * 
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {	
		boolean error = false;

		/**
		 * Check that we have a playlist to save and a file to save it to.
		 **/
		if ((playlist != null)
		&&  (fileName != null)
		&&  !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field. onDestroy's SAVING check is what keeps this write from
			// being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);	// Playlist save task

			/**
			 * Write the playlist to the given file
			 **/
			if (loader != null) {
				try {
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					// Sent only after SAVED is stored, so receivers that call readStatus see the
					// final state.
					broadcastPlaylistSaved(fileName);

				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}	
			}
		}
		else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Save the status of the current operation in a shared preference
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept both in memory for broadcasts and in preferences so that other components can read
		// it through readStatus.
		this.status = status;

		putStatus(PREFERENCES_OPERATION_STATUS, status);
	}

	/**
	 * Tell the requesting activity that the playlist has been saved.
	 *
	 * @param fileName
	 */
	private void broadcastPlaylistSaved(String fileName) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save a key-value pair to a shared preferences file
	 */
	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Tell the requesting activity about a problem
	 *
	 * @param fileName the file name
	 * @param playlistId the ID of the playlist being manipulated
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the current status field, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
