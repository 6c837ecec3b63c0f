package com.velvevia.lagu_naff_best_album.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages audio file download, caching, and deletion.
 */
public class AudioCacheService extends Service implements AudioCache {
    /** Default in-memory cache size. */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /** Currently cached filename. */
    private String currentFilename = "";

    /** Monitors cache changes. */
    private StatusListener statusListener;

    /** URIs of downloads that are queued or in progress. */
    private Set<String> pendingDownloads;

    /** Timestamp of last cache change time. */
    private long lastChangeTime;

    /** Timestamp of last cache save time. */
    private long lastSaveTime;

    /** In-memory map of all active audio caches. */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** Receiver for file downloads. */
    private FileDownloaderReceiver downloaderReceiver;

    /** Local broadcast manager. */
    LocalBroadcastManager localBroadcastManager;

    /** Number of active foreground requests. */
    private int foregroundCount;

    /** Receiver for cache updates. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Receiver for cache loading. */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Receiver for cache saving. */
    private AudioCacheSaverReceiver saverReceiver;

    /** Filename of the cache being loaded. */
    private String loadingFilename;

    /** Filename of the cache being saved. */
    private String savingFilename;

    /** Notification manager. */
    private NotificationManager notificationManager;

    /** Builder for downloading-progress notifications. */
    private NotificationCompat.Builder notificationBuilder;

    /** Next filename to load. */
    private String queuedFilename = "";

