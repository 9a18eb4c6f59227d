/*
 * Keeps an in-memory audio cache keyed by source URI and serves it to bound clients through a
 * ServiceBinder. It also runs downloads, saves and loads by starting the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services with intents. Their results come back as
 * broadcasts to three receivers registered in onCreate; each result updates the cache and is sent
 * on again under the AudioCache action names. savingFile and loadingFile mark the save or load in
 * flight so repeat requests are dropped, loadedFile names the file whose contents are in memory,
 * and pendingFile holds a file to load once the current save ends. A finished load replaces the
 * cache object and reattaches the status listener; onDestroy saves the loaded file and then drops
 * the cache, after which the AudioCache getters return defaults.
 */
package com.mivorio.dev137436.app280188;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app280188.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by forwarding to the cache field, so bound clients and the service's own
 * receivers read and change the same items.
 */
public class AudioCacheService extends Service implements AudioCache {
	
	/**
	 * Empty until a LOADED broadcast matches loadingFile; switchCacheFile loads directly while it
	 * is empty, and onDestroy saves back to it.
	 */
	private String loadedFile = "";
	/**
	 * Set by switchCacheFile and consumed by the saver receiver after any save outcome, which
	 * starts the load of this file.
	 */
	private String pendingFile = "";	
	
	private boolean saving;
	/**
	 * Name of the save in flight; saveCache drops a second request for the same name, and only
	 * saver broadcasts whose FILENAME equals it are handled. saving is kept in step with it.
	 */
	private String savingFile;
	
	private boolean loading;
	/**
	 * Name of the load in flight, guarded the same way against repeat requests and used to match
	 * loader broadcasts; loading is kept in step with it.
	 */
	private String loadingFile;
	
	private final Handler handler = new Handler();
	
	/**
	 * All AudioCache calls go to this object; a LOADED broadcast replaces it wholesale, and
	 * onDestroy sets it to null.
	 */
	private AudioCache cache = new AudioCacheMap();
	/**
	 * Holds a single bound-client listener; a later setListener call replaces it, and null turns
	 * forwarding off.
	 */
	private StatusListener listener;
	
