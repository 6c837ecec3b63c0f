package com.velvevia.lagu_naff_best_album.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's private files in a background thread, registers the
 * map read under the file's name, and reports the result through local broadcasts.
 */
public class AudioCacheLoader extends IntentService {
    /** Names the worker thread. */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file from the app's private files.
     * @param context Runtime context.
     * @param cacheFilename Name of the file.
     * @return A new map with the file's items.
     * @throws FileNotFoundException If there is no such file.
     * @throws IOException If the file can't be read.
     */
    static AudioCacheMap read(Context context, String cacheFilename) throws IOException {
        // The stream is closed even when reading throws.
        try (FileInputStream stream = context.openFileInput(cacheFilename)) {
            return AudioCacheMap.read(stream);
        }
    }

    /** Loads FILENAME. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String cacheFilename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME");
        String result;
        try {
            // The map is registered only after the whole file was read, so a failed read registers
            // nothing and leaves any map already registered under that name as it was.
            AudioCacheService.registerCache(cacheFilename, read(this, cacheFilename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velvevia.lagu_naff_best_album.offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FILENAME", cacheFilename);
        // Passed on unchanged, false when absent, so the receiver of the result knows whether to
        // merge and delete.
        broadcast.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
