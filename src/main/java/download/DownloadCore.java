/*
 * Entry point for downloads. init creates a pool of two threads and ties the logging flags to
 * debugMode. download queues a new HttpDownloadTask on that pool. init must be called first,
 * because download uses the pool without checking it.
 */
package download;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadCore {

    private static ExecutorService executor;

    public static synchronized void init() {
        // Calling init again re-syncs the flags but keeps the existing pool.
        DebugConfig.logDetails = DebugConfig.logDownloads = DebugConfig.debugMode;
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /** Runs the request on a background thread (after init()); the listener is called there. */
    public static synchronized void download(Context context, DownloadRequest request, DownloadListener listener) {
        // NetworkUtil reads this context; the application context outlives any Activity passed in.
        NetworkUtil.context = context.getApplicationContext();
        HttpDownloadTask task = new HttpDownloadTask(context, request, listener);
        executor.execute(task::download);
    }
}
