/*
 * Exception that asks for another attempt, always after a fixed 500 ms.
 */
package download;

public class RetryException extends Exception {

    /** ms to wait before the next attempt */
    public int getDelay() {
        return 500;
    }
}
