package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * background thread.
 */
public class Radio92181_PlaylistManager extends IntentService {

	// PlaylistManager related constants
	public static final String PREFS_FILE = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager";
	/**
	 * The status is persisted rather than only held in a field, so the static queries such as
	 * getStatus can read it without a running service instance.
	 */
	public static final String PREFS_STATUS = "STATUS";

	// Playlist Manager Actions
	public static final String ACTION_LOAD = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.action.CANCEL";

	// Playlist Manager Broadcasts
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev137436.app280188.Radio92181.PlaylistManager.broadcast.ERROR";

	// Playlist Manager Extras
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app280188.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app280188.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app280188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Current playlist and status
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * The worker resets the flag when it reaches the CANCEL intent itself, so only the requests
	 * queued before the cancel are handled with it set.
	 */
	private volatile boolean cancelled;

	// Loader and Expander classes
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio92181_PlaylistManager() {
		super("Radio92181_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IO error. All but a
	 * cancel set a status here; on cancel the status stays whatever the caller set.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		// Load the playlist into memory
		if (loader != null) {
			try {
				// Get the current time
				long now = System.currentTimeMillis();

				// Load the file
				loader.load(this, filePath);

				// Stop if the load was cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(LoadStatus.ERROR_LOADING);
					return null;
				}

				// Determine the age of the file
				long fileAge = now - loader.lastModified;

				// Is this playlist is stale?
				// (Note that if fileAge is negative something is
				// wrong - the system clock has probably been adjusted.)
				if(maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(LoadStatus.STALE);
					return null;
				}

				// Convert to a Playlist instance
				playlist = loader.readPlaylist(this);

				// Any playlist returned is valid
				setStatus(LoadStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFS_STATUS)) {
				String strStatus = prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// LoadStatus constant.
				status = LoadStatus.valueOf(strStatus);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		// A null playlist, or a null or empty path, skips saving and falls through to the
		// ERROR_SAVING report below.
		if(playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(LoadStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filePath);
				setStatus(LoadStatus.SAVED);

				Intent bi = new Intent();
				bi.setAction(BROADCAST_PLAYLIST_SAVED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_FILENAME, filePath);
				sendBroadcast(bi);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Also reached after an IOException from save, because only the success path returns
		// early.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	private void setStatus(LoadStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows is sent.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());

		if(fileName != null) {
			bi.putExtra(EXTRA_FILENAME, fileName);
		}

		if(playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(bi);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return  status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return  status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any in-progress load
		if(status != LoadStatus.SAVING) {
			if(loader != null) {
				if(loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// Cancel any in-progress playlist expansion
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(LoadStatus.LOADING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int
				// arithmetic before widening to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// Load the requested playlist model
				if(filePath != null && !"".equals(filePath)) {
					Playlist playlist = loadPlaylist(filePath, maxAge);

					// Report an error instead if this load was cancelled
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					// Send broadcast indicating that the playlist was successfully loaded or not loaded
					else if(playlist != null) {
						if(playlist != null) {
							// Send broadcast indicating that playlist was loaded
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is set before the broadcast so receivers can
							// read it through getCurrentPlaylist.
							currentPlaylist = playlist;

							bi.putExtra(EXTRA_FILENAME, filePath);
							sendBroadcast(bi);
						}
					}
					else {
						// Send broadcast indicating that playlist was not loaded
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra(EXTRA_STATUS, status.name());
						bi.putExtra(EXTRA_FILENAME, filePath);
						sendBroadcast(bi);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the current base playlist
				setStatus(LoadStatus.EXPANDING);

				// The current playlist showing tracks which can be expanded
				Playlist baseModel = currentPlaylist;
				if(baseModel != null) {
					String playlistId = baseModel.id;

					// The expanded playlist
					Playlist model = null;

					// Get the resource IDs
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes the empty-string test here. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the current playlist model
					if(cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(baseModel != null) {
						Resources res = getResources();
						if(res != null) {

							// Create a playlist expander
							expander = new Playlist.PlaylistExpander(baseModel.id, baseModel.name);
							if(expander != null) {
								// Load the arrays into the expander
								String[] files = res.getStringArray(filesArrayResId);
								String[] titles = res.getStringArray(titlesArrayResId);
								String[] descs = res.getStringArray(descriptionsArrayResId);
								String[] types = res.getStringArray(trackTypesArrayResId);

								expander.title = baseModel.title;
								expander.description = baseModel.description;
								expander.author = baseModel.author;
								expander.imageUrl = baseModel.imageUrl;

								// Run the expander and retrieve the playlist
								model = expander.expand(files, titles, descs, types).toPlaylist();
							}
						}
					}

					// Report an error instead if this expansion was cancelled
					if(expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// Send broadcast indicating that model created or not created
					else if(model != null) {
						setStatus(LoadStatus.EXPANDED);

						if(model != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so receivers see the expanded playlist.
							currentPlaylist = model;

							bi.putExtra(EXTRA_PLAYLIST_ID, model.id);
							sendBroadcast(bi);
						}

						if(saveAfterExpanding) {
							savePlaylist(model, filePath);
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand. The intents queued before this one
				// have been handled as cancelled, so later ones start afresh.
				cancelled = false;
				expander = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is set first so that a load finishing between these steps is still
				// reported as cancelled.
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// The cancel intent is still queued by super and reaches onHandleIntent, where it clears
		// the flag.
		return super.onStartCommand(intent, flags, startId);
	}

}
