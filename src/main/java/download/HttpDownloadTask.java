/*
 * Downloads one request over HttpURLConnection, either appending to a target file so a partial
 * file can be resumed, or collecting the body in memory. download() runs a loop that checks the
 * target file, connects, and hands the HTTP status to handleResponse, handleRedirect or a retry.
 * The helpers return integer codes: 7 makes the loop retry, 1 ends it after success has been
 * reported, and any other code stops it with that code as the request status. handleResponse
 * checks headers against values kept in the inherited preference store, then streams the body
 * through transferStream, which adds to the shared bytesTransferred total and reports progress.
 * The request's state field, read and written under a lock on the request, marks the task finished
 * and stops the transfer loop.
 */
package download;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Task that holds one listener for start, progress and completion callbacks; the request,
 * preference store and byte counter it uses are inherited fields.
 */
public class HttpDownloadTask extends AbstractDownloadTask  implements DownloadTaskOwner {

    /**
     * Used by download(); handleResponse and transferStream take a listener parameter instead, so
     * a nested retry request can report to its own listener.
     */
    private final DownloadListener callback;

    /**
     * Package-private, so only code in the download package creates tasks; the request goes to the
     * superclass and the listener is kept here.
     */
    HttpDownloadTask(@NonNull Context context,
                     @NonNull DownloadRequest request,
                     @NonNull DownloadListener callback) {
        super(context, request);
        this.callback = callback;
    }

    /**
     * Transfer data from src to dst until the end of the stream or until the task is finished.
     *
     * @param src source InputStream, left open
     * @param dst destination OutputStream, left open
     * @return result of the download
     */
    private int transferStream(@NonNull DownloadRequest request, @NonNull DownloadListener callback,
                               @NonNull InputStream src, @NonNull OutputStream dst) {
        // bytesTransferred is the running total for the whole file and starts at the resumed file
        // length, while byteTransferredThisTime counts only what this connection delivered, so the
        // end-of-stream check can compare each against its own expected value.
        byte[] buffer = new byte[4096];
        long byteTransferredThisTime = 0;
        do {
            // 当文件正在下载并且文件的实际大小大于下载的预期总大小，则可以认为出现了异常的下载错误
            if (request.totalBytes > 0 && bytesTransferred > request.totalBytes && request.file != null) {
                if (DebugConfig.logDetails) {
                    Logger.debug("File size exceeds");
                }
                return 492;
            }

            int bytesRead;
            try {
                bytesRead = src.read(buffer);
            } catch (IOException e) {
                // A read failure returns 7 and download() retries; bytes already appended to the
                // file stay, and the next attempt resumes from the file length.
                return 7;
            }
            if (bytesRead == -1) {
                String header_content_len = preferences.getString("hcl");
                // Example: resuming a 1000-byte download from 400 bytes, a stored hcl of 600
                // matches the 600 bytes read this time and bytesTransferred reaches 1000, equal to
                // totalBytes, so there is no mismatch; an empty hcl skips the first test.
                boolean download_len_mismatch =
                        (!TextUtils.isEmpty(header_content_len) && byteTransferredThisTime != Integer.parseInt(header_content_len))
                        || (request.totalBytes > 0 && request.totalBytes != bytesTransferred);
                if (DebugConfig.logDetails) {
                    Logger.debug("handle end of stream, excepted size:" + header_content_len + ", byte transferred this time:"
                            + byteTransferredThisTime + ", totalBytes:" + request.totalBytes + ", bytesSoFar:"
                            + bytesTransferred + ", matches:" + !download_len_mismatch);
                }

                // An in-memory download succeeds at end of stream whatever the counts; a mismatch
                // fails only a file download.
                boolean success = !download_len_mismatch || request.file == null;
                if (!success) {
                    return 492;
                } else {
                    // The final progress value is the total of this task's request, even when the
                    // call is for a nested retry request.
                    callback.onProgress(request, this.request.totalBytes);
                    return 1;
                }
            }

            // Counters advance before the write, so after a failed write they include the lost
            // chunk; download() recomputes the start from the file length on the next attempt.
            bytesTransferred += bytesRead;
            byteTransferredThisTime += bytesRead;
            try {
                dst.write(buffer, 0, bytesRead);
                dst.flush();
            } catch (IOException e) {
                if (this.request.file != null) {
                    String downloadAbsPath = this.request.file.getAbsolutePath();
                    // Finds which storage root holds the target so its free space can be checked;
                    // a path under neither root throws IllegalArgumentException, which download()
                    // catches as a Throwable and ends with 491.
                    File downloadCacheDir = Environment.getDownloadCacheDirectory();
                    // A path under the download cache keeps downloadCacheDir as already set.
                    if (downloadAbsPath.startsWith(downloadCacheDir.getPath())) {
                    } else if (downloadAbsPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                        downloadCacheDir = Environment.getExternalStorageDirectory();
                    } else {
                        throw new IllegalArgumentException(
                                "Cannot determine filesystem root for " + downloadAbsPath);
                    }
                    long availSpace = IoUtil.usableSpace(downloadCacheDir);
                    // not enough room left for the chunk that failed to be written
                    if (availSpace < bytesRead) {
                        return 492;
                    }
                }
                // A write failure with enough free space is treated as transient and retried.
                return 7;
            }

            callback.onProgress(request, bytesTransferred);
        } while (!isFinished());

        // Reached when the request's state becomes 2 between chunks; download() turns 600 into a
        // failure status.
        return 600;
    }

