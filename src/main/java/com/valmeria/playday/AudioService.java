/*
 * Both callbacks only overwrite the static field, so it holds whichever playlist was reported
 * last.
 */
package com.valmeria.playday;

/**
 * Hears from the playlist managers of each playlist they load or expand, and keeps the last one.
 * Nothing plays audio yet.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
