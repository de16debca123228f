/*
 * Small file and stream helpers for downloads.
 */
package download;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

final class IoUtil {

    /**
     * A null argument is ignored and an IOException from close is swallowed, so the method can run
     * in finally blocks.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    static boolean mkdirs(File dir) {
        // True when the directory already exists or was just created; false when the path is a
        // regular file or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    static long usableSpace(File dir) {
        return dir.getUsableSpace();
    }
}