    /**
     * Resolves the redirect target from the Location header and counts the redirect.
     *
     * @return the resulting state of the request
     */
    private int handleRedirect(@NonNull HttpURLConnection conn, @NonNull DownloadRequest request) {
        // Redirects are counted in the stored rc value and followed only while it is below 5;
        // otherwise 8 ends the download as a failure.
        int retry = preferences.getInt("rc", 5);
        if (retry >= 5) {
            return 8;
        }
        // A redirect without Location returns 7, so download() retries the same request.
        String location = conn.getHeaderField("Location");
        if (location == null) {
            return 7;
        }
        if (DebugConfig.logDetails) {
            Logger.debug("Location :" + location);
        }

        try {
            // The Location is resolved against the task's own url, so "../y" against a path
            // "/a/b/x" gives "/a/y"; the result goes into redirectUrl of the request passed in.
            request.redirectUrl = new URI(this.request.url).resolve(new URI(location)).toString();
        } catch (URISyntaxException e) {
            if (DebugConfig.logDetails) {
                Logger.warn("Couldn't resolve redirect URI " + location + " for " + this.request.url);
            }
            request.redirectUrl = null;
            return 9;
        }

        // The count is raised only after a valid target is stored; 7 sends download() round again,
        // so each redirect also uses one of the attempts counted in nf.
        preferences.put("rc", ++retry);
        return 7;
    }

    /**
     * Setting state 2 stops transferStream's loop and makes download() stop on its next pass.
     */
    private void markFinished() {
        synchronized (request) {
            this.request.state = 2;
        }
    }

    /**
     * Reads state under the same lock as markFinished, so a change made on another thread is seen.
     */
    private boolean isFinished() {
        synchronized (request) {
            return request.state == 2;
        }
    }

