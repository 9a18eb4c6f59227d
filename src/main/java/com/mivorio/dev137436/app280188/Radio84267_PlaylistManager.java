/*
 * An IntentService that loads, expands and saves playlists, handling LOAD, EXPAND, SAVE and CANCEL
 * intents one at a time on its worker thread. Each outcome goes out as a broadcast, and each
 * status is written to shared preferences so other components can read it through the static
 * getters without holding the service. LOAD reads a file through a PlaylistLoader and stores the
 * result in the static current playlist. EXPAND builds a new playlist from that current playlist
 * plus four string-array resources, and SAVE writes it out, so both need an earlier successful
 * load or setCurrentPlaylist. CANCEL is acted on at once in onStartCommand on the main thread, and
 * the volatile fields carry that cancellation to the worker.
 */
package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  This service loads, expands and saves playlists.
 */

public class Radio84267_PlaylistManager extends IntentService {
 
    /**
     * Loader from the latest load or save, replaced on each call; onStartCommand and onDestroy
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander from the latest EXPAND; cancelled from the main thread and cleared when a CANCEL
     * intent reaches the worker.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread; onHandleIntent checks it on the worker thread. It
     * is reset when the worker reaches that CANCEL intent.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; set only by a successful load or expand (or
     * setCurrentPlaylist) and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio84267_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio84267_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status; returns UNKNOWN when the preferences or the STATUS key are
     * absent.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus ret = LoadStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            ret = LoadStatus.valueOf(settings.getString(STATUS, LoadStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load or save still in progress when the service is destroyed is marked cancelled, but
        // not while the status is SAVING, so a save is left to finish.
        if (status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxage;

        // There is nothing to handle without an intent.
        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the work starts, so isLoadingOrExpanding reports it
            // while the file is read.
            setStatus(LoadStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxage = intent.getLongExtra(EXTRA_MAXAGE_MILLISECS, DEFAULT_MAXAGE_MILLISECS);
            // An empty or missing filename fails at once with ERROR_LOADING; a null filename
            // leaves the extra out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxage);
                // Cancellation is checked before the result, so a playlist loaded while a CANCEL
                // arrived is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent iResult = new Intent();
                    iResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    iResult.addCategory(Intent.CATEGORY_DEFAULT);
                    iResult.putExtra(EXTRA_STATUS, status.name());
                    iResult.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(iResult);
                } else {
                    if (playlist != null) {
                        Intent iResult = new Intent();
                        iResult.setAction(BROADCAST_PLAYLIST_LOADED);
                        iResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers can read
                        // it at once through getCurrentPlaylist; the status stays FRESH from
                        // loadPlaylist.
                        setCurrentPlaylist(playlist);
                        iResult.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(iResult);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            Playlist playlist = null;
            boolean save = false;
            Playlist cp = getCurrentPlaylist();
            if (cp == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistID = cp.id ;
                Resources res;
                // Each resource ID defaults to 0 when its extra is absent; the four are read
                // together below and passed to expand in this order.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag; a null filename passes this
                // check, and savePlaylist then ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A CANCEL seen by onStartCommand while this intent waited in the queue skips the
                // expansion entirely.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (cp == null || (res = getResources()) == null) {
                    // Should never happen....
                } else {
                    // The expander is seeded with the current playlist's id and name, then its
                    // metadata is copied across.
                    playlistExpander = new Playlist.PlaylistExpander(playlistID, cp.name);
                    if (playlistExpander != null) {
                        String[] fileArray = res.getStringArray(filesResID);
                        String[] titlesArray = res.getStringArray(titlesResID);
                        String[] descrArray = res.getStringArray(descrResID);
                        String[] trackTypesArray = res.getStringArray(trackTypesResID);
                        playlistExpander.title = cp.title;
                        playlistExpander.description = cp.description;
                        playlistExpander.author = cp.author;
                        playlistExpander.imageUrl = cp.imageUrl;
                        playlist = playlistExpander.expand(fileArray, titlesArray, descrArray, trackTypesArray).toPlaylist();
                    }
                }
                // An expander cancelled during expand discards its result, even a non-null one,
                // and the error carries the id of the playlist it started from.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist == null){
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    // EXPANDED is persisted before the broadcast; if saving follows, savePlaylist
                    // moves it on, so a successful expand-and-save ends as SAVED.
                    setStatus(LoadStatus.EXPANDED);
                    if (playlist != null) {
                        Intent iResult = new Intent();
                        iResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        iResult.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        iResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(iResult);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
           } else if (ACTION_SAVE.equals(action)) {
            // A null current playlist or an empty filename ends as ERROR_SAVING inside
            // savePlaylist.
            setStatus(LoadStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // onStartCommand handles cancelling. The intents queued before this one have been
            // handled as cancelled, so later ones start afresh.
            cancelled = false;
            // Dropping the finished expander keeps onDestroy and a later CANCEL from acting on it.
            playlistExpander = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy; acting here lets a cancel
        // reach the running operation instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any loader or expander that is
            // still unfinished.
            stopSelf();
        }
        // The super call still queues the CANCEL intent, and onHandleIntent then clears the flag.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the given file.
     *
     * Returns null if the file is missing, stale or could not be read.
     * This does not call broadcastError; it only sets the status.
     */

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long dateSaved;
                long now;

