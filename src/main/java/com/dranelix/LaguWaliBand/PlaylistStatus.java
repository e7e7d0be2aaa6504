/*
 * Names the phases and outcomes of loading, expanding and saving a playlist. Renaming a constant
 * breaks reading a stored name back.
 */
package com.dranelix.LaguWaliBand;

/**
 * The state of the playlist manager's last job. Its name is stored in shared preferences, so a
 * constant must not be renamed.
 */
public enum PlaylistStatus {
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
