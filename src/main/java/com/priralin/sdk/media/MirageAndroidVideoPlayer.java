package com.priralin.sdk.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseArray;

/**
 * Plays a video element of an experience inline with the platform MediaPlayer. Players are
 * registered under the element's internal id, which the fullscreen player hands back with
 * RESULT_VIDEO_PLAYER_INTERNAL_ID so that MirageActivity can find the inline player again.
 */
public class MirageAndroidVideoPlayer {
    /**
     * Request code of the fullscreen player, answered in MirageActivity.onActivityResult.
     */
    public static final int REQUEST_VIDEO_FULLSCREEN = 7301;
    private static final SparseArray<MirageAndroidVideoPlayer> players = new SparseArray<>();
    private final MediaPlayer mediaPlayer;

    /**
     * Prepares the video at the given URI or path; a video that cannot be opened is not registered.
     */
    public MirageAndroidVideoPlayer(Context context, int internalId, String url) {
        this.mediaPlayer = MediaPlayer.create(context, Uri.parse(url));
        if (this.mediaPlayer != null) {
            synchronized (players) {
                players.put(internalId, this);
            }
        }
    }

    /**
     * Returns null when no player has that id, for example after cleanAllPlayers.
     */
    public static MirageAndroidVideoPlayer getVideoPlayer(int internalId) {
        synchronized (players) {
            return players.get(internalId);
        }
    }

    /**
     * Continues inline playback where the fullscreen player left off.
     */
    public void restoreFromFullscreen(int ms) {
        this.mediaPlayer.seekTo(ms);
        this.mediaPlayer.start();
    }

    /**
     * Releases every registered player and empties the registry.
     */
    public static void cleanAllPlayers() {
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                players.valueAt(i).mediaPlayer.release();
            }
            players.clear();
        }
    }
}
