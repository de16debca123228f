/*
 * Caches ad resources on disk. One application-wide instance queues each url on a single worker
 * thread. The worker downloads the url to a .part file and then renames it into place. Because the
 * worker is serial, a second request for the same file runs only after the first has ended, and
 * finds the file if the first succeeded.
 */
package com.ixrozo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Saves an ad's resources under cacheDir/ixrozo/<cacheKey>/, each once, on a worker thread. */
public class ResourcePreloader {
    private static ResourcePreloader instance;
    private final File dir;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ResourcePreloader(Context context) {
        this.dir = new File(context.getCacheDir(), "ixrozo");
    }

    public static synchronized ResourcePreloader getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no Activity alive.
            instance = new ResourcePreloader(context.getApplicationContext());
        }
        return instance;
    }

    public void preload(String cacheKey, final String url) {
        // The file name is the url's hashCode in hex, e.g. a hash of 255 gives 'ff', so two urls
        // with equal hashes share one file; String.valueOf turns a null cacheKey into a directory
        // named 'null'.
        final File file = new File(new File(dir, String.valueOf(cacheKey)), Integer.toHexString(url.hashCode()));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The check runs on the worker, after all earlier queued downloads have finished.
                if (file.exists()) {
                    return;
                }
                // Writing to a .part file first means the exists check never takes a half-written
                // download for a cached one.
                File part = new File(file.getPath() + ".part");
                file.getParentFile().mkdirs();
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                    SdkUtils.copy(in, out);
                } catch (Exception ignored) {
                    // not cached; the ad loads it itself
                    part.delete();
                }
                // After a failed download the .part file is already deleted, so this rename does
                // nothing and the resource stays uncached.
                part.renameTo(file);
            }
        });
    }
}
