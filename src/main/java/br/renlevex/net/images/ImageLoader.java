/*
 * Downloads a bitmap from a URL on a background thread, then back on the main thread sets it on
 * the given view only if decoding produced a bitmap.
 */
package br.renlevex.net.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image off the main thread and sets it on the view; a failed fetch leaves the view as it
 * was.
 */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void displayImage(final String url, final ImageView imageView) {
        // Runs on the thread pool, so several images load in parallel instead of one after another
        // on the serial default executor.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... nothing) {
                try (InputStream input = new URL(url).openStream()) {
                    // decodeStream yields null for data it cannot decode, and onPostExecute treats
                    // that the same as a failed fetch.
                    return BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
