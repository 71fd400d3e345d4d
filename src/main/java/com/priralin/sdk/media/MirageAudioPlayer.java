package com.priralin.sdk.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a sound of an experience with the platform MediaPlayer. The engine creates one player per
 * sound; every player is kept in a registry so that leaving an experience can release them all.
 */
public class MirageAudioPlayer {
    private static final List<MirageAudioPlayer> players = new ArrayList<>();
    private final MediaPlayer mediaPlayer;

    /**
     * Prepares the sound at the given URI or path; a sound that cannot be opened is not registered.
     */
    public MirageAudioPlayer(Context context, String url) {
        this.mediaPlayer = MediaPlayer.create(context, Uri.parse(url));
        if (this.mediaPlayer != null) {
            synchronized (players) {
                players.add(this);
            }
        }
    }

    /**
     * Releases every registered player and empties the registry.
     */
    public static void cleanAllPlayers() {
        synchronized (players) {
            for (MirageAudioPlayer player : players) {
                player.mediaPlayer.release();
            }
            players.clear();
        }
    }
}