	/**
	 * Each receiver is null while unregistered; onCreate registers only the null ones and
	 * onDestroy unregisters and clears them, so each is registered at most once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	@Override
	public void onCreate() {
		// A new map is created when the field is null or is the DEFAULT_CACHE instance, so the
		// listener set below goes on a map of this service's own.
		if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) {
			cache = new AudioCacheMap();			
		}
		// Forward status changes as broadcasts and to the bound listener.
		cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(String fromUri, CacheState status) {
				broadcastStatus(fromUri, status);
				if (listener != null)
					listener.onStatusChanged(fromUri, status);
			}			
		});
		if (downloaderReceiver == null) {
			// An intent's categories must all appear in its filter, so adding CATEGORY_DEFAULT
			// lets result broadcasts that carry that category match.
			final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app280188.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.ERROR");		
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloadFilter);
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// A new service starts with no save in flight; the empty savingFile lets the first
				// saveCache call through.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				// Likewise an empty loadingFile lets the first loadCache call through.
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// From API 33 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts from this app;
		// older versions use the form without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so helper results that arrive later no longer touch the cache, and
		// savingFile is reset so the saveCache call below is not dropped as a repeat.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Must run before cache is set to null, because saveCache returns at once when there is no
		// cache.
		saveCache(loadedFile);
		if (cache != null) {
			// Detaches the forwarding listener so later status changes on this map no longer reach
			// the service or its client.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients get this service as an AudioCache through the binder and reach the delegating
		// methods below.
		return new ServiceBinder<AudioCache>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public final void setPosition(final String fromUri, final int position) {
		// These setters forward to cache and do nothing once onDestroy has set it to null.
		if (cache != null)
			cache.setPosition(fromUri, position);
	}
	
	@Override
	public final void setItemState(final String fromUri, final int position, final CacheState status) {
		if (cache != null)
			cache.setItemState(fromUri, position, status);
	}
	
	@Override
	public final void setStatus(final String fromUri, final CacheState status) {
		if (cache != null)
			cache.setStatus(fromUri, status);
	}
	
	@Override
	public final void setFilePath(final String fromUri, final String filePath) {
		if (cache != null)
			cache.setFilePath(fromUri, filePath);
	}
	
	@Override
	public final void setAvailable(final String fromUri, final boolean available) {
		if (cache != null)
			cache.setAvailable(fromUri, available);
	}
	
	@Override
	public final boolean hasItem(final String fromUri) {
		// With no cache the getters return fixed defaults: false, CacheItem.empty(), position -1,
		// CacheState.NONE or an empty path.
		return (cache != null) ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return (cache != null) ? cache.isCached(fromUri) : false;
	}
	
	@Override
	public final CacheItem getItem(final String fromUri) {
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final int getPosition(final String fromUri) {
		return (cache != null) ? cache.getPosition(fromUri) : -1;		
	}
	
	@Override
	public final CacheState getStatus(final String fromUri) {
		return (cache != null) ? cache.getStatus(fromUri) : CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri) {
		return (cache != null) ? cache.getFilePath(fromUri) : "";
	}
	
	@Override
	public final String getTempPath(final String fromUri) {
		return (cache != null) ? cache.getTempPath(fromUri) : "";
	}
	
	@Override
	public final String getCachePath() {
		return (cache != null) ? cache.getCachePath() : "";
	}
	
	@Override
	public final String allocateFilePath(final String fromUri) {
		return (cache != null) ? cache.allocateFilePath(fromUri) : "";
	}
	
	@Override
	public final void setListener(StatusListener listener) {
		// Only stores the listener; status changes reach it through the forwarding wrapper that
		// onCreate and the loader receiver attach to the cache.
		this.listener = listener;		
	}
	
	// Hands the current cache to the saver service, unless that file is already being saved.
	final void saveCache(final String filename) {
		// A different name while a save is in flight still starts a new save and replaces
		// savingFile, so only broadcasts for the latest name are handled.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
			return;
		saving = true;
		savingFile = filename;
		
		final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// The cache travels as a Parcelable extra, so at runtime it must be an AudioCacheMap or
		// this cast throws.
		saverIntent.putExtra("com.mivorio.dev137436.app280188.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		saverIntent.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);		
		startService(saverIntent);
	}
	
	final void loadCache(final String filename) {
		// Same guard as saveCache; only the file name is sent, and the loaded map comes back in
		// the LOADED broadcast.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
			return;
		
		loading = true;
		loadingFile = filename;
		
		final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);
		startService(loaderIntent);
		
		// Clears the pending file once its load has started, so a later save outcome does not load
		// it a second time.
		if (filename.equals(pendingFile))
			pendingFile = "";
	}
	
	/**
	 * Example: with loadedFile a.dat, switching to b.dat sets pendingFile to b.dat and saves
	 * a.dat, and the save outcome then loads b.dat; switching back to a.dat before that clears
	 * pendingFile. filename must be non-null.
	 */
	public final void switchCacheFile(final String filename) {
		if (filename.length() <= 0)
			return;
		
		// With nothing loaded yet there is nothing to save first, so the load starts directly.
		if (loadedFile == null || loadedFile.length() == 0) {
			loadCache(filename);
			return;
		}
		
		if (!filename.equals(loadedFile)) {
			// Remember the file to load once the current cache has been saved.
			pendingFile = filename;
			saveCache(loadedFile);
		} else {
			pendingFile = "";
		}
	}
	
