/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * in a volatile field and also written to private SharedPreferences, so the static queries can
 * read it through any ContextWrapper. A load reads a file through a PlaylistLoader, optionally
 * rejecting it by age, and makes the result the static current playlist. An expand builds a new
 * playlist from that current playlist plus four string-array resources, makes it current and can
 * then save it. Cancel intents are caught in onStartCommand, which sets a flag and cancels the
 * active loader or expander.
 */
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

public class Audioplayer_1595124561_7af25318bb_PlaylistManager
extends IntentService {
    private static final String ACTION_CANCEL="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.action.SAVE";
    /**
     * Every ACTION_ string above begins with this value, so a caller can match any of this
     * service's actions with one prefix test.
     */
    private static final String ACTION_PREFIX="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.";
    /**
     * Name of the preferences file used by both putStatus and the static getStatus, so the status
     * survives the service instance.
     */
    private static final String SHARED_PREFS_ID="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager";
    private static final String KEY_STATUS="STATUS";
    /**
     * Used both as a request extra and as an extra on the outcome broadcasts.
     */
    private static final String KEY_FILENAME="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING="com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcasts are sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR="com.exampledev.lagu_naff_best_album.offline.Audioplayer_1595124561_7af25318bb.PlaylistManager.broadcast.ERROR";
    /**
     * Mirror of the last setStatus value; broadcastError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy run on the main
     * thread and cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and cleared nowhere in this class, so once set it affects every
     * later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; set by a successful load or expand, or through
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist mCurrentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1595124561_7af25318bb_PlaylistManager() {
        super("Audioplayer_1595124561_7af25318bb_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted value is untouched until the
        // first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595124561_7af25318bb_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        // A max age of 0 turns the age check off; an intent lacking this extra gets a one-day
        // default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, fails or is cancelled. A cancelled loader
     * leaves the status as LOADING, and onHandleIntent reports it. For example, with maxAgeMillis
     * 86400000 and a file written 90000000 ms before the call, age exceeds the limit, so the
     * status is STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before loading, so age is measured from when the load started, not from
                // when it finished.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    long age = now - this.store.lastModifiedMillis;
                    // a positive maximum age rejects playlists saved too long ago (or in the future)
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent stores the playlist as current and broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.store.hasFailed()) {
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
     * Reads the persisted status; the stored text must be a PlaylistStatus constant name, as
     * putStatus writes, because valueOf accepts nothing else.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * A null or empty filename, a null playlist or a failed write all end in ERROR_SAVING plus an
     * error broadcast; success returns early so that path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(playlist);
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates memory first and then preferences; callers that broadcast afterwards rely on both
     * being set.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus(KEY_STATUS, playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so once setStatus returns, the static status
                // queries see the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so every caller must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, since expansion also produces a new current playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so an empty filename moves the
                // status straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(KEY_FILENAME);
                // Falls back to one day (86400000 ms) when the extra is absent; loadIntent always
                // sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel that arrives mid-load overrides any result,
                // even a playlist that was read.
                if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    mCurrentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(KEY_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(KEY_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // An expand intent must carry all four array ids; each defaults to 0, which names
                // no resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(KEY_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expanded broadcast.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before expansion started is reported once, and nothing is
                // expanded.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title; the other
                        // metadata is copied next, so the expanded playlist keeps the same id.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            String[] stringArrayFiles = resources.getStringArray(filesResId);
                            String[] stringArrayTitles = resources.getStringArray(titlesResId);
                            String[] stringArrayDescriptions = resources.getStringArray(descriptionsResId);
                            String[] stringArrayTrackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = currentPlaylist.author;
                            this.expander.imageUrl = currentPlaylist.imageUrl;
                            this.expander.description = currentPlaylist.description;
                            this.expander.category = currentPlaylist.category;
                            // The four arrays are passed in the same order, as parallel lists of
                            // files, titles, descriptions and track types.
                            expandedPlaylist = this.expander.addTracks(stringArrayFiles, stringArrayTitles, stringArrayDescriptions, stringArrayTrackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over any built playlist; the error broadcast
                // carries the id taken before expansion.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which becomes current on the next lines.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mCurrentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // Saving runs after the expanded broadcast, so receivers learn of the
                    // expansion before the save ends, and the final status is SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if no load or expand has set one,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(KEY_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
