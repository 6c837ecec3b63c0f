package com.velvevia.lagu_naff_best_album.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Receives the result of the deletion. */
    public interface Callback {
        /**
         * Called on the main thread when the deletion has finished.
         * @param success If the file was deleted.
         */
        void onResult(boolean success);
    }

    /** Called with the result. */
    private final Callback callback;

    /**
     * Creates a deletion task.
     * @param callback Called with the result.
     */
    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    /** Deletes the file named by the first path. */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Gives false, never an exception, for no path, a null first path or a failed delete. Only
        // the first path is used.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    /** Passes the result to the callback. */
    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the result is then dropped.
        if (callback != null) callback.onResult(success);
    }
}
