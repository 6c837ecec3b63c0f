package com.velvevia.lagu_naff_best_album.offline;

import android.app.PendingIntent;

/**
 * The cache calls that a client bound to the audio cache service can make.
 */
public interface AudioCache {
    /** Adds a file to the download queue, never overwriting and never autoplaying. */
    boolean download(String fromUri);

    /** Enqueues a download; true if it is pending, queued or already cached. */
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** Cancels the download of the given URI, if one is queued or running. */
    void cancelDownload(String fromUri);

    /** Deletes the cached file of the given URI; false if there is none. */
    boolean deleteCached(String fromUri);

    /** Returns whether the cache knows the given URI. */
    boolean isCached(String fromUri);

    /** Returns whether the cache records a file for the given URI. */
    boolean hasFile(String fromUri);

    /** Returns the file path of the given URI, or an empty string. */
    String getFilePath(String fromUri);

    /** Returns the partial file path of the given URI, or an empty string. */
    String getPartialPath(String fromUri);

    /** Returns the item of the given URI, or an empty item. */
    CacheItem getCacheItem(String fromUri);

    /** Returns the folder that holds the cached files. */
    String getCacheDirectory();

    /** Names the cache file that the cache is kept in. */
    void setCurrentFile(String cacheFilename);

    /** Loads a cache file, merges the current cache into it and deletes the file. */
    void loadAndMerge(String fileToMerge);
}