    /**
     * Handles a 200 or 206 response: returns 1 after reporting completion, 7 to restart, 492 when
     * the length cannot be checked or the file cannot be opened, 600 if the task was finished
     * meanwhile, or transferStream's result.
     */
    private int handleResponse(@NonNull HttpURLConnection conn,
                               @NonNull DownloadRequest request,
                               @NonNull DownloadListener callback) {
        String disposition = "";
        String location = "";

        int retCode = 1;

        // Read the headers
        if (DebugConfig.logDownloads) {
            Logger.debug("readResponseHeaders");
        }
        disposition = conn.getHeaderField("Content-Disposition");
        if (disposition == null)
            disposition = "";
        location = conn.getHeaderField("Content-Location");
        if (location == null)
            location = "";
        String eTag = conn.getHeaderField("ETag");
        if (eTag == null)
            eTag = "";

        // The previous ETag is read before the new one overwrites it; if both are non-empty and
        // differ, the partial file is deleted and 7 restarts the download from zero.
        String tag = preferences.getString("het");
        preferences.put("het", eTag);
        if (!TextUtils.isEmpty(eTag) && !TextUtils.isEmpty(tag) && !tag.equals(eTag)) {
            if (DebugConfig.logDownloads) {
                Logger.debug("header=" + eTag);
            }
            if (DebugConfig.logDetails) {
                Logger.debug("Service resouce has changed, download cannot be resumed");
            }
            if (request.file != null) {
                request.file.delete();
            }
            retCode = 7;
        }

        if (retCode == 1) {
            String transferEncoding = conn.getHeaderField("Transfer-Encoding");
            if (transferEncoding == null) {
                String fileLenHeader = conn.getHeaderField("Content-Length");
                if (fileLenHeader == null)
                    fileLenHeader = "";
                // hcl always takes this response's value, even empty, so the end-of-stream check
                // never uses an older response's length.
                preferences.put("hcl", fileLenHeader);
            } else {
                // Ignore content-length with a transfer-encoding, and drop one an earlier response stored
                preferences.put("hcl", "");
                if (DebugConfig.logDetails) {
                    Logger.debug("ignoring content-length because of xfer-encoding");
                }
            }
            if (DebugConfig.logDetails) {
                Logger.debug("Content-Disposition: " + disposition);
                Logger.debug("Content-Length: " + preferences.getString("hcl"));
                Logger.debug("Content-Location: " + location);
                Logger.debug("Target File: " + request.file);
                Logger.debug("ETag: " + preferences.getString("het"));
                Logger.debug("Transfer-Encoding: " + transferEncoding);
            }

            boolean hasLength = false;
            String hdr = preferences.getString("hcl");
            hasLength = !TextUtils.isEmpty(hdr);
            // A body with neither Content-Length nor chunked encoding fails with 492, which in
            // download() also deletes the target file.
            if ((!hasLength) && (transferEncoding == null
                    || !transferEncoding.equalsIgnoreCase("chunked"))) {
                retCode = 492;
            }
        }

        if (retCode != 1) {
            return retCode;
        }

        // The same connection is first handled for the attached retry request; its result is
        // ignored, and if it succeeds it marks this task finished, so the check below returns 600.
        if (request.retryRequest != null && request.retryListener != null) {
            handleResponse(conn, request.retryRequest, request.retryListener);
        }

        if (isFinished()) {
            return 600;
        }

        // onStart is called only after every header check has passed.
        callback.onStart();
        OutputStream outputStream = null;
        if (request.file != null) {
            try {
                boolean append = true;
                // Append mode keeps the bytes already on disk, matching the bytesTransferred that
                // download() set from the file length.
                outputStream = new FileOutputStream(request.file, append);
            } catch (FileNotFoundException e) {
                if (DebugConfig.logDetails) {
                    e.printStackTrace();
                }
                return 492;
            }
        } else {
            // Without a target file the body is collected in memory and passed to onComplete as a
            // byte array.
            outputStream = new ByteArrayOutputStream();
        }
        String contentEncoding = conn.getContentEncoding();
        InputStream is = null;
        try {
            is = conn.getInputStream();
            if (is == null) {
                return 7;
            }

            // use gzip or deflate decompression if necessary
            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                is = new GZIPInputStream(is);
            } else if (contentEncoding != null && contentEncoding.contains("deflate")) {
                is = new InflaterInputStream(is);
            }

            retCode = transferStream(request, callback, is, outputStream);
        } catch (IOException e) {
            return 7;
        } finally {
            // Both streams are closed whatever the result; closing a ByteArrayOutputStream leaves
            // its bytes readable for onComplete below.
            IoUtil.closeQuietly(outputStream);
            IoUtil.closeQuietly(is);
        }

