package com.velvevia.lagu_naff_best_album.offline;

/**
 * The details of a track that its tag gives.
 */
public class TrackDetails {
    /** Artist of the track. */
    public String artist;

    /** Album of the track. */
    public String album;

    /** Year of the track. */
    public String year;
}
