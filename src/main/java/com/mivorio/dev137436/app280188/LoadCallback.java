package com.mivorio.dev137436.app280188;

/**
 * Hears the tags read from a track; null when there were none.
 */
interface LoadCallback {
    /**
     * Implementations must accept null as well as a filled TrackInfo.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
