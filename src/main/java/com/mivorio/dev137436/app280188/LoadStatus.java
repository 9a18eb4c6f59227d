package com.mivorio.dev137436.app280188;

/**
 * What a playlist manager last did with its playlist, kept in its preferences so that screens
 * can ask while the manager is busy or gone.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    /** The saved playlist was loaded and young enough. */
    FRESH,
    /** The saved playlist is older than the age asked for. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    /**
     * Saving has no cancelled state: a save either finishes or fails.
     */
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
