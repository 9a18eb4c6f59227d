package com.mivorio.dev137436.app280188;

import android.content.Context;

/**
 * One entry of the audio cache: where a track's file goes, whether it is there, the saved play
 * position (-1 when none is stored) and the track's cache or playback state.
 */
public class CacheItem {

	/**
	 * NONE carries 0, which is no resource; getLabel turns it into an empty text instead of
	 * looking it up.
	 */
	public enum CacheState {
		NONE(0),
		READY(R.string.cache_state_ready),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		PLAYING(R.string.cache_state_playing),
		STREAMING(R.string.cache_state_streaming),
		STOPPED(R.string.cache_state_stopped),
		PAUSED(R.string.cache_state_paused);

		private final int labelRes;

		CacheState(final int labelRes) {
			this.labelRes = labelRes;
		}

		/** The text a screen shows for this state; empty for NONE. */
		public String getLabel(final Context context) {
			return labelRes != 0 ? context.getString(labelRes) : "";
		}
	}

	public CacheState state = CacheState.NONE;
	public boolean available;
	public String filePath = "";
	/**
	 * -1 means no play position is saved; any other value is a stored position.
	 */
	public int position = -1;

	/** A fresh entry standing for a track the cache does not know. */
	public static CacheItem empty() {
		// Each call builds a new object, so a caller may change its fields without touching anyone
		// else's entry.
		return new CacheItem();
	}
}