        // On success the task is marked finished before onComplete, and the preference entry keyed
        // by DownloadUtil.keyFor on the url is removed.
        if (retCode == 1) {
            request.status = 200;
            markFinished();
            if (request.file != null) {
                callback.onComplete(id, request, null);
            } else {
                callback.onComplete(id, request, ((ByteArrayOutputStream) outputStream).toByteArray());
            }
            preferences.remove(DownloadUtil.keyFor(request.url));
        }
        return retCode;
    }

    @Override
    protected final void download() {
        // nf starts at 0 here, so a run allows three retries: failures finding counts 0, 1 and 2
        // sleep and try again, and the fourth, finding 3, sets status 497 and stops.
        preferences.put("nf", 0);
        final DownloadListener callback = this.callback;
        final DownloadRequest request = this.request;
        while (true) {
            try {
                // stop if the task was already finished
                if (isFinished()) {
                    // A task already finished before connecting takes the failure path with status
                    // 600.
                    this.request.status = 600;
                    throw new FailureException(this.request.status, " task stop");
                }
                if (DebugConfig.logDownloads)
                    Logger.debug("start download " + request.toString());
                if (!NetworkUtil.isNetworkAllowed()) {
                    throw new FailureException(195, "no allow network");
                }

                // check the target file and resume from its current length if possible
                bytesTransferred = 0;
                int finalStatus;
                // A file download needs a positive totalBytes and a path under the download cache,
                // external storage or data directory; any other case is 492.
                if (request.file != null) {
                    if (request.totalBytes > 0) {
                        String absolutePath = request.file.getAbsolutePath();
                        boolean validPath = false;
                        if (!TextUtils.isEmpty(absolutePath)) {
                            // Collapses the first run of slashes, so "//a/b" is compared as
                            // "/a/b".
                            String path = absolutePath.replaceFirst("/+", "/");
                            validPath = path.startsWith(Environment.getDownloadCacheDirectory().toString())
                                    || path.startsWith(Environment.getExternalStorageDirectory().toString())
                                    || path.startsWith(Environment.getDataDirectory().toString());
                        }
                        if (validPath) {
                            if (request.file.exists()) {
                                long length = request.file.length();
                                // An empty leftover file is deleted and the download starts from
                                // zero.
                                if (length == 0) {
                                    if (DebugConfig.logDetails) {
                                        Logger.debug("Obsoleted file deleted");
                                    }
                                    request.file.delete();
                                    finalStatus = 1;
                                } else {
                                    if (DebugConfig.logDetails) {
                                        Logger.debug("Download resumed from:" + length);
                                    }
                                    // A file already as long as totalBytes is not fetched again:
                                    // code 10 becomes status 200, and onComplete follows after the
                                    // loop.
                                    if (length == this.request.totalBytes) {
                                        finalStatus = 10;
                                    } else {
                                        // Resume: counting starts at the file length, for example
                                        // 400 of 1000 bytes already present.
                                        bytesTransferred = length;
                                        finalStatus = 1;
                                    }
                                }
                            } else {
                                File parentFile = request.file.getParentFile();
                                // A missing file needs only its parent directory; if it cannot be
                                // created the result is 492.
                                if (parentFile == null || IoUtil.mkdirs(parentFile)) {
                                    finalStatus = 1;
                                } else {
                                    finalStatus = 492;
                                }
                            }
                        } else {
                            finalStatus = 492;
                        }
                    } else {
                        finalStatus = 492;
                    }
                } else {
                    finalStatus = 1;
                }

                if (finalStatus == 1) {
                } else if (finalStatus == 10) {
                    throw new FailureException(200, "Download already finished");
                } else {
                    throw new FailureException(finalStatus, "target file error");
                }

                HttpURLConnection conn = null;
                try {
                    conn = openConnection(request, false);
                    conn.connect();

                    final int responseCode = conn.getResponseCode();
                    if (DebugConfig.logDownloads) {
                        int retries = preferences.getInt("nf", 3);
                        Logger.debug("received response for " + conn.getURL() + " statusCode=" + responseCode + " retryTime=" + retries);
                    }
                    long lastModified = conn.getLastModified();
                    // The Last-Modified value is stored under tln for every response, whatever its
                    // status.
                    preferences.put("tln", lastModified);
                    if (responseCode == 200 || responseCode == 206) {
                        finalStatus = handleResponse(conn, request, callback);
                    } else if (responseCode == 503) {
                        if (DebugConfig.logDownloads) {
                            Logger.debug("Got HTTP response code 503");
                        }
                        // 503 is retried like any transient failure.
                        finalStatus = 7;
                    } else if (responseCode == 301
                            || responseCode == 302
                            || responseCode == 303
                            || responseCode == 307) {
                        finalStatus = handleRedirect(conn, request);
                    } else if (responseCode == 416
                            || (responseCode == 412 && !TextUtils.isEmpty(preferences.getString("het")))) {
                        // A 416, or a 412 when an ETag was stored, drops the partial file and the
                        // stored ETag, and 7 restarts from zero.
                        if (request.file != null) {
                            boolean removed = request.file.delete();
                            if (DebugConfig.logDetails) {
                                Logger.debug("Obsoleted file deleted, start a new file, removed:" + removed);
                            }
                        }
                        preferences.put("het", "");
                        finalStatus = 7;
                    } else {
                        if (DebugConfig.logDownloads) {
                            Logger.debug("Download failed for other responses:" + responseCode);
                        }
                        finalStatus = 9;
                    }
                } catch (IOException ex) {
                    if (DebugConfig.logDownloads) {
                        Logger.debug("HttpURLConnection connect failed", ex);
                    }
                    // I/O failures while connecting or reading the status are retried; any other
                    // Throwable ends with 491.
                    throw new RetryException();
                } catch (Throwable tex) {
                    if (DebugConfig.logDownloads) {
                        Logger.debug("HttpURLConnection connect failed", tex);
                    }
                    finalStatus = 491;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // Any code other than 1 or 7, such as 8, 9, 491 or 492, becomes a failure with
                // that code as the status.
                if (finalStatus == 1) {
                    // success was already reported by handleResponse
                    return;
                } else if (finalStatus == 7) {
                    throw new RetryException();
                } else {
                    throw new FailureException(finalStatus, "target file error");
                }
            } catch (RetryException e) {
                int failCount = preferences.getInt("nf", 3);
                if (failCount < 3) {
                    // The delay comes from the RetryException; an interrupted sleep is ignored and
                    // the loop retries at once.
                    int delay = e.getDelay();
                    preferences.put("nf", failCount + 1);
                    if (DebugConfig.logDownloads) {
                        Logger.debug("Retry Download " + failCount + " times", e);
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException x) {
                        // fall through
                    }
                } else {
                    // With the retries used up, the status is 497 and the run goes to the common
                    // finish below.
                    this.request.status = 497;
                    break;
                }
            } catch (FailureException e) {
                if (DebugConfig.logDownloads) {
                    Logger.debug("Download Failed " + e.getCode(), e);
                }
                this.request.status = e.code;
                // A 492 failure deletes the target file so the next run starts clean; other
                // failures keep a partial file to resume.
                if (e.code == 492 && this.request.file != null) {
                    this.request.file.delete();
                }
                break;
            }
        }

        // Every break out of the loop ends here, with request.status holding the outcome and
        // onComplete getting null data; the success path returned earlier and skips this.
        markFinished();
        this.callback.onComplete(id, this.request, null);
    }
}
