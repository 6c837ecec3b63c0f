package com.velvevia.lagu_naff_best_album.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player activity: the app's start. It lists the album's tracks in a grid, downloads a
 * tapped track into the audio cache and shows the info of a long-pressed one.
 */
public class Audioplayer_1595124803_86c89c1bdd extends Activity {
    /** File the playlist is saved in. */
    static final String PLAYLIST_FILENAME = "playlist.json";

    /** File the audio cache is saved in. */
    static final String CACHE_FILENAME = "audio_cache";

    /** Suggested number of columns of the grid. */
    static final int SPAN_COUNT_HINT = 2;

    /** Error reported while the track info was fetched, or null. */
    String trackInfoError;

    /** Title shown in the info dialog. */
    String infoTitle;

    /** Artist shown in the info dialog. */
    String infoArtist;

    /** Album shown in the info dialog. */
    String infoAlbum;

    /** Year shown in the info dialog. */
    String infoYear;

    /** Comment shown in the info dialog. */
    String infoComment;

    /** URL shown in the info dialog. */
    String infoUrl;

    /** Whether the info dialog shows a track's info. */
    boolean trackInfoShown;

    /** Text of the info dialog, made from the info fields. */
    String infoMessage;

    /** The grid of tracks. */
    RecyclerView trackList;

    /** The tracks shown. */
    final List<AudioItem> tracks = new ArrayList<>();

    /** The bound audio cache, or null until it is connected. */
    AudioCache audioCache;

