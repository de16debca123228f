/*
 * Callbacks of one download: its start, the bytes done so far, and its end with the task id.
 */
package download;

public interface DownloadListener {

    void onStart();

    void onProgress(DownloadRequest request, long bytes);

    /** data holds the body of a download into memory, else null. */
    void onComplete(int id, DownloadRequest request, byte[] data);
}
