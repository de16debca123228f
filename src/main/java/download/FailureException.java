/*
 * Checked failure that carries a numeric code alongside its message, read back through getCode.
 */
package download;

public class FailureException extends Exception {

    final int code;

    public FailureException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
