package com.velvevia.lagu_naff_best_album.offline;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps URIs to cache items, holding at most a given number of items. Past that, the least
 * recently used item goes, and its file with it.
 */
public class AudioCacheMap {
    /** A map that holds nothing. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** Notified when an evicted item's file has been deleted (or could not be). */
    public interface EvictionListener {
        /**
         * Called after an evicted item's file was deleted.
         * @param fromUri URI of the evicted item.
         * @param toPath Path of its file.
         * @param success If the file was deleted.
         */
        void onEvicted(String fromUri, String toPath, boolean success);
    }

    /** Notified of every status change. */
    volatile StatusListener statusListener;

    /** Notified of evicted files. */
    volatile EvictionListener evictionListener;

    /** Most items held. */
    private final int maxSize;

    /** The items, least recently used first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) return false;
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    /**
     * Creates a map.
     * @param maxSize Most items held.
     * @param evictionListener Notified of evicted files.
     */
    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    /** Deletes the file of an evicted item and reports it. */
    private void evict(String fromUri, CacheItem item) {
        if (!item.downloaded || item.filePath.length() <= 0) return;
        boolean deleted = new File(item.filePath).delete();
        EvictionListener listener = evictionListener;
        if (listener != null) listener.onEvicted(fromUri, item.filePath, deleted);
    }

    /** Returns the item of a URI, creating it with its file path if it is new. */
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // The name keeps the URI's last segment readable and its hash unique.
            String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            item.filePath = new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Copies every item of another map into this one. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Returns the folder on external storage that holds the cached files. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "lagu_naff_best_album").getAbsolutePath();
    }

    /** Returns whether the map knows a URI. */
    public synchronized boolean isCached(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** Returns whether a file is recorded for a URI. */
    public synchronized boolean hasFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    /** Returns the file path of a URI, or an empty string. */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    /** Returns the partial file path of a URI, or an empty string. */
    public synchronized String getPartialPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.partialPath : "";
    }

    /** Returns the item of a URI, or an empty item. */
    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** Returns the status of a URI; READY when it is unknown. */
    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getCacheItem(fromUri).status;
    }

    /** Sets the status of a URI and reports it. */
    public void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        StatusListener listener = statusListener;
        if (listener != null) listener.setStatus(fromUri, status);
    }

    /** Sets the download progress of a URI. */
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /** Sets the download progress and status of a URI. */
    public void setProgress(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** Records whether the file of a URI is on disk. */
    public void setDownloaded(String fromUri, boolean isDownloaded) {
        item(fromUri).downloaded = isDownloaded;
    }

    /** Returns a path for the partial file of a URI. */
    public String newPartialPath(String fromUri) {
        return item(fromUri).filePath + ".part";
    }

    /** Records the partial file path of a URI. */
    public void setPartialPath(String fromUri, String partialPath) {
        item(fromUri).partialPath = partialPath;
    }
}