                // The time is taken before reading, so time spent loading does not count toward
                // the file's age.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancel without a failure leaves the status unchanged; the caller detects the
                // cancel itself.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Nothing loaded
                    if (playlistLoader.isFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    dateSaved = playlistLoader.lastModified;
                    // A maxAge of 0 or less disables the check, and a save date in the future
                    // counts as stale; e.g. with maxAge 86400000 a file saved 25 h ago has an age
                    // of 90000000, which is over the limit, so the result is STALE and null.
                    if (maxAge > 0L && ((now - dateSaved) < 0L || (now - dateSaved) > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // The playlist is read only here, once the file is known to be fresh.
                        ret = playlistLoader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException x) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Saves a playlist to the given file.
     *
     * Broadcasts BROADCAST_PLAYLIST_SAVED on success, or an error otherwise.
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // With nothing to save or no target, no loader is created; ERROR_SAVING is broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replacing the field lets onDestroy see this saver; the SAVING status makes onDestroy
            // leave it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED and the broadcast follow only when save returns without an exception.
                setStatus(LoadStatus.SAVED);
                Intent iResult = new Intent();
                iResult.setAction(BROADCAST_PLAYLIST_SAVED);
                iResult.addCategory(Intent.CATEGORY_DEFAULT);
                iResult.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(iResult);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the processing status of this class and stores it in the shared preferences.
     */

    private void setStatus(LoadStatus newStatus) {
        // The field is set first so that a broadcastError call right after sees the new status;
        // commit writes synchronously, so getStatus sees it as soon as this returns.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a generic error message.
     */

    private void broadcastError(String filename, String playlistID) {
        Intent iResult = new Intent();
        iResult.setAction(BROADCAST_ERROR);
        iResult.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling here, so EXTRA_STATUS carries the cause; the
        // filename and id are added only when non-null.
        iResult.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            iResult.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            iResult.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(iResult);
    }

    /**
     * @return true if expanding.
     */

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * @return true if loading or expanding.
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted value, so any component can call this without a service instance.
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * @return true if saving or expanding.
     */

    static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Name of the preferences file; STATUS is the single key holding a LoadStatus name.
     */
    public static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager";
    public static final String STATUS = "STATUS";
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.broadcast.ERROR";
    // Intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app280188.Radio84267.PlaylistManager.action.CANCEL";
    // Intent extras (for intent actions)
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RES_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app280188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Intent extras (for broadcasts)
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app280188.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app280188.PlaylistManager.extra.PLAYLIST_ID";
    // Other extras
    public static final String EXTRA_MAXAGE_MILLISECS = "com.mivorio.dev137436.app280188.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extra constants
    public static final long DEFAULT_MAXAGE_MILLISECS = 86400000;
 }
