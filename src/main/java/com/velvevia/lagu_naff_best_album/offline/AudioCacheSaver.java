package com.velvevia.lagu_naff_best_album.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a registered audio cache map to the app's private file of the same name in a background
 * thread, and reports the result through local broadcasts.
 */
public class AudioCacheSaver extends IntentService {
    /** Names the worker thread. */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that was started with startForegroundService in the foreground while it
     * works on the cache files.
     * @param service The service.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setOngoing(true)
            .build());
    }

    /**
     * Writes a map to the app's private file.
     * @param service The service that writes.
     * @param cacheFilename Name of the file.
     * @param cacheMap The map.
     * @throws IOException If the write fails.
     */
    static void write(Service service, String cacheFilename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces the file, so each save rewrites the whole map.
        try (FileOutputStream stream = service.openFileOutput(cacheFilename, MODE_PRIVATE)) {
            cacheMap.write(stream);
        }
    }

    /** Saves the map that is registered under FILENAME. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Called first, before any work and on every path, so a service started with
        // startForegroundService goes foreground in time.
        startForeground(this);
        String cacheFilename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
        // Null when nothing is registered under the name. The file is then left alone and ERROR is
        // reported.
        AudioCacheMap cacheMap = AudioCacheService.findCache(cacheFilename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, cacheFilename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", cacheFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Runs on both outcomes, after the broadcast, and removes the notification.
        stopForeground(true);
    }
}
