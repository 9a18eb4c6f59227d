package com.mivorio.dev137436.app280188;

/**
 * Hears from a TrackInfoTask, on the main thread. Every member does nothing unless overridden.
 */
interface TrackInfoTaskEventListener {
    default void onPreExecute() {
    }

    default void onLoad(int progress, int max) {
    }

    /** The track (with the tags read), its texts and the stream's info (Episode.empty() for a file). */
    default void onPostExecute(AudioItem item, String title, String artist, String album, String description, Episode episode) {
    }

    /**
     * Runs before onCancelled(). episode is the background result and may be null.
     */
    default void onCancelled(AudioItem item, Episode episode) {
    }

    default void onInfoLoaded(Episode episode) {
    }

    /**
     * Sent instead of onPostExecute and onInfoLoaded when the source could not be opened.
     */
    default void onInfoError(InfoErrorType errorType) {
    }

    default void onCancelled() {
    }
}
