package com.priralin.activity;

import android.app.Activity;
import android.content.Intent;

import com.priralin.sdk.PriraLinDefaultActionListener;
import com.priralin.sdk.base.MirageActivity;

public class PriraLinCustomActionListener extends PriraLinDefaultActionListener {

    public static final String START_EXPERIENCE_SCHEME = "start-experience";

    private MirageActivity mirageActivity;

    public PriraLinCustomActionListener(Activity activity, MirageActivity mirageActivity) {
        super(activity);
        this.mirageActivity = mirageActivity;
    }

    @Override
    public void onPostInFacebook(String appId, String link, String picture, String name, String caption, String description) {
        // Sharing in Facebook is disabled.
    }

    @Override
    public void onPostInTwitter(String text, String link) {
        // Sharing in Twitter is disabled.
    }

    @Override
    public void onLikeFacebookPage(String id) {
        // Facebook page likes are disabled.
    }

    @Override
    public void onTwitterFollow(String profileUrl) {
        // Twitter follows are disabled.
    }

    /**
     * Schemas are handled only when mirageActivity is a ScanActivity; otherwise nothing runs, not
     * even the superclass handler.
     */
    @Override
    public void onProcessCustomSchema(String customSchemaString, String data) {
        // There are different type of events in the experiences that can contain custom schemas.
        if (mirageActivity instanceof ScanActivity) {
            // If the mirage activity is the scan activity, this activity implements
            // the start experience custom schema.
            ScanActivity scanActivity = (ScanActivity) mirageActivity;
            // The match ignores case, so "Start-Experience" also starts a new experience with the
            // given data.
            if (customSchemaString.equalsIgnoreCase(START_EXPERIENCE_SCHEME)) {
                scanActivity.startNewExperience(data);
            }
            else {
                super.onProcessCustomSchema(customSchemaString, data);
            }
        }
    }

    @Override
    public void onProcessFile(String filePath, String fileType) {
        // Wallpaper paths are turned into local files, e.g. "/uploads/targets/a/b.jpg" becomes
        // "<filesDir>/a/b.jpg"; only the first occurrence of the prefix is removed.
        if (fileType.equals("wallpaper")) {
            // Remove available first part of path
            filePath = filePath.replaceFirst("/uploads/targets/", "");
            // Add Context path
            filePath = getContext().getFilesDir().getAbsolutePath() + "/" + filePath;
            // Create the intent for open ShareScreenshotActivity

            Intent shareIntent = new Intent(getContext(), ShareScreenshotActivity.class);
            // setFlags replaces any existing flags; this opens the share screen without a
            // transition.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            shareIntent.putExtra("SHARE_IMAGE_URL", filePath);
            shareIntent.putExtra("SHARE_BUTTON_ACTION", "SHARE_BUTTON_ACTION_WALLPAPER");
            getContext().startActivity(shareIntent);
        }
        else {
            super.onProcessFile(filePath, fileType);
        }
    }
}
