package com.velvevia.lagu_naff_best_album.offline;

/**
 * The status of the playlist managers' background work, kept in shared preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant breaks reading values already stored.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
