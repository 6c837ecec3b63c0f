package com.velvevia.lagu_naff_best_album.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, updating and saving playlists in a background thread.
 * Status of the operations will be sent via broadcasts.
 */
public class Audioplayer_1595124803_86c89c1bdd_PlaylistManager extends IntentService {
    /**
     * Stores the most recently loaded playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Reference to the playlist loader used in background processing
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Reference to the playlist expander used in background processing
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A flag indicating the loading process has been cancelled
     */
    private volatile boolean cancelled;
    /**
     * A cache of the last status of the background operation
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Sends broadcasts within the app
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1595124803_86c89c1bdd_PlaylistManager() {
        // The name passed to super becomes the worker thread's name.
        super("Audioplayer_1595124803_86c89c1bdd_PlaylistManager");
    }

    /**
     * Creates a Playlist Load Intent with the given filename and with no maximum file age.
     *
     * @param context  A context
     * @param filename A string filename
     *
     * @return an Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string must match the check in onHandleIntent. Both are built from
        // getActionPrefix.
        Intent loadIntent = new Intent(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "action.LOAD", null,
                context, Audioplayer_1595124803_86c89c1bdd_PlaylistManager.class);
        // Filename to load
        loadIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME", filename);
        // Specify that no file age should be checked
        loadIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // Return the prepared intent
        return loadIntent;
    }

    /**
     * Returns the Action Prefix used in registering for broadcasts.
     *
     * @return the prefix string to use when registering for broadcasts.
     */
    public static String getActionPrefix() {
        return "com.velvevia.lagu_naff_best_album.offline.Audioplayer_1595124803_86c89c1bdd.PlaylistManager.";
    }

