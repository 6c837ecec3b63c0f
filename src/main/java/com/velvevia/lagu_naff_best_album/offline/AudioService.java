package com.velvevia.lagu_naff_best_album.offline;

/**
 * Keeps the playlist that the playlist managers hand on for playback; playback itself is not
 * part of this app.
 */
final class AudioService {
    /** The playlist handed on last. */
    static volatile Playlist playlist;

    /** Not instantiable. */
    private AudioService() {
    }

    /** Keeps a playlist that was loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        // Whichever of the two methods ran last decides the playlist. The volatile field makes it
        // visible to other threads.
        playlist = loaded;
    }

    /** Keeps a playlist that was expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