    /** Notified when a cached file is deleted from the cache. */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String fromUri, String toPath, boolean success) {
            // Eviction reports the result of deleting the file for an entry the map removed.
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /** Map that holds the current cache. */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);

    /** Notified of cache status changes. */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void setStatus(String fromUri, CacheItem.Status status) {
            //  Update the timestamp.
            lastChangeTime = System.currentTimeMillis();
            //  Broadcast the status change.
            Intent intent = new Intent();
            // STATUS carries the enum name, so receivers compare it by string.
            intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.STATUS", status.name());
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            // The external listener is called after the broadcast and only when one is set.
            if (statusListener != null) statusListener.setStatus(fromUri, status);
        }
    };

    /** Returns the default in-memory cache size. */
    static int defaultCacheSize() {
        // This is the same value as DEFAULT_CACHE_SIZE, for callers in this package.
        return DEFAULT_CACHE_SIZE;
    }

    /** Show an ongoing-download notification. */
    private void showForeground(Notification note) {
        // Every call raises the count and reposts the same notification id. The count is lowered
        // by the completion, cancel and error handlers, and the service leaves the foreground only
        // when it reaches zero.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * Registers a named cache.
     * @param cacheFilename The cache filename.
     * @param cacheMap
     *     The cache map that holds the items.
     *     If null then unregisters instead.
     */
    public static void registerCache(String cacheFilename, AudioCacheMap cacheMap) {
        //  Validate the filename.
        if (cacheFilename == null || cacheFilename.length() <= 0) return;
        //  Create the registry if needed.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cacheMap != null) {
                // Any existing map under this name is replaced.
                cacheMaps.put(cacheFilename, cacheMap);
            } else {
                // A null map unregisters the name.
                cacheMaps.remove(cacheFilename);
            }
        }
    }

    /**
     * Returns the cache map associated with a specific filename.
     * @param cacheFilename Name of the cache file.
     * @return The cache map for that filename or null.
     */
    public static AudioCacheMap findCache(String cacheFilename) {
        //  Validate the filename and map.
        if (cacheFilename == null || cacheFilename.length() <= 0 || cacheMaps == null) return null;
        //  Find the map.
        return cacheMaps.get(cacheFilename);
    }

    /**
     * Marks a cache file as not found.
     * @param context Runtime context.
     * @param cacheFilename Filename of the cache.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        //  Validate the filename.
        if (cacheFilename == null || cacheFilename.length() <= 0) return;
        //  Look for the preferences file.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // The preferences file is shared with loadAndMerge.
        if (prefs != null) {
            //  Add a preference to indicate that the file was not found.
            SharedPreferences.Editor editor = prefs.edit();
            // apply writes asynchronously.
            if (editor != null) {
                // This flag is never cleared in this class. A name marked here is treated as
                // missing until the preference is removed.
                editor.putBoolean("notfound_" + cacheFilename, true);
                editor.apply();
            }
        }
    }

    /** Save the audio cache for a given filename in the background. */
    private void startSaver(String cacheFilename, AudioCacheMap cacheMap) {
        //  Validate the cache filename.
        if (cacheFilename == null || cacheFilename.length() <= 0 || cacheMap == null || cacheFilename.equals(savingFilename)) return;
        //  Create an intent for the saver service.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        //  Register the cache map so that the saver can find it.
        registerCache(cacheFilename, cacheMap);
        //  Add the name of the file to be saved as an extra.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", cacheFilename);
        //  Remember the filename being saved, so that the same file isn't saved twice at once.
        savingFilename = cacheFilename;
        //  Start the saver service.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Activates the cache for the specified filename.
     * @param cacheFilename Filename to be activated.
     * @param saveCurrent If true then merge the current cache into the activated one.
     */
    private void activateCache(String cacheFilename, boolean saveCurrent) {
        //  Restore the cache.
        AudioCacheMap currentCache = findCache(cacheFilename);
        // With nothing registered under this name, a fresh map, holding the current entries when
        // merging is requested, is registered before the loader starts. That way, when the loader
        // reports LOADED, activateCache finds a map for the name and merges it into the loaded one.
        if (currentCache == null) {
            //  No existing cache was found, so create a new one.
            AudioCacheMap previousCache = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
            cache.statusListener = cacheStatusListener;
            if (saveCurrent && previousCache != null) cache.mergeFrom(previousCache);
            registerCache(cacheFilename, cache);
            startLoader(cacheFilename);
        } else {
            //  The cache already exists, so set the listeners and merge it with the existing cache.
            currentCache.evictionListener = evictionListener;
            currentCache.statusListener = cacheStatusListener;
            // The old in-memory entries are merged in only when requested and when the two maps
            // are different objects.
            if (saveCurrent && cache != null && currentCache != cache) currentCache.mergeFrom(cache);
            //  Start using the restored cache.
            cache = currentCache;
        }
        //  Set the filename.
        currentFilename = cacheFilename;
    }

    /** Save the cache if necessary. */
    private void saveIfNeeded() {
        //  Only save if there have been changes.
        if (isDirty()) {
            //  Invoke the saver.
            startSaver(currentFilename, cache);
        }
    }

    /** Broadcast an already-cached indicator. */
    private void broadcastAlreadyInCache(String sourceUri, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI", sourceUri);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** If there have been changes to the cache. */
    private boolean isDirty() {
        // Both stamps come from System.currentTimeMillis. Status changes and loads move
        // lastChangeTime, and only a matching saver SAVED broadcast moves lastSaveTime. A change
        // made in the same millisecond as a save therefore does not count as dirty.
        return lastChangeTime > lastSaveTime;
    }

    /** Returns the notification builder. */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Its channel id "audio_cache" must match the
        // channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** Adds a filename to the pending downloads. */
    private void addPending(String fromUri) {
        // The set is created lazily because it is nulled whenever it becomes empty. Adding a URI
        // twice leaves a single entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the current cache.
     * @param cacheFilename Filename where the cache should be saved.
     */
    private void saveCache(final String cacheFilename) {
        startSaver(cacheFilename, cache);
    }

    /**
     * Initiates the cache loader for the given cache filename.
     * @param cacheFilename Filename of the cache to load.
     */
    final void startLoader(String cacheFilename) {
        //  Validate the cache filename.
        if (cacheFilename == null || cacheFilename.length() <= 0 || cacheFilename.equals(loadingFilename)) return;
        //  Create the intent for the loader.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        //  Add the name of the file to be loaded as an extra.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", cacheFilename);
        //  Save the filename being loaded, so that only one file at a time can be loaded.
        loadingFilename = cacheFilename;
        //  Start the loader service.
        startService(intent);
        //  Indicate that nothing is queued up now.
        if (cacheFilename.equals(queuedFilename)) queuedFilename = "";
    }

    /**
     * Returns the cache directory path (it may need to be created before it can be used).
     * @return The cache directory path.
     */
    public final String getCacheDirectory() {
        //  Return the cache directory if possible.
        if (cache != null) return cache.getCacheDirectory();
        // An empty string means there is no active cache.
        return "";
    }

    /**
     * Checks if the specified key is cached.
     * @param fromUri Key to find.
     * @return If the key is in the cache.
     */
    public final boolean isCached(String fromUri) {
        // This is false when there is no active cache.
        return cache != null && cache.isCached(fromUri);
    }

    /**
     * Checks if a file is recorded for the specified key.
     * @param fromUri Key to find.
     * @return If the cache has a file for the key.
     */
    public final boolean hasFile(String fromUri) {
        // This is false when there is no active cache.
        return cache != null && cache.hasFile(fromUri);
    }

    /**
     * Returns the file path for the specified key.
     * @param fromUri Key to find.
     * @return The file full pathname, or an empty string if there is no cache.
     */
    public final String getFilePath(String fromUri) {
        //  Return the file path if found.
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    /**
     * Returns the partial file path for the specified key.
     * @param fromUri Key to find.
     * @return The partial file full pathname, or an empty string if there is no cache.
     */
    public final String getPartialPath(String fromUri) {
        //  Return the partial file path if found.
        return cache != null ? cache.getPartialPath(fromUri) : "";
    }

    /**
     * Returns the item that matches the specified key.
     * @param fromUri Key to find.
     * @return The cache item found, or {@code CacheItem.empty()} if there is no cache.
     */
    public final CacheItem getCacheItem(String fromUri) {
        //  Return the cache item if found.
        return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }

    /**
     * Sets the status according to download progress.
     * @param fromUri URI of mp3 to check.
     * @param progress Download progress.
     * @param status Download status.
     */
    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        // This is ignored when there is no cache, for example after onDestroy.
        if (cache != null) cache.setProgress(fromUri, progress, status);
    }

    /** Sets the download progress for the specified URI. */
    public final void setProgress(String fromUri, int progress) {
        // This is ignored when there is no cache.
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    /**
     * Sets the download status for the specified URI.
     * @param fromUri URI to update.
     * @param status Current download status.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        // This is ignored when there is no cache.
        if (cache != null) cache.setStatus(fromUri, status);
    }

    /**
     * Broadcasts the result of the download.
     * @param sourceUri URI of the downloaded file.
     * @param targetPath Download path.
     */
    final void broadcastDownloaded(String sourceUri, String targetPath) {
        //  Create an intent for the broadcast.
        Intent intent = new Intent();
        // FROM_URI and TO_PATH use the same keys as the other file broadcasts.
        intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI", sourceUri);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the CacheItem for the specified key.
     * @param fromUri URI to update.
     * @param isDownloaded
     *     If the file is present on disk then use {@code true},
     *     if not known to be present then use {@code false}.
     */
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        // This is ignored when there is no cache.
        if (cache != null) cache.setDownloaded(fromUri, isDownloaded);
    }

    /**
     * Enqueues an mp3 download.
     * @param fromUri URI of mp3 to download.
     * @param overwrite If true then replace any existing download.
     * @param autoplay If true then play the file after it has been downloaded.
     * @param autoplayIntent Intent to be sent for autoplay.
     * @return True if the download is pending, queued or already cached.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        //  If a download is already pending then don't enqueue another one.
        if (isPending(fromUri)) return true;
        //  Validate the input.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        //  If file is already downloaded then notify already-downloaded.
        if (!overwrite) {
            // A recorded file counts as cached only when it also exists on disk. A stale record
            // falls through and the download starts again.
            if (cache.hasFile(fromUri)) {
                String targetPath = cache.getFilePath(fromUri);
                if (new File(targetPath).exists()) {
                    // The item is forced to READY and the caller gets true without a new download.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, targetPath);
                    return true;
                }
            }
        }
        //  Check if the storage is available.
        if (StorageUtils.isAvailable()) {
            //  Indicate that the download is pending.
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);
            //  Create the directory (if it doesn't already exist).
            String cacheDirPath = cache.getCacheDirectory();
            // The result of mkdirs is not checked. A directory that already exists is fine.
            File cacheDir = new File(cacheDirPath);
            cacheDir.mkdirs();
            //  Generate a new target path.
            String toPath = cache.newPartialPath(fromUri);
            //  Save the partial path in the cache.
            cache.setPartialPath(fromUri, toPath);
            //  Create an intent for the download service.
            Intent intent = new Intent(this, FileDownloader.class);
            //  Set the URI via an extra.
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI", fromUri);
            //  Set the target path via an extra.
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH", cache.getFilePath(fromUri));
            //  Set the accept header.
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.ACCEPT_HEADER", "audio/*");
            //  Set the autoplay, in case it's needed later on.
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", autoplay);
            //  Set the filename of the cache that the download should be associated with.
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            //  Set a timestamp for the start time.
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TIMESTAMP", System.currentTimeMillis());
            //  Set the autoplay intent, if provided.
            if (autoplayIntent != null) intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            //  Specify not to overwrite an existing file.
            intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.OVERWRITE", false);
            //  Add MIME types that indicate an error.
            ArrayList<String> badMimetypes = new ArrayList<>();
            // An HTML response counts as a failed download, since an HTML page is not audio.
            badMimetypes.add("text/html");
            intent.putStringArrayListExtra("com.velvevia.lagu_naff_best_album.offline.extra.UNACCEPTABLE_MIME_TYPES", badMimetypes);
            //  Show a notification and mark as foreground.
            showForeground(getNotificationBuilder().setContentText("").build());
            //  Invoke the downloader.
            startService(intent);
            //  Update the pending list.
            addPending(fromUri);
            // True means the downloader was started, not that the file has arrived. The outcome
            // comes later through the FileDownloader broadcasts.
            return true;
        }
        //  Couldn't queue up the download, so return false.
        return false;
    }

    /**
     * Add a cache file to the download queue.
     * @param fromUri URI of the file to be downloaded.
     * @return A status indicator.
     */
    public final boolean download(String fromUri) {
        // This never overwrites and never autoplays.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Cancel the download request for `fromUri`, if any.
     * @param fromUri URI of the file to be cancelled.
     */
    public final void cancelDownload(String fromUri) {
        //  Validate the cache, URI, and status.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;
        // Only a queued or active download can be cancelled. Any other status returns without
        // contacting the downloader.
        CacheItem.Status status = cache.getStatus(fromUri);
        // This exits for every status other than QUEUED or DOWNLOADING.
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) return;
        //  Create an intent for the download service.
        Intent intent = new Intent("com.velvevia.lagu_naff_best_album.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        //  Set the URI via an extra.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI", fromUri);
        //  Set a timestamp for the request.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TIMESTAMP", System.currentTimeMillis());
        //  Set the filename of the cache that the download should be associated with.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        //  Invoke the downloader.
        startService(intent);
    }

    /**
     * Delete a cached file.
     * @param fromUri URI of the file to be deleted.
     * @return A status indicator.
     */
    public final boolean deleteCached(final String fromUri) {
        //  Validate the cache and URI.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        //  Return immediately if the storage is not available.
        if (!StorageUtils.isAvailable() || !cache.hasFile(fromUri)) return false;
        //  Get the path of the file to be deleted.
        final String targetPath = cache.getFilePath(fromUri);
        // A file with no recorded path reports success without touching the disk or the item.
        if (targetPath == null || targetPath.length() <= 0) return true;
        //  Return immediately if the file doesn't exist.
        if (!new File(targetPath).exists()) {
            // The file is already gone, so the record is corrected and the call still counts as
            // success.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }
        //  File exists, so queue up the deletion task.
        final AudioCacheMap deletingCache = cache;
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
            // This runs after the asynchronous delete finishes, possibly after onDestroy, and
            // updates the map that held the file when the delete started.
            @Override
            public final void onResult(boolean success) {
                //  Mark the file as not downloaded and indicate success.
                if (success) {
                    // The record is cleared only after a confirmed delete. A failed delete leaves
                    // the item marked as downloaded.
                    deletingCache.setDownloaded(fromUri, false);
                    deletingCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, targetPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, targetPath));
                }
            }
        });
        // The deletion runs in the background, so true here means it was started.
        task.execute(targetPath);
        return true;
    }

    /** Broadcasts when a file has been deleted from the cache. */
    final void broadcastDeleted(String sourceUri, String targetPath) {
        //  Create an intent for the broadcast.
        Intent intent = new Intent();
        // The same DELETED broadcast is used for explicit deletes and for evictions.
        intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI", sourceUri);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts when an error has occurred.
     * @param errorMessage Error message to be broadcasted.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        //  Create an intent for the broadcast.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts when an error has occurred. */
    final void broadcastError() {
        //  Create an intent for the broadcast.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error always carries an empty FILE extra.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts when a file has been loaded into the cache.
     * @param cacheFilename Filename of the cache that was loaded.
     */
    final void broadcastLoaded(String cacheFilename) {
        //  Create an intent for the broadcast.
        Intent intent = new Intent();
        // FILENAME names the cache file that was loaded or merged.
        intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts when loading or saving a cache file was cancelled.
     * @param cacheFilename Filename of the cache.
     */
    final void broadcastCancelled(String cacheFilename) {
        //  Create an intent for the broadcast.
        Intent intent = new Intent();
        // This is shared by load and save cancellations.
        intent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whether the file with the specified URI
     * has had a download enqueued but is not yet in the cache, or is being downloaded.
     * @param fromUri URI of the file to be checked.
     * @return If the file is pending.
     */
    final boolean isPending(String fromUri) {
        // A null URI is never pending. The set holds only URIs added by enqueueDownload or by a
        // DOWNLOADING broadcast.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Sets the current filename.
     * @param cacheFilename Name of the file that corresponds to this cache.
     */
    public final void setCurrentFile(String cacheFilename) {
        //  Don't do anything if the cache filename is being cleared.
        if (cacheFilename.length() <= 0) return;
        //  Check if the existing cache isn't empty.
        if (cache != null) {
            //  Quit if the filename hasn't changed.
            if (cacheFilename.equals(currentFilename)) return;
            //  Without a current filename, activate the new cache and merge the current one into it.
            if (currentFilename == null || currentFilename.length() <= 0) {
                // The first filename assigned adopts the unnamed in-memory cache by merging it
                // into the named one.
                activateCache(cacheFilename, true);
                return;
            }
            //  Register the current cache under its filename.
            registerCache(currentFilename, cache);
            //  Save the current cache to its original location.
            saveCache(currentFilename);
        }
        //  Get the selected cache, or create a new one, without merging the current one.
        activateCache(cacheFilename, false);
    }

    /**
     * Loads a cache file, merges the current cache into it and then deletes the file.
     * @param fileToMerge The filename of the cache that will be loaded and merged.
     */
    public final void loadAndMerge(final String fileToMerge) {
        if (fileToMerge.length() <= 0) return;
        //  Check whether the file was already marked as not found.
        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // This uses the same preferences file and "notfound_" key prefix that markNotFound writes.
        // A file that was marked once is never merged again.
        if (prefs != null) notFound = prefs.getBoolean("notfound_" + fileToMerge, false);
        //  Return if the file is missing or is the one that's already loaded.
        if (notFound || fileToMerge.equals(currentFilename)) return;
        //  Load the specified file, merge it into the current cache, and then delete it.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        //  Set the file to load.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", fileToMerge);
        //  Set the merge-and-delete flag.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.MERGE_AND_DELETE", true);
        //  Start the loader service.
        startService(intent);
    }

    /** Called by the runtime when a client binds to the service. */
    @Override
    public IBinder onBind(Intent intent) {
        //  Return the service binder.
        return new ServiceBinder<>(this);
    }

    /** Called by the runtime when the service is created. */
    @Override
    public void onCreate() {
        //  Let the superclass do its thing.
        super.onCreate();
        //  Initialize the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //  Set up the notification manager.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //  Create a notification channel on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has to exist before notifications on Android O and later. IMPORTANCE_LOW
            // keeps download notices silent.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            //  Register the channel.
            notificationManager.createNotificationChannel(channel);
        }
        //  Validate the cache. If there's no cache, then create one.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
        //  Set the cache status listener.
        cache.statusListener = cacheStatusListener;
        //  Register for file download broadcasts.
        if (downloaderReceiver == null) {
            // Download results arrive as local broadcasts from FileDownloader.
            IntentFilter filter = new IntentFilter("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        //  Register for cache saving broadcasts.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Only one save at a time is tracked, and it starts out empty for a new receiver.
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                //  Initialize the filename being saved as empty.
                savingFilename = "";
            }
        }
        //  Register for cache loading broadcasts.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // This registers the loader receiver once.
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                //  Initialize the filename being loaded as empty.
                loadingFilename = "";
            }
        }
        //  Register for cache updater broadcasts.
        if (updaterReceiver == null) {
            // These are the results of updaters started for downloads that belong to other cache
            // files.
            IntentFilter filter = new IntentFilter("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /** Called by the runtime when the service is being destroyed. */
    @Override
    public void onDestroy() {
        //  Unregister for file download broadcasts.
        if (downloaderReceiver != null) {
            // The receivers are removed before saveIfNeeded. Any saver result that arrives after
            // this point is not received by this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        //  Unregister for cache saving broadcasts.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            //  Clear the filename being saved.
            savingFilename = "";
        }
        //  Unregister for cache loading broadcasts.
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            //  Clear the filename being loaded.
            loadingFilename = "";
        }
        //  Unregister for cache updater broadcasts.
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        //  Save the cache (if needed) before exiting.
        saveIfNeeded();
        //  Detach the listeners from the cache.
        if (cache != null) {
            // The registry is static and can outlive this service. Detaching the listeners keeps a
            // registered map from calling back into a destroyed instance.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        //  Set the cache to null and let GC clean up.
        cache=null;
        //  Let the superclass do its thing.
        super.onDestroy();
    }

    /** Called by the runtime when the system is running low on memory. */
    @Override
    public void onLowMemory() {
        // Nothing is freed here; the cache is kept.
        super.onLowMemory();
    }

    /** Called by the runtime when a client calls startService. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  Get the action associated with the intent.
        String action = intent.getAction();
        //  Process no-op.
        if (action.equals("com.velvevia.lagu_naff_best_album.offline.AudioCache.action.START")) {
        }
        //  Process cache saving.
        else if (action.equals("com.velvevia.lagu_naff_best_album.offline.AudioCache.action.SAVE_CACHE")) {
            //  Get the name of the file to put the cache in.
            String cacheFilename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
            //  Assign the current filename if none was provided.
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) cacheFilename = currentFilename;
            //  See if a save only has to be done if the cache has changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.ONLY_IF_CHANGED", false);
            //  Save the cache only if needed-and-wanted.
            if (!onlyIfChanged || isDirty()) saveCache(cacheFilename);
        }
        //  Process cache loading.
        else if (action.equals("com.velvevia.lagu_naff_best_album.offline.AudioCache.action.LOAD_CACHE")) {
            //  Get the name of the file to load into the cache.
            String cacheFilename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
            //  Assign the current filename if none was provided.
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) cacheFilename = currentFilename;
            //  Start the loader.
            startLoader(cacheFilename);
        }
        //  Cache items are not handled here.
        else if (action.equals("com.velvevia.lagu_naff_best_album.offline.AudioCache.action.SET_ITEM")) {
        }
        //  Process download.
        else if (action.equals("com.velvevia.lagu_naff_best_album.offline.AudioCache.action.DOWNLOAD")) {
            //  Get the name of the file to download.
            String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
            //  See if an overwrite is requested.
            boolean overwrite = intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.OVERWRITE", false);
            //  Get the flag indicating whether playback should start at the end of the download.
            boolean autoplay = intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", false);
            //  Get the intent to send after the file is downloaded (for autoplay mode).
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT");
            //  Invoke the download.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        //  Process delete.
        else if (action.equals("com.velvevia.lagu_naff_best_album.offline.AudioCache.action.DELETE")) {
            // A missing URI is rejected inside deleteCached.
            deleteCached(intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /** Called by the runtime when a task of the application has been removed. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //  Call superclass.
        super.onTaskRemoved(rootIntent);
    }

    /** Called by the runtime when all clients have unbound from the service. */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the runtime call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    /** Receiver for file download broadcasts. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /** Called by the runtime to process the incoming broadcast. */
        @Override
        public void onReceive(Context context, Intent intent) {
            //  Get the action.
            String action = intent.getAction();
            //  Set an indicator for whether this belongs to the current cache.
            String filteredFilename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUDIO_CACHE_FILENAME");
            // A download belongs to this cache only when the cache filename it was started under
            // matches the current one. Other downloads are still handled below when the current
            // map already knows the URI.
            boolean isCurrent = filteredFilename != null && filteredFilename.equals(currentFilename);
            //  Process download start.
            if ("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //  Get the URI of the file being downloaded.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
                //  Validate the input.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isCached(fromUri))) {
                    //  Get the target path.
                    String targetPath = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH");
                    //  Update the status.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    //  Update the pending list.
                    addPending(fromUri);
                    //  Broadcast the downloading status change.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH", targetPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            //  Process download completion.
            if ("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //  Get the URI of the downloaded file.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
                //  Validate the input.
                if (fromUri != null && fromUri.length() > 0) {
                    // A download for a URI unknown to the active map does not change it. It is
                    // handled by the updater below instead.
                    if (isCurrent || cache.isCached(fromUri)) {
                        //  Get the target path.
                        String targetPath = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH");
                        //  Mark the file as downloaded.
                        cache.setDownloaded(fromUri, true);
                        //  Mark the download status as downloaded.
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        //  See if playback should start immediately.
                        if (intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", false)) {
                            //  Get the autoplay intent.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT");
                            //  Send the autoplay intent.
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, so autoplay is dropped
                                // silently.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //  Do nothing.
                                }
                            }
                        }
                        //  Clear the downloading indicator.
                        boolean removeFromPending = isCurrent || isPending(fromUri);
                        // Pending is cleared for the current cache, or for another cache's URI
                        // that this service queued.
                        if (removeFromPending && pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Setting the set to null is the empty state. isPending treats null as
                            // "not pending", and addPending recreates the set on demand.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        //  Broadcast the download.
                        broadcastDownloaded(fromUri, targetPath);
                        //  Clear the notification.
                        if (removeFromPending) {
                            // This decrement pairs with the increment made in showForeground.
                            --foregroundCount;
                            // The count is clamped at zero so that extra terminal broadcasts
                            // cannot drive it negative. It also leaves the foreground and saves
                            // once no downloads are tracked.
                            if (foregroundCount <= 0) {
                                //  Reset all downloads if no more are active.
                                foregroundCount = 0;
                                //  Save the cache (if needed).
                                saveIfNeeded();
                                //  Indicate removal of the current foreground notification.
                                stopForeground(true);
                            }
                        }
                    }
                    //  If the fromUri isn't for our current cache then spawn an updater.
                    if (!isCurrent) {
                        //  Get the target path.
                        String targetPath = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH");
                        // This return leaves onReceive entirely. The updater needs the owning
                        // cache filename, the key and the path, so without all three no updater is
                        // started.
                        if (filteredFilename == null || filteredFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || targetPath == null || targetPath.isEmpty()) return;
                        //  Create the intent for the updater.
                        Intent updaterIntent = new Intent("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        //  Copy all extras from the original intent.
                        updaterIntent.putExtras(intent.getExtras());
                        //  Set the filename of the cache file that has to be updated.
                        updaterIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUDIO_CACHE_FILENAME", filteredFilename);
                        //  Set the URI of the cache item.
                        updaterIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.KEY", fromUri);
                        //  Set the path of the file for the cache item.
                        updaterIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.PATH", targetPath);
                        //  Invoke the foreground service.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            //  Process download progress.
            else if ("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //  Get the URI of the file being downloaded.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
                //  Validate the input.
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cache.isCached(fromUri))) return;
                //  Get the download progress.
                long progress = intent.getLongExtra("com.velvevia.lagu_naff_best_album.offline.extra.PROGRESS_BYTES", 0);
                //  Get the total size.
                long total = intent.getLongExtra("com.velvevia.lagu_naff_best_album.offline.extra.TOTAL_BYTES", 0);
                //  Update the progress on the notification.
                String fileName = "";
                String toPath = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH");
                if (toPath != null) {
                    //  Use the last path segment as the notification text.
                    fileName = toPath;
                    // The filename is the segment after the last '/'. For example
                    // "/x/cache/song.mp3" gives "song.mp3".
                    int idx = toPath.lastIndexOf('/');
                    // A backslash is used only when the path has no '/'. With neither separator,
                    // the whole path becomes the text.
                    if (idx < 0) idx = toPath.lastIndexOf('\\');
                    if (idx >= 0) fileName = toPath.substring(idx + 1);
                }
                //  Update the foreground notification.
                Notification note = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                // This uses the same id as startForeground, so it replaces the foreground
                // notification instead of adding a second one. The builder is shared, so the text
                // and progress set here carry over into later builds.
                notificationManager.notify(R.id.audio_download_notification, note);
            }
            //  Process download cancellation.
            else if ("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //  Get the URI of the cancelled file.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
                //  Validate the input.
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cache.isCached(fromUri))) return;
                //  Mark the download as cancelled.
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                //  Clear the cancelled activity.
                boolean removeFromPending = isCurrent || isPending(fromUri);
                // This uses the same pending and foreground bookkeeping as completion, but without
                // the updater step.
                if (removeFromPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    //  Clear the notification.
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        //  Reset all downloads if no more are active.
                        foregroundCount = 0;
                        //  Save the cache (if needed).
                        saveIfNeeded();
                        //  Indicate removal of the current foreground notification.
                        stopForeground(true);
                    }
                }
            }
            //  Process download error.
            else if ("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                //  Get the URI of the failed file.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
                //  Validate the input.
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cache.isCached(fromUri))) return;
                //  Mark the download as failed.
                cache.setStatus(fromUri, CacheItem.Status.ERROR);
                //  Broadcast the error.
                String errorMessage = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.ERROR_MESSAGE");
                // Without a message, the generic error with an empty FILE extra is sent.
                if (errorMessage == null || errorMessage.length() <= 0) {
                    //  Broadcast a generic error.
                    broadcastError();
                } else {
                    //  Broadcast an error that carries the message.
                    broadcastErrorMessage(fromUri, errorMessage);
                }
                //  Clear the downloading indicator.
                boolean removeFromPending = isCurrent || isPending(fromUri);
                // This clears the error case with the same pending and foreground bookkeeping as
                // cancellation.
                if (removeFromPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    //  Clear the notification.
                    --foregroundCount;
                    // Once no downloads are tracked, this saves and leaves the foreground.
                    if (foregroundCount <= 0) {
                        //  Reset all downloads if no more are active.
                        foregroundCount = 0;
                        //  Save the cache (if needed).
                        saveIfNeeded();
                        //  Indicate removal of the current foreground notification.
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** Receiver for cache loading broadcasts. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /** Called by the runtime to process the incoming broadcast. */
        @Override
        public void onReceive(Context context, Intent intent) {
            //  Get the action.
            String action = intent.getAction();
            //  Process broadcasts.
            if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //  Get the specified filename.
                String filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
                //  Validate the input.
                if (filename == null || filename.length() <= 0) return;
                //  Check if the load was merge-and-delete mode.
                boolean modeIsMergeAndDelete = intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete load does not touch loadingFilename. It only folds another
                // cache file into the active map.
                if (modeIsMergeAndDelete) {
                    //  Skip if the filename is the same as the one that's already loaded.
                    if (filename.length() <= 0 || filename.equals(currentFilename)) filename = "";
                    //  If the filename is non-blank, then attempt to merge and delete.
                    if (filename.length() > 0) {
                        //  Restore the merging cache.
                        AudioCacheMap cacheToMerge = findCache(filename);
                        // Without a registered map for the file, nothing is merged and no LOADED
                        // broadcast is sent.
                        if (cacheToMerge != null) {
                            //  Set the listeners for the merging cache.
                            if (cacheToMerge != null) {
                                // The listeners are moved to the merged map so that its evictions
                                // and status changes reach this service.
                                cacheToMerge.evictionListener = evictionListener;
                                cacheToMerge.statusListener = cacheStatusListener;
                                // The merge goes into cacheToMerge, so on any shared key the entry
                                // from the active map is applied to the loaded one. Skipping the
                                // same instance keeps a map from merging into itself.
                                if (cacheToMerge != cache && cache != null) cacheToMerge.mergeFrom(cache);
                                //  Use the merged cache under the current filename.
                                cache = cacheToMerge;
                                // The merged map now receives the current entries and replaces the
                                // active map. It is registered under the current filename so that
                                // findCache(currentFilename) returns it, while the merged file's
                                // own name is dropped from the registry below.
                                registerCache(currentFilename, cache);
                            }
                            //  Delete the merged cache file.
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. That is where the merged cache file is deleted from.
                            final String cachePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onResult(boolean success) {}
                                });
                                // The deletion runs asynchronously and its result is ignored. The
                                // file is marked as not found whether or not the delete succeeds.
                                task.execute(cachePath);
                            }
                            //  Mark the file as removed.
                            markNotFound(AudioCacheService.this, filename);
                            //  Unregister from the in-memory cache registry.
                            if (cacheMaps != null) cacheMaps.remove(filename);
                        } else {
                            //  Nothing was merged.
                            filename = "";
                        }
                    }
                    //  Broadcast a loaded message if a filename was specified and loaded.
                    if (filename.length() > 0) {
                        //  Set the timestamp of the last change.
                        lastChangeTime = System.currentTimeMillis();
                        //  Broadcast the results to any interested parties.
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    //  Activate the loaded cache, merging the current one into it.
                    activateCache(filename, true);
                    //  Indicate that nothing is queued up now.
                    if (filename.equals(queuedFilename)) queuedFilename = "";
                    //  Set the timestamp of the last change.
                    lastChangeTime = System.currentTimeMillis();
                    //  Broadcast the results to any interested parties.
                    broadcastLoaded(filename);
                    //  Clear the loading indicator.
                    loadingFilename = "";
                }
            } else if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //  Get the specified filename.
                String filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
                // A CANCELLED broadcast for any file other than the one being loaded is ignored.
                // Stale notices therefore cannot clear a newer load.
                if (filename != null && filename.equals(loadingFilename)) {
                    //  Broadcast the results to any interested parties.
                    broadcastCancelled(filename);
                    //  Clear the loading indicator.
                    loadingFilename = "";
                }
            } else if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //  Get the specified filename.
                String filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
                // In merge-and-delete mode a missing file is recorded in preferences, so
                // loadAndMerge skips that filename on later calls. No error broadcast is sent for
                // it.
                if (intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.MERGE_AND_DELETE", false)) {
                    //  Mark the file as not found so that it isn't merged again.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    //  Broadcast about the file that wouldn't load.
                    broadcastError();
                    //  Clear the loading indicator.
                    loadingFilename = "";
                }
            } else if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //  Get the specified filename.
                String filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
                // A merge-and-delete load never sets loadingFilename, so its errors are not
                // reported here.
                if (!intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    //  Broadcast about the file that wouldn't load.
                    broadcastError();
                    //  Clear the loading indicator.
                    loadingFilename = "";
                }
            }
        }
    }

    /** Receiver for cache saving broadcasts. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /** Called by the runtime to process the incoming broadcast. */
        @Override
        public void onReceive(Context context, Intent intent) {
            //  Get the action.
            String action = intent.getAction();
            //  Process broadcasts.
            if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //  Get the specified filename.
                String filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
                //  Finish the save only if the filename matches the one being saved.
                if (filename != null && filename.equals(savingFilename)) {
                    //  Update the timestamp.
                    lastSaveTime = System.currentTimeMillis();
                    //  Broadcast the results to any interested parties.
                    Intent savedIntent = new Intent();
                    // This is re-broadcast under the service's own action, so clients need to
                    // listen only to AudioCache actions.
                    savedIntent.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    //  Clear the saving indicator.
                    savingFilename = "";
                    //  Kick off a loader for the next file, if any.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A load queued behind a save starts only after the save finishes, is
                        // cancelled or fails. startLoader also clears queuedFilename when the
                        // names match.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //  Get the specified filename.
                String filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
                // As with SAVED, only the save in progress is finished here. Mismatched names
                // leave savingFilename set.
                if (filename != null && filename.equals(savingFilename)) {
                    //  Broadcast the results to any interested parties.
                    broadcastCancelled(filename);
                    //  Clear the saving indicator.
                    savingFilename = "";
                    //  Kick off a loader for the next file, if any.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // This starts a queued load after a cancelled save.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //  Get the specified filename.
                String filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
                // This finishes the save in progress on error, so later saves of this file are no
                // longer blocked.
                if (filename != null && filename.equals(savingFilename)) {
                    //  Broadcast about the file that wouldn't save.
                    broadcastError();
                    //  Clear the saving indicator.
                    savingFilename = "";
                    //  Kick off a loader for the next file, if any.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // This starts a queued load after a failed save.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /** Receiver for cache updating broadcasts. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /** Called by the runtime to process the incoming broadcast. */
        @Override
        public void onReceive(Context context, Intent intent) {
            //  Get the action.
            String action = intent.getAction();
            //  Process broadcasts.
            if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //  Get the URI of the saved file.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.KEY");
                //  Validate.
                if (fromUri == null || fromUri.length() <= 0) return;
                //  Get the path of the saved file.
                String toPath = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.PATH");
                //  See if playback should start immediately.
                if (intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", false)) {
                    //  Get the autoplay intent.
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT");
                    //  Send the autoplay intent.
                    if (autoplayIntent != null) {
                        // Autoplay runs for downloads finished by the updater for another cache. A
                        // cancelled PendingIntent is ignored.
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            //  Do nothing.
                        }
                    }
                }
                //  Clear the downloading indicator.
                if (isPending(fromUri)) {
                    //  Remove from pending downloads.
                    if (pendingDownloads != null) {
                        // Pending is cleared only for URIs this service was tracking.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    //  Broadcast the finished download.
                    broadcastDownloaded(fromUri, toPath);
                    //  Clear the notification.
                    --foregroundCount;
                    // The last tracked download ends the foreground state and triggers a save.
                    if (foregroundCount <= 0) {
                        //  Reset all downloads if no more are active.
                        foregroundCount = 0;
                        //  Save the cache (if needed).
                        saveIfNeeded();
                        //  Indicate removal of the current foreground notification.
                        stopForeground(true);
                    }
                } else {
                    //  Broadcast the finished download.
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //  Get the URI of the file.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.KEY");
                //  Validate.
                if (fromUri == null || fromUri.length() <= 0) return;
                //  Clear the downloading indicator.
                if (isPending(fromUri)) {
                    //  Remove from pending downloads.
                    if (pendingDownloads != null) {
                        // A cancelled update removes the URI from pending without broadcasting
                        // DOWNLOADED.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    //  Clear the notification.
                    --foregroundCount;
                    // This decrement mirrors the completion path.
                    if (foregroundCount <= 0) {
                        //  Reset all downloads if no more are active.
                        foregroundCount = 0;
                        //  Save the cache (if needed).
                        saveIfNeeded();
                        //  Indicate removal of the current foreground notification.
                        stopForeground(true);
                    }
                }
            } else if ("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //  Get the URI of the file.
                String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.KEY");
                //  Validate.
                if (fromUri == null || fromUri.length() <= 0) return;
                //  Clear the downloading indicator.
                if (isPending(fromUri)) {
                    //  Remove from pending downloads.
                    if (pendingDownloads != null) {
                        // A failed update clears pending the same way as a cancelled one.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    //  Clear the notification.
                    --foregroundCount;
                    // This decrement mirrors the completion path.
                    if (foregroundCount <= 0) {
                        //  Reset all downloads if no more are active.
                        foregroundCount = 0;
                        //  Save the cache (if needed).
                        saveIfNeeded();
                        //  Indicate removal of the current foreground notification.
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
