package com.velvevia.lagu_naff_best_album.offline;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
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
        // Access order (the true above) moves an item to the end on every get, so the first entry
        // is the least recently used. put calls this after each insert.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // At most one item is over the limit at a time. With maxSize 3, a fourth new URI
            // evicts the eldest. With 0, as in EMPTY_MAP, every new item is dropped at once.
            if (size() <= maxSize) return false;
            // Runs inside put, so it holds this map's lock, and runs before the entry leaves the
            // map. The listener is called under that lock too.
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
        // An item without a downloaded file is dropped with no deletion and no report.
        if (!item.downloaded || item.filePath.length() <= 0) return;
        boolean deleted = new File(item.filePath).delete();
        // Read once, so the null check and the call use the same listener.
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
            // Adding an item may evict the eldest and delete its file.
            items.put(fromUri, item);
        }
        return item;
    }

    /** Copies every item of another map into this one. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under other's lock and then added under this one, so the two locks
        // are never held together. Both maps end up sharing the same CacheItem objects.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            // For the same URI, other's item replaces this one's. Adding past maxSize evicts this
            // map's least recently used items and deletes their files.
            for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Returns the folder on external storage that holds the cached files. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "lagu_naff_best_album").getAbsolutePath();
    }

    /** Returns whether the map knows a URI. */
    public synchronized boolean isCached(String fromUri) {
        // Unlike get, containsKey leaves the access order untouched.
        return items.containsKey(fromUri);
    }

    /** Returns whether a file is recorded for a URI. */
    public synchronized boolean hasFile(String fromUri) {
        // get counts as a use and reorders the map, which is one reason the lock is needed.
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
        // Setting the status of an unknown URI creates its item. The listener runs outside the
        // map's lock.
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
        // The path is only derived here, not recorded. For example ".../<hash>_a_b.mp3" gives
        // ".../<hash>_a_b.mp3.part".
        return item(fromUri).filePath + ".part";
    }

    /** Records the partial file path of a URI. */
    public void setPartialPath(String fromUri, String partialPath) {
        item(fromUri).partialPath = partialPath;
    }

    /** Records that the file of a URI is on disk at a path. */
    public void setFile(String fromUri, String filePath) {
        CacheItem item = item(fromUri);
        item.filePath = filePath;
        item.downloaded = true;
    }

    /**
     * Writes the map, least recently used first: one line an item, its URI, file path, partial
     * path, whether it is downloaded and its status, separated by tabs.
     * @param stream Where the map is written.
     * @throws IOException If the write fails.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        // The writer is not closed, so the caller's stream stays open. The flush pushes out its
        // buffer.
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Items are written eldest first, so read puts them back in the same order. Read
            // expects exactly five tab-separated fields.
            writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.partialPath + "\t" + item.downloaded + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }

    /**
     * Reads a map that write wrote.
     * @param stream What is read.
     * @return A new map of the default size.
     * @throws IOException If the read fails or a line is not an item.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        // This map has no eviction listener. A file with more lines than the default size evicts
        // its first items while it is read, deleting their downloaded files without a report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // Limit -1 keeps trailing empty fields, so a line ending in a tab gives six fields and
            // is rejected rather than trimmed.
            String[] fields = line.split("\t", -1);
            // One malformed line, including an empty one, fails the whole read.
            if (fields.length != 5) throw new IOException("Not a cache item: " + line);
            CacheItem item = new CacheItem();
            item.filePath = fields[1];
            item.partialPath = fields[2];
            // Anything other than "true", ignoring case, reads as false.
            item.downloaded = Boolean.parseBoolean(fields[3]);
            try {
                item.status = CacheItem.Status.valueOf(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a status: " + fields[4]);
            }
            // The item is put directly, so stored paths are kept as they are and not derived
            // again. For a repeated URI, its last line wins.
            map.items.put(fields[0], item);
        }
        return map;
    }
}
