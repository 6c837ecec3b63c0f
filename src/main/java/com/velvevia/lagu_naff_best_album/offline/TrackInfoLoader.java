package com.velvevia.lagu_naff_best_album.offline;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag of a track (the last 128 bytes of its file) from its URL in the background.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {
    /** Receives the track info and the failures. */
    public interface TrackCallback {
        /**
         * Called on the main thread when the loader has finished, whether or not it failed.
         * @param trackInfo What was read.
         */
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * Called with a status: -1 when the track could not be fetched, -3 when the server
         * answered with an error status.
         * @param message What happened.
         * @param code The status code.
         */
        void onStatus(String message, int code);
    }

    /** Length of an ID3v1 tag. */
    private static final int TAG_LENGTH = 128;

    /** Receives the result. */
    private final TrackCallback callback;

    /**
     * Creates a loader.
     * @param callback Receives the result.
     */
    public TrackInfoLoader(TrackCallback callback) {
        this.callback = callback;
    }

    /** Returns a text field of the tag, without its padding. */
    private static String field(byte[] tag, int offset, int length) {
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replaceAll("[\\u0000 ]+$", "");
    }

    /** Fetches the track at the first URL and reads its tag. */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        TrackInfo trackInfo = new TrackInfo();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400) {
                callback.onStatus("HTTP " + code + " " + urls[0], -3);
                return trackInfo;
            }
            // Only the last 128 bytes read are kept.
            byte[] buffer = new byte[8192 + TAG_LENGTH];
            int kept = 0;
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer, kept, 8192)) >= 0; ) {
                    kept += n;
                    if (kept > TAG_LENGTH) {
                        System.arraycopy(buffer, kept - TAG_LENGTH, buffer, 0, TAG_LENGTH);
                        kept = TAG_LENGTH;
                    }
                }
            }
            if (kept == TAG_LENGTH && field(buffer, 0, 3).equals("TAG")) {
                trackInfo.details = new TrackDetails();
                trackInfo.details.artist = field(buffer, 33, 30);
                trackInfo.details.album = field(buffer, 63, 30);
                trackInfo.details.year = field(buffer, 93, 4);
            }
        } catch (IOException e) {
            callback.onStatus(String.valueOf(e.getMessage()), -1);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return trackInfo;
    }

    /** Passes the result to the callback. */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