	/**
	 * Returns true when the file is already present or a download service was started, and false
	 * for a missing cache, an empty URI, or when NetworkChecker reports offline.
	 */
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		
		// If the file is already in the cache, we can return immediately after a few checks.
		if (!overwrite && cache.isCached(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);
			// An entry marked cached whose file is gone falls through to a new download.
			if (new File(toPath).exists()) {
				// READY marks the item as usable at once, and ALREADY_IN_CACHE stands in for the
				// DOWNLOADED broadcast, carrying the same path and autoplay extras.
				cache.setStatus(fromUri, CacheState.READY);
				
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.ALREADY_IN_CACHE");	
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev137436.app280188.extra.TO_PATH", toPath);
				broadcast.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcast);
				return true;
			}
		}
				
		if (NetworkChecker.isOnline()) {
			// QUEUED goes through the map, so its listener broadcasts the change before the
			// downloader reports DOWNLOADING.
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			// Allocate file path;
			new File(cache.getCachePath()).mkdirs();
			
			// The allocated path is stored on the item first, and TO_PATH below reads it back from
			// the cache.
			final String filePath = cache.allocateFilePath(fromUri);
			cache.setFilePath(fromUri, filePath);
			
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);					
			intent.putExtra("com.mivorio.dev137436.app280188.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("com.mivorio.dev137436.app280188.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.mivorio.dev137436.app280188.extra.OVERWRITE", false);
			
			final ArrayList<String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");
			
			intent.putStringArrayListExtra("com.mivorio.dev137436.app280188.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			startService(intent);
			return true;
		}
		return false;
	}
	
	// Only a running download is cancelled.
	public final void cancelDownload(final String item) {
		if (cache == null || item == null || item.length() <= 0)
			return;
		
		final CacheState status = cache.getStatus(item);		
		if (status == CacheState.QUEUED) {
			
		} else if (status == CacheState.DOWNLOADING) {
			// The cancel intent goes to FileDownloader with the CANCEL action; the item moves to
			// CANCELLED only when the downloader's CANCELLED broadcast arrives.
			final Intent cancelIntent = new Intent("com.mivorio.dev137436.app280188.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);			
			cancelIntent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", item);
			startService(cancelIntent);
		}
	}
	
	/**
	 * Returns false for uncached or empty URIs; otherwise true while deletion may still be
	 * running, with the result sent later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !cache.isCached(fromUri))
			return false;
		
		final String filePath = cache.getFilePath(fromUri);
		// An empty path leaves the entry unchanged but still counts as handled.
		if (filePath == null || filePath.length() <= 0)
			return true;
		final File file = new File(filePath);
		if (file.exists()) {
			// The file is deleted by FileDeleteTask; on success the entry stays but is marked
			// unavailable and READY, the same state as the missing-file case below.
			new FileDeleteTask(new FileDeleteTask.DeleteListener() {
				@Override
				public void onDeleted(boolean success) {
					if (success) {
						// Goes through the service's null-checked setters rather than cache
						// directly, since the callback runs later.
						setAvailable(fromUri, false);
						setStatus(fromUri, CacheState.READY);
						broadcastDeleted(fromUri, filePath);
					} else {
						broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
					}
				}				
			}).execute(filePath);
		} else {
			cache.setAvailable(fromUri, false);
			cache.setStatus(fromUri, CacheState.READY);
		}
		return true;
	}
	
	/**
	 * Turns downloader results into item status changes and AudioCache broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent broadcast) {
			final String action = broadcast.getAction();
			
			if ("com.mivorio.dev137436.app280188.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
				// URIs this cache does not track are ignored, for example after another cache file
				// has been loaded.
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.TO_PATH");
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			
			if ("com.mivorio.dev137436.app280188.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.TO_PATH");
					// Available is set before the status moves to DOWNLOADED.
					cache.setAvailable(fromUri, true);
					cache.setStatus(fromUri, CacheState.DOWNLOADED);				
					final boolean autoplay = broadcast.getBooleanExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.mivorio.dev137436.app280188.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
					cache.setStatus(fromUri, CacheState.CANCELLED);
			} else if ("com.mivorio.dev137436.app280188.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheState.ERROR);
					final String errorMessage = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE");
					// A missing or empty message is sent as an empty string, so ERROR_MESSAGE is
					// never null in the sent broadcast.
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastError(fromUri, errorMessage);
					else
						broadcastError(fromUri, "");
				}
			}
		}		
	}
	
	/**
	 * Each of the three save outcomes clears the in-flight save and then starts any pending load,
	 * so a file switch goes ahead even when the save fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent broadcast) {
			final String action = broadcast.getAction();
			
			if ("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
				// Broadcasts for a name other than savingFile are ignored, which leaves the newer
				// save's state untouched.
				if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						// loadCache already clears pendingFile when it starts this load; the clear
						// below covers the case where loadCache returned early.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * On LOADED the cache object is replaced by the map carried in the broadcast, and loadedFile
	 * is updated; CANCELLED and ERROR keep the previous cache and loadedFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent broadcast) {
			final String action = broadcast.getAction();
			if ("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The extra must hold an AudioCacheMap; everything bound to the old object,
					// including its listener, is dropped with it.
					cache = (AudioCacheMap) broadcast.getParcelableExtra("com.mivorio.dev137436.app280188.extra.AUDIO_CACHE");
					// If the load succeeds, but the file that was just finished loading is the same as the pending item,
					// then clear the pending file.
					if (filename.equals(pendingFile))
						pendingFile = "";
					
					// The new map gets the same forwarding listener as in onCreate, without which
					// its status changes would reach neither broadcasts nor the bound client.
					cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(String fromUri, CacheState status) {
							broadcastStatus(fromUri, status);
							if (listener != null)
								listener.onStatusChanged(fromUri, status);
						}			
					});
					
					// LOADED is sent before the loading fields are cleared, and a matching
					// LOAD_CACHE request arriving in between is still dropped as a repeat.
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";			
				}
			} else if ("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";			
				}			
			} else if ("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = broadcast.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";		
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Dispatches on the intent's action; START and SET_ITEM start the service but trigger no
		// work.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app280188.AudioCache.action.START")) {
			
		} else if (action.equals("com.mivorio.dev137436.app280188.AudioCache.action.SAVE_CACHE")) {
			final String filename = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
			// A missing or empty FILENAME falls back to the same default file for both save and
			// load.
			saveCache((filename != null && filename.length() != 0) ? filename : "com.mivorio.dev137436.app280188_cache.dat");
		} else if (action.equals("com.mivorio.dev137436.app280188.AudioCache.action.LOAD_CACHE")) {		
			final String filename = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
			loadCache((filename != null && filename.length() != 0) ? filename : "com.mivorio.dev137436.app280188_cache.dat");
		} else if (action.equals("com.mivorio.dev137436.app280188.AudioCache.action.SET_ITEM")) {		
			
		} else if (action.equals("com.mivorio.dev137436.app280188.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app280188.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
			// The boolean result is dropped here; callers learn the outcome only through the
			// broadcasts.
			startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev137436.app280188.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start intent arrives.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Sends the generic error with an empty ERROR_MESSAGE extra.
	 */
	final void broadcastError() {
		broadcastError("");
	}
	
	/**
	 * Sends an ERROR broadcast without a FILE extra, used for save and load failures that are not
	 * tied to a URI.
	 */
	final void broadcastError(final String reason) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE", reason);
		sendBroadcast(broadcast);		
	}	

	/**
	 * Adds the source URI under the FILE extra, so receivers can tell which item failed.
	 */
	final void broadcastError(final String fromUri, final String errorMessage) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILE", fromUri);
		sendBroadcast(broadcast);
	}

	/**
	 * Sent only after the delete task reports success, with the removed file's path under TO_PATH.
	 */
	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.TO_PATH", toPath);
		sendBroadcast(broadcast);
	}

	/**
	 * Sent when the downloader reports DOWNLOADING for a tracked URI.
	 */
	final void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.TO_PATH", toPath);
		sendBroadcast(broadcast);
	}

	/**
	 * AUTOPLAY is passed on unchanged from the downloader's broadcast, and defaults to false when
	 * that extra was missing.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.TO_PATH", toPath);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);
	}

	/**
	 * Sent after the cache object has been replaced and the listener reattached.
	 */
	final void broadcastLoaded(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Sent before any pending load is started, so receivers see SAVED ahead of the next LOADED.
	 */
	final void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);
		sendBroadcast(broadcast);		
	}
	
	final void broadcastStatus(final String fromUri, final CacheState status) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, for example READY.
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILE", fromUri);
		sendBroadcast(broadcast);		
	}
	
	/**
	 * Shared by the saver and loader receivers, and it carries only the file name, not which
	 * operation was cancelled.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app280188.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
}
