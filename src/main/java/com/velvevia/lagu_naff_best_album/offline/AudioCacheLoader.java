package com.velvevia.lagu_naff_best_album.offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * Background service for the audio cache files.
 */
public class AudioCacheLoader extends IntentService {
    /** Names the worker thread. */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Handles one request. */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
