package com.velvevia.lagu_naff_best_album.offline;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** Title of the track. */
    public String title;

    /** URL of the track's file. */
    public String url;

    /** Description of the track. */
    public String description;

    /** Type of the track. */
    public String type;
}
