package com.priralin.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.priralin.utils.ImageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image, keeps it in the bitmap cache under the URL's last path segment (the name
 * ImageHelper.loadImage looks up) and shows it in the view. A failed download leaves the view as
 * it was.
 */
public class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final ImageView view;
    private final String url;

    public DownloadImageTask(Context context, ImageView view, String url) {
        this.context = context.getApplicationContext();
        this.view = view;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ImageHelper.saveBitmapToCache(this.context, bitmap, this.url.substring(this.url.lastIndexOf('/') + 1));
        this.view.setImageBitmap(bitmap);
    }
}