    /** Shows the playlist once it is loaded or expanded, and expands it when it can't be loaded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix();
            // LOADED and EXPANDED both show the current playlist. Only NOT_LOADED leads to
            // expanding.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /** Receives the audio cache when it is bound. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder of AudioCache, because this cast is unchecked.
            audioCache = ((ServiceBinder<AudioCache>) binder).getService();
            // Set on every connection, including a rebind after the service went away.
            audioCache.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the cache is rebound, taps do nothing, because the click handler checks for
            // null.
            audioCache = null;
        }
    };

    /** Called by the runtime when the activity is created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT_HINT));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);
        //  Listen for the playlist, then ask for it to be loaded.
        String prefix = Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started only after the receiver is registered, because a local broadcast sent before
        // registering is lost.
        startService(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // Taps before the connection arrives are ignored.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    /** Called by the runtime when the activity is destroyed. */
    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Makes the album's playlist from the array resources, and saves it. */
    void expandPlaylist() {
        // The playlist is set in memory before the service is asked to expand and save it.
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(
            new Playlist.PlaylistExpander("lagu_naff_best_album", getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
            this, Audioplayer_1595124803_86c89c1bdd_PlaylistManager.class);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Shows the tracks of a playlist. */
    void showTracks(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the grid empty.
        if (playlist != null) tracks.addAll(playlist.tracks);
        trackList.getAdapter().notifyDataSetChanged();
    }

    /** Fetches the info of a track, showing the progress dialog meanwhile. */
    void showTrackInfo(AudioItem audioItem) {
        // Cleared so that an error from an earlier fetch doesn't show for this one.
        trackInfoError = null;
        // 3 is the progress dialog. It stays up until one of the three result paths removes it.
        showDialog(3);
        // The callback may run off the main thread, so showLoadedTrackInfo moves the UI work onto
        // it.
        new TrackInfoLoader(new TrackInfoCallback(this, audioItem)).execute(audioItem.url);
    }

    /** Makes the info dialog (2) and the progress dialog (3). */
    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is made once per id and then reused. Dialog 2 therefore keeps its first
        // text unless it is removed before showDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoMessage)
                .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the track info that was read, on the main thread. */
    static void showLoadedTrackInfo(final Audioplayer_1595124803_86c89c1bdd activity, AudioItem audioItem, final TrackInfo trackInfo) {
        // An error wins over any info that came with it.
        if (activity.trackInfoError != null) {
            activity.runOnUiThread(new ShowInfoError(activity));
        } else if (trackInfo != null && trackInfo.details != null) {
            final DetailsCallback callback = new ShowDetails(activity, audioItem);
            activity.runOnUiThread(() -> callback.onDetails(trackInfo.details));
        } else {
            activity.runOnUiThread(new ShowItemInfo(activity, audioItem));
        }
    }

    /** Makes the info dialog's text from the info fields. */
    static void makeInfoMessage(Audioplayer_1595124803_86c89c1bdd activity) {
        // The string resource must take five arguments in this order: artist, album, year,
        // comment, URL.
        activity.infoMessage = activity.getString(R.string.track_info, activity.infoArtist, activity.infoAlbum,
            activity.infoYear, activity.infoComment, activity.infoUrl);
    }

    /** Marks the previous track info as no longer shown. */
    static void clearTrackInfoShown(Audioplayer_1595124803_86c89c1bdd activity) {
        activity.trackInfoShown = false;
    }

    /** Removes the previous info dialog, so that it is made anew with the new info. */
    static void removeInfoDialog(Audioplayer_1595124803_86c89c1bdd activity) {
        activity.removeDialog(2);
    }

    /**
     * Receives track info for one AudioItem and passes it to the activity.
     */
    static final class TrackInfoCallback implements TrackInfoLoader.TrackCallback {
        final Audioplayer_1595124803_86c89c1bdd activity;
        final AudioItem audioItem;

        TrackInfoCallback(Audioplayer_1595124803_86c89c1bdd activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            showLoadedTrackInfo(this.activity, this.audioItem, trackInfo);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 keep the message as an error; other status codes are ignored.
            if(code == -3 || code == -1) {
                this.activity.trackInfoError = message;
            }

        }
    }

    /**
     * Fills the activity's info fields from the fetched details, then swaps the progress dialog for
     * the info dialog.
     */
    static final class ShowDetails implements DetailsCallback {
        final Audioplayer_1595124803_86c89c1bdd activity;
        final AudioItem audioItem;

        ShowDetails(Audioplayer_1595124803_86c89c1bdd activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onDetails(TrackDetails details) {
            // The progress dialog goes first, so only the info dialog is left.
            this.activity.removeDialog(3);
            clearTrackInfoShown(this.activity);
            this.activity.infoTitle = this.audioItem.title;
            // Null details leave artist, album and year blank, while title and URL still come from
            // the item.
            if(details != null) {
                this.activity.infoArtist = details.artist;
                this.activity.infoAlbum = details.album;
                this.activity.infoYear = details.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }

            this.activity.infoComment = "";
            this.activity.infoUrl = this.audioItem.url;
            makeInfoMessage(this.activity);
            this.activity.trackInfoShown = true;
            // Removing the dialog makes onCreateDialog run again with the new title and message.
            removeInfoDialog(this.activity);
            // The info fields must be set before this so the dialog shows this track's data.
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback when details are not available: shows the info dialog with only the item's title and
     * URL.
     */
    static final class ShowItemInfo implements Runnable {
        final Audioplayer_1595124803_86c89c1bdd activity;
        final AudioItem audioItem;

        ShowItemInfo(Audioplayer_1595124803_86c89c1bdd activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            clearTrackInfoShown(this.activity);
            // Removing it before the fields are set is fine, because the dialog is only made at
            // showDialog(2).
            removeInfoDialog(this.activity);
            this.activity.infoTitle = this.audioItem.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoUrl = this.audioItem.url;
            makeInfoMessage(this.activity);
            this.activity.trackInfoShown = true;
            // Same end state as a null result in the details callback.
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
     */
    static final class ShowInfoError implements Runnable {
        final Audioplayer_1595124803_86c89c1bdd activity;

        ShowInfoError(Audioplayer_1595124803_86c89c1bdd activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // No info dialog is shown, and the info fields keep the previous track's values.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows one row a track: tap to download it, long-press to see its info. */
    class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** Makes a row. */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // The padding is in pixels.
            row.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(row) { };
        }

        /** Shows a track in a row. */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem audioItem = tracks.get(position);
            ((TextView) holder.itemView).setText(audioItem.title);
            holder.itemView.setOnClickListener(view -> {
                if (audioCache != null) audioCache.download(audioItem.url);
            });
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(audioItem);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        /** Returns the number of tracks. */
        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
