package com.mivorio.dev137436.app280188;

import com.mivorio.dev137436.app280188.CacheItem.CacheState;

/**
 * What is known about the tracks of a player: each source uri's cached file, saved position and
 * state. Setters create the entry for an unknown uri; getters answer for one with its defaults.
 */
public interface AudioCache {

	/** Told each time an entry's state changes. */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheState status);
	}

	void setPosition(String fromUri, int position);

	/**
	 * Sets the position first and then the state, so whoever hears of the state can already read
	 * the new position.
	 */
	void setItemState(String fromUri, int position, CacheState status);

	void setStatus(String fromUri, CacheState status);

	void setFilePath(String fromUri, String filePath);

	void setAvailable(String fromUri, boolean available);

	/**
	 * Unlike the getters, which answer with defaults, this tells a stored entry from an unknown
	 * uri.
	 */
	boolean hasItem(String fromUri);

	/** True when the entry's file has been downloaded (and not deleted since). */
	boolean isCached(String fromUri);

	CacheItem getItem(String fromUri);

	int getPosition(String fromUri);

	CacheState getStatus(String fromUri);

	String getFilePath(String fromUri);

	/** Where a download of the entry's file is written until it is complete. */
	String getTempPath(String fromUri);

	/** The folder that holds the cached files. */
	String getCachePath();

	/** A file path under the cache folder for the uri's file. */
	String allocateFilePath(String fromUri);

	void setListener(StatusListener listener);
}
