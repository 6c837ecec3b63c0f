package com.velvevia.lagu_naff_best_album.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 */
public class Playlist {
    /** Identifier of the playlist. */
    public String id;

    /** Title of the playlist. */
    public String title;

    /** Archive file of the playlist. */
    public String archiveFile;

    /** Async file of the playlist. */
    public String asyncFile;

    /** Time of the most recent async update. */
    public long asyncDate;

    /** Cover image file. */
    public String coverImageFile;

    /** Author of the playlist. */
    public String author;

    /** URL of the playlist's image. */
    public String imageUrl;

    /** Description of the playlist. */
    public String description;

    /** Category of the playlist. */
    public String category;

    /** The tracks. */
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes playlist files in the app's private files, as JSON.
     */
    public static class PlaylistLoader {
        /** The state of a loader. */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Current state; set to CANCELLED to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file loaded was last modified. */
        public long lastModifiedMillis;

        /** The playlist loaded or to be saved. */
        private Playlist playlist;

        /** Creates a loader for loading. */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader for saving.
         * @param playlist The playlist to save.
         */
        public PlaylistLoader(Playlist playlist) {
            // The no-argument constructor leaves playlist null until load sets it.
            this.playlist = playlist;
        }

        /**
         * Loads a playlist file, unless the loader is cancelled first.
         * @param context Runtime context.
         * @param filename Name of the file.
         * @throws java.io.FileNotFoundException If there is no such file.
         * @throws IOException If the file can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns at once. It stays CANCELLED and leaves
            // playlist unchanged.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            // lastModified gives 0 for a missing file. The FileInputStream below then throws
            // FileNotFoundException.
            lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                // state is volatile, so a cancel set from another thread is seen before the next
                // read.
                for (int n; (n = in.read(buffer)) >= 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
                // A cancel while reading stops the load.
                if (isCancelled()) return;
                // Decoded as UTF-8, the charset save writes. The top level must be a JSON object,
                // or this throws JSONException.
                playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped, so callers handle one exception type. state is FAILED
                // before the throw.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Returns the playlist loaded. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to a file.
         * @param context Runtime context.
         * @param filename Name of the file.
         * @throws IOException If the file can't be written.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name; it does not append.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Returns whether the loader has not started. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Returns whether the loader is working. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Returns whether the loader was cancelled. */
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Returns whether the loader failed. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Returns a playlist as JSON. */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // org.json's put with a null value leaves the key out. fromJson reads a missing
                // key back as null, so null fields round trip.
                tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                    .put("description", item.description).put("type", item.type));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                .put("archiveFile", playlist.archiveFile).put("asyncFile", playlist.asyncFile)
                .put("asyncDate", playlist.asyncDate).put("coverImageFile", playlist.coverImageFile)
                .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                .put("description", playlist.description).put("category", playlist.category)
                .put("tracks", tracks);
        }

        /** Returns the playlist that JSON holds. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // The null fallback keeps absent fields null rather than "".
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.archiveFile = json.optString("archiveFile", null);
            playlist.asyncFile = json.optString("asyncFile", null);
            // A missing asyncDate reads as 0.
            playlist.asyncDate = json.optLong("asyncDate");
            playlist.coverImageFile = json.optString("coverImageFile", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            // tracks is required. A file without the array fails with JSONException, which load
            // reports as IOException.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.optString("title", null);
                item.url = track.optString("url", null);
                item.description = track.optString("description", null);
                item.type = track.optString("type", null);
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a new playlist from a playlist's description, set on its fields, and tracks added
     * from arrays; the playlist it builds is itself.
     */
    public static class PlaylistExpander extends Playlist {
        /** Current state; CANCELLED stops adding tracks. */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Creates an expander.
         * @param id Identifier of the new playlist.
         * @param title Title of the new playlist.
         */
        public PlaylistExpander(String id, String title) {
            // Set on the expander itself, since it is the Playlist that build returns.
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the arrays.
         * @param files The tracks' URLs.
         * @param titles The tracks' titles.
         * @param descriptions The tracks' descriptions.
         * @param types The tracks' types.
         * @return This expander.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays CANCELLED; otherwise each call marks it RUNNING.
            if (!isCancelled()) state = PlaylistLoader.LoaderState.RUNNING;
            // The other arrays are read at every index of files. Each needs at least files.length
            // entries, or this throws ArrayIndexOutOfBoundsException. Tracks added before a cancel
            // stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = types[i];
                tracks.add(item);
            }
            return this;
        }

        /** Returns the new playlist. */
        public Playlist build() {
            // Returns itself even when cancelled, holding the tracks added so far.
            if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /** Stops adding tracks. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Returns whether the expander has not started. */
        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Returns whether the expander is adding tracks. */
        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Returns whether the expander was cancelled. */
        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
