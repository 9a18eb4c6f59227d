package com.mivorio.dev137436.app280188;

/**
 * How a podcast episode that is not in the cache is played: streamed, or downloaded first and
 * played when the download finishes. The preference DEFAULT_PLAY_MODE stores the name.
 */
enum PlayMode {
    /**
     * Preferences store these names, so renaming a constant loses the saved choice.
     */
    STREAM,
    DOWNLOAD
}
