/*
 * Background worker that loads, expands and saves one shared playlist, handling LOAD, EXPAND, SAVE
 * and CANCEL intents one at a time on the IntentService thread. Each step records a LoadStatus
 * both in a field and in private shared preferences, so other components read progress through the
 * static getStatus helpers, and results go out as broadcasts. The loaded or expanded playlist sits
 * in a static cache that EXPAND and SAVE work from, so a LOAD must succeed before them. CANCEL is
 * acted on in onStartCommand on the main thread, which marks the running loader or expander
 * cancelled.
 */
package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast5862_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and static callers; replaced only after a successful load or
     * expansion, and read by EXPAND and SAVE.
     */
    private static Playlist cachedPlaylist = null;
    private static final String PREFS_QUALIFIER = "com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * These three are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand, and reset when the worker reaches that CANCEL intent.
     */
    private volatile boolean cancelled;

    public Podcast5862_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast5862_PlaylistManager");
    }

    static Playlist getCachedPlaylist() {
        return Podcast5862_PlaylistManager.cachedPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is fresh; every other outcome returns null
     * with the reason left in the status. A maxAge of zero or less turns the age check off. With
     * maxAge one day (86,400,000 ms) and a file modified two days earlier, fileAge is 172,800,000,
     * so the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the load's own duration does not count toward the
                // file's age.
                long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = nowMilliSecs - loader.lastModified;
                    // A negative age means a modification time later than now, which is also
                    // treated as stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none was stored; a stored name
     * that is not a LoadStatus constant makes valueOf throw.
     */
    static LoadStatus getStatus(ContextWrapper ctxWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_QUALIFIER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = LoadStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        LoadStatus status = getStatus(ctxWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        LoadStatus status = getStatus(ctxWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static void setCachedPlaylist(Playlist playlist) {
        Podcast5862_PlaylistManager.cachedPlaylist = playlist;
    }

    /**
     * On success sets SAVED, broadcasts PLAYLIST_SAVED with the file name and returns early; a
     * null playlist, a null or empty name or an IOException fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        if (playlist != null && saveFileName != null && !"".equals(saveFileName)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFileName);
                setStatus(LoadStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", saveFileName);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(saveFileName, null);
    }

    /**
     * The field is updated first for broadcastError, then the name is committed synchronously so a
     * getStatus call made after this returns sees it.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_QUALIFIER, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status before calling; file name
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String expandedListId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", fileName);
        if (expandedListId != null)
            broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.PLAYLIST_ID", expandedListId);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loading or saving loader is marked cancelled on destroy, except while the status is
        // SAVING, when it is left untouched.
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before any work so isLoadingOrExpanding reports it while the
                // file is read; with no MAX_AGE extra the age limit is one day.
                setStatus(LoadStatus.LOADING);
                final String loadFileName = intent.getStringExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (loadFileName == null || "".equals(loadFileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(loadFileName, maxAgeMillis);
                    // Cancellation is checked after loading and overrides whatever status
                    // loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is filled before the broadcast is sent, so receivers
                                // can read it through getCachedPlaylist; the status stays FRESH.
                                Podcast5862_PlaylistManager.cachedPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", loadFileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra carries loadPlaylist's reason, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME", loadFileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expand the cached playlist
                Playlist playlist = Podcast5862_PlaylistManager.cachedPlaylist;

                // EXPAND needs a cached playlist from an earlier LOAD; without one it reports
                // ERROR_EXPANDING with no extras.
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Get input data resource IDs
                    final String expandedPlaylistId = playlist.id;
                    // Each id must name a string-array resource for getStringArray below; an
                    // absent extra yields 0.
                    final int contentRefsId = intent.getIntExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleRefsId = intent.getIntExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionRefsId = intent.getIntExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeRefsId = intent.getIntExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty name; a null name
                    // passes this check and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean shouldSave = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL arriving before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] contentRefs = res.getStringArray(contentRefsId);
                                    final String[] titleRefs = res.getStringArray(titleRefsId);
                                    final String[] descriptionRefs = res.getStringArray(descriptionRefsId);
                                    final String[] typeRefs = res.getStringArray(typeRefsId);
                                    expander.title = playlist.title;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    playlist = expander.expand(contentRefs, titleRefs, descriptionRefs, typeRefs).toPlaylist();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // Cancellation during expansion is checked before success, so a cancelled run
                    // never replaces the cache.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast5862_PlaylistManager.cachedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
            } else if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever is cached; with an empty cache savePlaylist reports ERROR_SAVING.
                savePlaylist(Podcast5862_PlaylistManager.cachedPlaylist,
                        intent.getStringExtra("com.mivorio.dev137436.app280188.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand. The intents queued before this one
                // have been handled as cancelled, so later ones start afresh.
                cancelled = false;
                // Without clearing the expander, a later LOAD would still see the old cancelled
                // expander and report CANCELLED_LOADING.
                expander = null;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker sees it, so CANCEL can
     * mark an in-progress load or expansion cancelled at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
