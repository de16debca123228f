/*
 * Describes one download and carries its changing state: the redirect target, the state and status
 * the task updates, and a request and listener kept for a retry.
 */
package download;

import java.io.File;

/** One download: a url into a file, or into memory when file is null. */
public class DownloadRequest {

    public final String url;
    /**
     * Set once a redirect is seen; openConnection then connects here instead of url.
     */
    public String redirectUrl;
    public final File file;
    /** Expected size; a download to a file needs it. */
    public final long totalBytes;
    /** 2 once the task is finished; setting 2 stops a running task. */
    public int state;
    /** 200 on success, else the failure code. */
    public int status;
    public DownloadRequest retryRequest;
    public DownloadListener retryListener;

    public DownloadRequest(String url, File file, long totalBytes) {
        this.url = url;
        this.file = file;
        this.totalBytes = totalBytes;
    }

    @Override
    public String toString() {
        return url + " -> " + file;
    }
}
