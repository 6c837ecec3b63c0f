package com.velvevia.lagu_naff_best_album.offline;

/**
 * Notified when the status of a cache item changes.
 */
public interface StatusListener {
    /**
     * Called with the new status of an item.
     * @param fromUri URI of the item.
     * @param status The new status.
     */
    void setStatus(String fromUri, CacheItem.Status status);
}
