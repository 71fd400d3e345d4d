package com.priralin.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Experiences bundled with the app live in the assets folder "bundles". The engine installs them
 * from files, so each is copied once to local storage and queued for install when the engine has
 * loaded.
 */
public class BundleResourcesHelper {
    private static final String BUNDLES_DIR = "bundles";

    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), BUNDLES_DIR);
        try {
            String[] names = context.getAssets().list(BUNDLES_DIR);
            if (names == null) {
                return;
            }
            for (String name : names) {
                File file = new File(dir, name);
                if (!file.exists()) {
                    dir.mkdirs();
                    // Copied under a temporary name, so a broken copy is never taken as done.
                    File part = new File(dir, name + ".part");
                    try (InputStream in = context.getAssets().open(BUNDLES_DIR + "/" + name);
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                    if (!part.renameTo(file)) {
                        continue;
                    }
                }
                PendingExperienceInstallHelper.addPendingExperienceInstall(file.getAbsolutePath(), false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
