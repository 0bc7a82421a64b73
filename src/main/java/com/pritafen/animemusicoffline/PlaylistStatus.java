package com.pritafen.animemusicoffline;

/**
 * What a playlist manager is doing, or last did.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each end in error, cancelled or done; saving has only error or saved.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
