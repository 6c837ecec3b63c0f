package com.velvevia.lagu_naff_best_album.offline;

/**
 * What the cache knows of one URI.
 */
public class CacheItem {
    /** The download status of an item. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Full path of the downloaded file. */
    public String filePath = "";

    /** Full path of the file while it downloads. */
    public String partialPath = "";

    /** Whether the file is on disk. */
    public boolean downloaded;

    /** Download progress. */
    public int progress;

    /** Download status. */
    public Status status = Status.READY;

    /** Returns an item that records nothing. */
    public static CacheItem empty() {
        // A new instance on every call, so filling in its fields never changes another item.
        // Status starts at READY.
        return new CacheItem();
    }
}
