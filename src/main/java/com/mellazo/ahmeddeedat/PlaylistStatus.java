package com.mellazo.ahmeddeedat;

/**
 * What a playlist manager is doing or last did. The managers store the name in their shared
 * preferences and send it in broadcasts; the screens read it back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Add new constants freely, but renaming or removing one makes valueOf throw on names already
     * stored or sent.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
