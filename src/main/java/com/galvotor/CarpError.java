/*
 * Wraps an integer failure code. NO_FILL is 1001 and TIME_OUT_ZC_ERROR is 3001; the constructor
 * accepts any other code.
 */
package com.galvotor;

/**
 * Why an ad could not be had. Listeners report its code.
 */
public class CarpError {
    public static final CarpError NO_FILL = new CarpError(1001);
    public static final CarpError TIME_OUT_ZC_ERROR = new CarpError(3001);

    private final int errorCode;

    public CarpError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
