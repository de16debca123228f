/*
 * Turns a url into a fixed-length preferences key.
 */
package download;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class DownloadUtil {

    /** The preferences key of the state kept for a url. */
    static String keyFor(String url) {
        try {
            // Hashes the UTF-8 url with MD5 into 32 lowercase hex digits; %032x pads with zeros,
            // so a digest starting with 0x0a keeps its leading 0.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
