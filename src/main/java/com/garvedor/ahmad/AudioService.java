/*
 * Holds the playlist that PlaylistManager hands over and replaces it on every load or expand.
 */
package com.garvedor.ahmad;

/**
 * Stand-in for the playback side of the app, which is not part of this project: only the hooks
 * through which the playlist manager hands over the playlist to play.
 */
final class AudioService {

    /**
     * The playlist that AudioService plays.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
