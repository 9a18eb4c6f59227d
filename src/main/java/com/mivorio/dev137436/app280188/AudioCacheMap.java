package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app280188.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from source uri to {@link CacheItem}. It travels to the saver and back
 * from the loader as a Parcelable, and is written to its cache file by {@link #writeTo}. The
 * methods are synchronized because screens' tasks and the saver reach it off the main thread.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	/** A shared empty cache; a service swaps it for a map of its own before listening to it. */
	public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so the file and the parcel list entries in the order
	 * their uris were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Callers hold the lock, or own a new map no other thread can see yet. An unknown uri gets a
	 * default entry added.
	 */
	private CacheItem entry(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized void setPosition(final String fromUri, final int position) {
		entry(fromUri).position = position;
	}

	@Override
	public void setItemState(final String fromUri, final int position, final CacheState status) {
		setPosition(fromUri, position);
		setStatus(fromUri, status);
	}

	/** Tells the listener (outside the lock) when the state really changes. */
	@Override
	public void setStatus(final String fromUri, final CacheState status) {
		final StatusListener toTell;
		synchronized (this) {
			final CacheItem item = entry(fromUri);
			// Setting the state an entry already has tells nobody.
			if (item.state == status)
				return;
			item.state = status;
			// The listener is read under the lock; calling it after the lock is released lets it
			// call back into the map from any thread without deadlock.
			toTell = listener;
		}
		if (toTell != null)
			toTell.onStatusChanged(fromUri, status);
	}

	@Override
	public synchronized void setFilePath(final String fromUri, final String filePath) {
		// A null path is stored as empty, so writeUTF and getTempPath get a string.
		entry(fromUri).filePath = filePath != null ? filePath : "";
	}

	@Override
	public synchronized void setAvailable(final String fromUri, final boolean available) {
		entry(fromUri).available = available;
	}

	@Override
	public synchronized boolean hasItem(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null && item.available;
	}

	@Override
	public synchronized CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// An unknown uri gets the empty item without adding it, so getters never create entries.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized int getPosition(final String fromUri) {
		return getItem(fromUri).position;
	}

	@Override
	public synchronized CacheState getStatus(final String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized String getFilePath(final String fromUri) {
		return getItem(fromUri).filePath;
	}

	/** The file path with ".part", the name HttpUtils.download writes to until it is done. */
	@Override
	public synchronized String getTempPath(final String fromUri) {
		final String filePath = getFilePath(fromUri);
		// For example, ".../audio/1f3a-show.mp3" gives ".../audio/1f3a-show.mp3.part". An entry
		// with no path has no temp path, so "" rather than ".part".
		return filePath.length() > 0 ? filePath + ".part" : "";
	}

	/** The "audio" folder in the app's cache folder; empty before the application has started. */
	@Override
	public String getCachePath() {
		final Context context = MivorioApplication.getAppContext();
		return context != null ? new File(context.getCacheDir(), "audio").getAbsolutePath() : "";
	}

	/**
	 * The file name guessed from the uri, prefixed with the uri's hash so that files of the same
	 * name from different addresses do not meet.
	 */
	@Override
	public String allocateFilePath(final String fromUri) {
		final String name = URLUtil.guessFileName(fromUri, null, null);
		// For example, hash 0x1f3a and the guessed name show.mp3 give
		// "<cache>/audio/1f3a-show.mp3". A negative hash prints as eight hex digits, such as
		// ffff1234.
		return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + "-" + name).getAbsolutePath();
	}

	@Override
	public synchronized void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	/** Writes the entries to a cache file. */
	synchronized void writeTo(final DataOutputStream out) throws IOException {
		// Layout: the entry count, then for each entry its uri, path, position, state name and
		// available flag. readFrom reads them in this same order.
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
			final CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.filePath);
			out.writeInt(item.position);
			// The state is stored by its name, so renaming a CacheState constant makes older files
			// fail to load.
			out.writeUTF(item.state.name());
			out.writeBoolean(item.available);
		}
	}

	/** Reads the entries that {@link #writeTo} wrote. */
	static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count reads no entries.
		for (int n = in.readInt(); n > 0; n--) {
			final CacheItem item = map.entry(in.readUTF());
			item.filePath = in.readUTF();
			item.position = in.readInt();
			try {
				item.state = CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// Turned into an IOException so that the loader answers ERROR.
				throw new IOException("Unknown cache state", e);
			}
			item.available = in.readBoolean();
		}
		return map;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags) {
		// Field order must match createFromParcel. The listener is not written, so a rebuilt map
		// starts with no listener.
		dest.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
			final CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.filePath);
			dest.writeInt(item.position);
			dest.writeString(item.state.name());
			// Written as 1 or 0; any non-zero value reads back as true.
			dest.writeInt(item.available ? 1 : 0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				final CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.position = in.readInt();
				item.state = CacheState.valueOf(in.readString());
				item.available = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
