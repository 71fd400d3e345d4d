/*
 * Full-screen preview of a captured image or video, with cancel and share buttons. The intent
 * picks the mode. SHARE_IMAGE_URL shows a decoded image file, and its share button either shares
 * it or sets it as wallpaper, according to SHARE_BUTTON_ACTION. Otherwise SHARE_VIDEO_URL selects
 * the video layout, shows a progress overlay and registers VideoProcessingReceiver, which hides
 * the overlay and loads the video once the processing-complete broadcast arrives. The share button
 * disables itself when tapped, and onResume re-enables it when the user comes back.
 */
package com.priralin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;
import com.priralin.utils.ImageHelper;

import java.io.File;

public class ShareScreenshotActivity extends AppCompatActivity {

    /**
     * Extra key whose value, SHARE_BUTTON_ACTION_WALLPAPER or SHARE_BUTTON_ACTION_SHARE, picks
     * what the image share button does.
     */
    public static final String SHARE_BUTTON_ACTION = "SHARE_BUTTON_ACTION";
    public static final String SHARE_BUTTON_ACTION_WALLPAPER = "SHARE_BUTTON_ACTION_WALLPAPER";
    public static final String SHARE_BUTTON_ACTION_SHARE = "SHARE_BUTTON_ACTION_SHARE";
    /**
     * Extras holding file paths; the image extra is checked first, so it wins when both are
     * present.
     */
    public static final String SHARE_IMAGE_URL = "SHARE_IMAGE_URL";
    public static final String SHARE_VIDEO_URL = "SHARE_VIDEO_URL";

    /**
     * Path of the image or video file on screen; the receiver reads it to find the finished video.
     */
    private String mediaUrl = null;
    /**
     * Non-null only in video mode once registration has been attempted; onDestroy uses it to
     * unregister.
     */
    private VideoProcessingReceiver videoProcessingReceiver = null;
    private FrameLayout progressBarHolder = null;
    private VideoView videoView = null;
    /**
     * Set on a share tap so that onResume can re-enable the button after the share or wallpaper
     * flow returns.
     */
    private boolean shareTapped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, which is why this comes
        // before the layout is chosen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The layout depends only on whether the video extra is present, even though image mode is
        // checked first below.
        if(getIntent().hasExtra(SHARE_VIDEO_URL)) {
            setContentView(R.layout.activity_share_video);
        } else {
            setContentView(R.layout.activity_share_screenshot);
        }

        // For example, an intent without SHARE_BUTTON_ACTION gives SHARE_BUTTON_ACTION_SHARE, so
        // the button calls ImageHelper.shareImage.
        final String action = (getIntent().hasExtra(SHARE_BUTTON_ACTION)) ? getIntent().getStringExtra(SHARE_BUTTON_ACTION) : SHARE_BUTTON_ACTION_SHARE;

        mediaUrl = getIntent().getStringExtra(SHARE_IMAGE_URL);
        if(mediaUrl != null) {
            File f = new File(mediaUrl);
			// A path to a file that no longer exists closes the screen before any view is bound.
			if (! f.exists() ) {
                finish();
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            // Landscape images are fitted whole inside the view; portrait ones keep the scale type
            // from the layout. A file that cannot be decoded shows no image.
            if(bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
                ((ImageView)(findViewById(R.id.shareImage))).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            ((ImageView)(findViewById(R.id.shareImage))).setImageBitmap(bitmap);

            findViewById(R.id.shareBtnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            findViewById(R.id.shareBtnShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareTapped = true;
                    // Disabled to block repeat taps while the share or wallpaper action runs;
                    // onResume turns it back on.
                    view.setEnabled(false);
                    if(action.equals(SHARE_BUTTON_ACTION_WALLPAPER)) {
                        ImageHelper.setWallpaper(ShareScreenshotActivity.this, mediaUrl);
                    } else {
                        ImageHelper.shareImage(ShareScreenshotActivity.this, mediaUrl);
                    }

                }
            });
        } else {
            // With neither extra present, the screen stays open with no listeners bound.
            mediaUrl = getIntent().getStringExtra(SHARE_VIDEO_URL);
            if(mediaUrl != null) {
                findViewById(R.id.shareBtnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                findViewById(R.id.shareBtnShare).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareTapped = true;
                        view.setEnabled(false);
                        ImageHelper.shareVideo(ShareScreenshotActivity.this, mediaUrl);
                    }
                });

                videoView = findViewById(R.id.videoView);
                progressBarHolder = findViewById(R.id.progressBarHolder);
                // The overlay stays visible until VideoProcessingReceiver hears the
                // processing-complete broadcast.
                progressBarHolder.setVisibility(View.VISIBLE);

                videoProcessingReceiver = new VideoProcessingReceiver();
                // If registration throws, the exception is ignored and the screen stays on the
                // progress overlay.
                try {
                    IntentFilter filter = new IntentFilter(VideoProcessingReceiver.PROCESSING_COMPLETE);
                    // Newer platforms ask every receiver for an export flag; this one hears the app alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(videoProcessingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(videoProcessingReceiver, filter);
                    }
                } catch (Exception e) {
                }

                try {
                    // Playback starts only after the receiver's setVideoPath has prepared the
                    // media, and it then loops until the screen closes.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables only after a share tap, so the first resume after creation leaves the button
        // as the layout set it.
        if(shareTapped) {
            findViewById(R.id.shareBtnShare).setEnabled(true);
            shareTapped = false;
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws for a receiver that was never registered; that case is caught
        // and ignored here.
        try {
            if (videoProcessingReceiver != null) {
                unregisterReceiver(videoProcessingReceiver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * An inner class so it can reach the activity's views and mediaUrl; it is registered only in
     * video mode, so mediaUrl holds the video path when it fires.
     */
    public class VideoProcessingReceiver extends BroadcastReceiver {
        public static final String PROCESSING_COMPLETE = "com.priralin.recording.PROCESSING_COMPLETE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if(progressBarHolder != null) {
                progressBarHolder.setVisibility(View.GONE);
            }
            // If the file is still absent, the overlay is already hidden but nothing plays.
            File video = new File(mediaUrl);
            if(!video.exists()) {
                return;
            }
            videoView.setVideoPath(video.getAbsolutePath());
        }
    }
}
