package com.mivorio.dev137436.app280188;

/**
 * What a live stream's server tells about it: its status and listeners, bitrate and the song
 * now playing (a Shoutcast statistics page).
 */
final class Episode {
    /**
     * Every caller of empty() shares this object, so its fields must never be written.
     */
    private static final Episode EMPTY = new Episode();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts empty, so getSongTitle does not return null for a new episode.
     */
    String songTitle = "";

    /** The one instance that stands for "nothing known"; compare with ==. */
    static Episode empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
