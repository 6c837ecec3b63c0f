package com.velvevia.lagu_naff_best_album.offline;

/**
 * Receives the details of a track.
 */
public interface DetailsCallback {
    /**
     * Called with the details of a track.
     * @param details The details, or null when there are none.
     */
    void onDetails(TrackDetails details);
}
