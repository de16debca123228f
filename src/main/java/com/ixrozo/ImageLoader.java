/*
 * loadImage downloads and decodes the URL on a pool thread, then posts to the main looper, where
 * the view is set and the callback told. Image decoding stays off the UI thread, and view work
 * stays on it. Nothing is cached, so every call fetches again.
 */
package com.ixrozo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches an image on a worker thread and sets it on its view on the main thread. */
public class ImageLoader {
    private static ImageLoader instance;
    /**
     * At most two downloads run at once; further calls wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(final String url, final ImageView view, final ImageLoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null for data it cannot decode, which reaches onFailed
                    // just like a network exception.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                    // no image: the callback is told below
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onFailed();
                            return;
                        }
                        // The view is set before onLoaded, so the callback sees the image already
                        // in place.
                        view.setImageBitmap(result);
                        callback.onLoaded(result);
                    }
                });
            }
        });
    }
}
