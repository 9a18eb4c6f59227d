package com.mivorio.dev137436.app280188;

/**
 * Hears the result of reading a live stream's info: the info, or an error text with its code.
 */
interface DownloadListener2 {
    /**
     * The episode carries the stream's status, listeners, bitrate and song.
     */
    void onInfoLoaded(Episode episode);

    void onError(String message, int code);
}
