/*
 * Downloads files over HTTP on the IntentService's single worker thread and reports each step as a
 * local broadcast. Cancel requests take a side path: onStartCommand handles them on the main
 * thread by recording a cancel time per URI in a concurrent map. onHandleIntent reads that map
 * before connecting, during the copy and after it. Data is streamed into a ".part" file and
 * renamed to the target path only once it is complete. Every broadcast starts from the request's
 * own extras, so receivers can match it to the request.
 */
package com.velvevia.lagu_naff_best_album.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP in a background thread, one at a time, and reports the progress and
 * result through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /** Time of the last cancel request for each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /** Names the worker thread. */
    public FileDownloader() {
        // The name given to the superclass is the name of the worker thread that runs
        // onHandleIntent.
        super("FileDownloader");
    }

    /**
     * Acts on a cancel at once, on the main thread, because the worker runs requests one at a
     * time; the cancel is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel sent without a TIMESTAMP extra is stamped with the current time, so it stops
        // downloads whose start time is at or before that moment.
        if (intent != null && "com.velvevia.lagu_naff_best_album.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
            if (fromUri != null) cancelTimes.put(fromUri, intent.getLongExtra("com.velvevia.lagu_naff_best_album.offline.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The superclass still queues the cancel intent, which is why onHandleIntent must skip
        // that action.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Returns whether a download started at the given time has been cancelled since. */
    private boolean isCancelled(String fromUri, long startTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // The times are compared as stamped, so a cancel at 1500 stops a request stamped 1000, but
        // a new request stamped 2000 for the same URI goes ahead. A request without a TIMESTAMP
        // starts at 0, so any cancel ever recorded for its URI stops it.
        return cancelTime != null && cancelTime >= startTime;
    }

    /** Creates a broadcast that carries back the request's own extras. */
    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent("com.velvevia.lagu_naff_best_album.offline.FileDownloader.broadcast." + name);
        // LocalBroadcastManager matches intents through IntentFilter, so a receiver's filter must
        // list this category to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI", request.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI"));
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH", request.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH"));
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", request.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.velvevia.lagu_naff_best_album.offline.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    /** Downloads FROM_URI to TO_PATH. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.velvevia.lagu_naff_best_album.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.TO_PATH");
        long startTime = intent.getLongExtra("com.velvevia.lagu_naff_best_album.offline.extra.TIMESTAMP", 0);
        // The file is written under a partial name and renamed only when it is complete.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // This catches a download that was cancelled while it waited in the queue, before any
            // connection is opened.
            if (isCancelled(fromUri, startTime)) {
                broadcaster.sendBroadcast(broadcast("CANCELLED", intent));
                return;
            }
            broadcaster.sendBroadcast(broadcast("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // A 4xx or 5xx status goes to the catch block, which deletes the partial file and
            // sends ERROR.
            if (code >= 400) throw new IOException("HTTP " + code + " " + fromUri);
            // A response of an unacceptable type, such as an HTML error page, is not the file.
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra("com.velvevia.lagu_naff_best_album.offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped and the case is lowered, so "Text/HTML; charset=UTF-8" is
            // compared as "text/html". The list entries must be lowercase to match.
            if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " " + fromUri);
            }
            // This is -1 when the server sends no length. Percent then stays 0, so only one
            // PROGRESS broadcast goes out, after the first chunk.
            long total = connection.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Breaking out closes both streams through try-with-resources. The check after
                    // the loop then sees the cancel and removes the partial file.
                    if (isCancelled(fromUri, startTime)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out once per whole percent.
                    int percent = total > 0 ? (int) (100 * done / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        Intent progress = broadcast("PROGRESS", intent);
                        progress.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            if (isCancelled(fromUri, startTime)) {
                partFile.delete();
                broadcaster.sendBroadcast(broadcast("CANCELLED", intent));
            } else if (partFile.renameTo(new File(toPath))) {
                broadcaster.sendBroadcast(broadcast("DOWNLOADED", intent));
            } else {
                // A failed rename ends up in the catch block like any other I/O error, so the
                // partial file is deleted there.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            Intent error = broadcast("ERROR", intent);
            // String.valueOf turns an exception with no message into the text "null", so the extra
            // is never a null string.
            error.putExtra("com.velvevia.lagu_naff_best_album.offline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcaster.sendBroadcast(error);
        } finally {
            // This runs on every path. On the early CANCELLED return the connection was never
            // opened and is still null.
            if (connection != null) connection.disconnect();
        }
    }
}
