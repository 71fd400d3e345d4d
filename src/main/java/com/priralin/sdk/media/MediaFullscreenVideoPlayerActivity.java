package com.priralin.sdk.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video of the intent's data URI fullscreen, from RESULT_TIME_IN_MS on. Back returns
 * RESULT_OK with the player id it was given and the time reached, so the inline player resumes
 * there.
 */
public class MediaFullscreenVideoPlayerActivity extends Activity {
    public static final String RESULT_VIDEO_PLAYER_INTERNAL_ID = "com.priralin.sdk.media.VIDEO_PLAYER_INTERNAL_ID";
    public static final String RESULT_TIME_IN_MS = "com.priralin.sdk.media.TIME_IN_MS";
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.videoView = new VideoView(this);
        setContentView(this.videoView);
        this.videoView.setVideoURI(getIntent().getData());
        this.videoView.seekTo(getIntent().getIntExtra(RESULT_TIME_IN_MS, 0));
        this.videoView.start();
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra(RESULT_VIDEO_PLAYER_INTERNAL_ID, getIntent().getIntExtra(RESULT_VIDEO_PLAYER_INTERNAL_ID, 0));
        result.putExtra(RESULT_TIME_IN_MS, this.videoView.getCurrentPosition());
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }
}
