package com.mivorio.dev27966.app197686;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Playing, Paused, Preparing }

    /**
     * The playlist a manager last loaded or expanded on its worker, kept for a play that waits on
     * a load (the download-and-play path).
     */
    private static volatile Playlist handedOverPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        handedOverPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handedOverPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
