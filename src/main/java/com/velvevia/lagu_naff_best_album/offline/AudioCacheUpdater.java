package com.velvevia.lagu_naff_best_album.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, in a background
 * thread, and reports the result through local broadcasts.
 */
public class AudioCacheUpdater extends IntentService {
    /** Names the worker thread. */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Marks KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME and writes it back. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, without going to the foreground.
        if (intent == null || !"com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        AudioCacheSaver.startForeground(this);
        String cacheFilename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.KEY");
        String path = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.PATH");
        // Starts as ERROR. The action becomes SAVED only once the write has succeeded, so any
        // IOException reports ERROR.
        Intent broadcast = new Intent("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The registered map is the newest; without one, the file is read as the loader reads it.
            AudioCacheMap cacheMap = AudioCacheService.findCache(cacheFilename);
            // A registered map is the live one, so setFile changes it in memory as well. A missing
            // file throws FileNotFoundException and reports ERROR.
            if (cacheMap == null) cacheMap = AudioCacheLoader.read(this, cacheFilename);
            // An unknown key gets a new item, which can evict the eldest.
            cacheMap.setFile(key, path);
            AudioCacheSaver.write(this, cacheFilename, cacheMap);
            broadcast.setAction("com.velvevia.lagu_naff_best_album.offline.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.PATH", path);
            broadcast.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", false));
            broadcast.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY and the category are sent on either outcome. PATH and the autoplay extras are sent
        // only on SAVED.
        broadcast.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
