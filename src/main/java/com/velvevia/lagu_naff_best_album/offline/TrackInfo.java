package com.velvevia.lagu_naff_best_album.offline;

/**
 * What the track info loader read of a track.
 */
public class TrackInfo {
    /** The details that the track's tag gives, or null when it has no tag. */
    public TrackDetails details;
}