    /**
     * Stores the current playlist that can be access through the Playlist Manager service using an intent.
     *
     * @param currentPlaylist a Playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns true if the caller (or another ContextWrapper) is currently expanding the playlist.
     *
     * @param context A context wrapper
     *
     * @return true if the caller (or another ContextWrapper) is currently expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current status of the playlist (valid for all ContextWrappers).
     *
     * @param context A context wrapper
     *
     * @return the current status of the playlist
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        String keyName = "STATUS";

        // Get a reference to the shared preferences
        SharedPreferences playlistSettings = context.getSharedPreferences(
                "com.velvevia.lagu_naff_best_album.offline.Audioplayer_1595124803_86c89c1bdd.PlaylistManager", Context.MODE_PRIVATE);
        // Return the status stored in the shared preferences
        return (playlistSettings != null) && playlistSettings.contains(keyName) ?
                PlaylistStatus.valueOf(playlistSettings.getString(keyName, defaultValue.name())) :
                defaultValue;
    }

    /**
     * Returns true if the caller (or another ContextWrapper) is currently loading or expanding the playlist.
     *
     * @param context A context wrapper
     *
     * @return true if the caller (or another ContextWrapper) is currently loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the caller (or another ContextWrapper) is currently saving or expanding the playlist.
     *
     * @param context A context wrapper
     *
     * @return true if the caller (or another ContextWrapper) is currently saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the most recently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * On creation of the playlist manager, capture a broadcaster for broadcast messages
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destruction of the playlist manager, cancel any outstanding processing
     */
    @Override
    public void onDestroy() {
        // Only allow state changes to the loader if it's running and we aren't saving
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // Cancelling is skipped while saving, so a save in progress is not marked cancelled as
            // the service is torn down.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load the given playlist file.
     *
     * @param filename              the Name of the playlist file to load
     * @param maxAgeMillis The maximum age in milliseconds that the loaded file may have.  If positive and
     *                              the file is older than this (or dated in the future), the playlist is marked
     *                              as stale and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist file
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // Only use the result if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Make sure that this playlist file is not older than the allowed age
                    long lastModifiedMillis = loader.lastModifiedMillis;
                    long fileAgeMillis = currentMillis - lastModifiedMillis;

                    // A non-positive limit disables the age check. A negative age means the file
                    // is dated in the future and is treated as stale. For example, with a limit of
                    // 86400000 ms, a file modified 90000000 ms ago is stale.
                    if ((maxAgeMillis <= 0) ||
                            (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        // FRESH is set only on this path. A cancelled load leaves the status at
                        // LOADING for onHandleIntent to replace.
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist on to the audio service
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the given playlist to file
     *
     * @param playlist The playlist to save
     * @param filename The name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Failure is reported through the status and an ERROR broadcast rather than an exception,
        // so callers on every path get a broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends a broadcast to inform all listeners a playlist has been saved.
     *
     * @param filename The name of the file that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Playlist file name
        savedIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME", filename);
        // Broadcast the intent
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Sets the status of the playlist manager, and persists its value to the shared preferences
     *
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // Change the current status of the playlist manager
        this.status = status;

        // Persist the status in the preferences directly so other context wrappers can access it
        persistStatus("STATUS", status);
    }

    /**
     * Store the given status in the shared preferences
     *
     * @param keyName The name of the preference to store
     * @param status  The status to persist to the shared preferences
     */
    private void persistStatus(String keyName, PlaylistStatus status) {
        // Get a reference to the shared preferences
        SharedPreferences playlistSettings = getSharedPreferences(
                "com.velvevia.lagu_naff_best_album.offline.Audioplayer_1595124803_86c89c1bdd.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            // Get a reference to its editor
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                // Persist the indicated status
                editor.putString(keyName, status.name());

                // Save the edited preferences
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast to inform all listeners of an error
     *
     * @param filename   The name of the file that was being processed
     * @param playlistId The ID of the playlist that was being processed
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status
        errorIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.STATUS", status.name());
        // Add the filename only if provided
        if (filename != null) {
            // Playlist file name
            errorIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME", filename);
        }
        // Add the playlist ID only if provided
        if (playlistId != null) {
            errorIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcast the intent for all intent handlers that registered for its actions
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Responds to incoming intents handled by the playlist manager
     *
     * @param intent The intent that was broadcast
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        String filename;

        // If asked to load the playlist
        if ((Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms applies only when the extra is absent. createLoadIntent
            // always puts 0L, which turns the age check off for intents built there.
            final long maxAgeMillis =
                    intent.getLongExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Load the playlist based on the given filename
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Listen for the cancellation of the operation
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If we just loaded the file, notify the sender
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast that the playlist has been loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the loaded playlist for the receivers of the broadcast
                        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.currentPlaylist = playlist;

                        // Store the playlist filename for future reference
                        loadedIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME", filename);

                        // Broadcast the ID of the loaded playlist
                        loadedIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        // Broadcast the intent for all intent handlers that registered for its actions
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Broadcast that the playlist could not be loaded
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
        }
        // Otherwise if asked to expand the playlist
        else if ((Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audioplayer_1595124803_86c89c1bdd_PlaylistManager.currentPlaylist;

            // Without a loaded playlist there is nothing to expand
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;
            // A missing resource id defaults to 0, and getStringArray throws
            // Resources.NotFoundException for it. Every one of the four ids must be supplied.
            int filesResId = intent.getIntExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, so saving can still be requested. savePlaylist
            // then rejects the null name with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    (intent.getBooleanExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist playlist = null;

            // Listen for the cancellation of the operation
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }

            // If the current playlist has been loaded
            else if (currentPlaylist != null) {
                // Get a reference to the resources
                Resources resources = getResources();
                if (resources != null) {
                    // Use this expander for other playlist manager services as well
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        // Get the audio file names
                        String[] audioFiles = resources.getStringArray(filesResId);

                        // Get the audio file titles
                        String[] titles = resources.getStringArray(titlesResId);

                        // Get the audio file descriptions
                        String[] descriptions = resources.getStringArray(descriptionsResId);

                        // Get the audio file types
                        String[] tracksType = resources.getStringArray(trackTypesResId);

                        // Copy the current playlist's archive file
                        expander.archiveFile = currentPlaylist.archiveFile;

                        // Copy the current playlist's async file
                        expander.asyncFile = currentPlaylist.asyncFile;

                        // Copy the most recent async date
                        expander.asyncDate = currentPlaylist.asyncDate;

                        // Copy this playlist's cover image file
                        expander.coverImageFile = currentPlaylist.coverImageFile;

                        // Expand the playlist
                        playlist = expander.addTracks(audioFiles, titles, descriptions, tracksType).build();
                    }
                }
            }

            // If the expansion was cancelled, notify the sender
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // If we just expanded the playlist, notify the sender
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Update the playlist expanded data for the AudioService
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast that the playlist has been expanded
                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store the expanded playlist for the receivers of the broadcast
                    Audioplayer_1595124803_86c89c1bdd_PlaylistManager.currentPlaylist = playlist;

                    // Broadcast the ID of the expanded playlist
                    expandedIntent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    // Broadcast the intent for all intent handlers that registered for its actions
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // The expanded broadcast is sent before the save, so listeners see EXPANDED before
                // SAVING or SAVED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // If asked to save the playlist
        else if ((Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME");

            // Save the playlist
            savePlaylist(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.currentPlaylist, filename);
        }

        // Cancellation is handled in onStartCommand
        else if ((Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }

    /**
     * Handles Playlist Manager Service commands sent from the receiver within the Intent
     *
     * @param intent  The Intent
     * @param flags   Not used
     * @param startId Not used
     *
     * @return the superclass's onStartCommand response
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent is acted on here, on the main thread, because onHandleIntent runs
        // requests one at a time. A cancel queued behind a running load would only be seen after
        // that load finished.
        if ((intent != null) &&
                ((Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping here still lets the cancel intent reach the queue through
            // super.onStartCommand. The matching branch in onHandleIntent does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
