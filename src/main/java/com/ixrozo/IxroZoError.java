/*
 * Fixed error codes 1000 to 1003 with short messages; IxroZoNative reports them through
 * IxroZoListener.onError.
 */
package com.ixrozo;

public enum IxroZoError {
    NETWORK_ERROR(1000, "network error"),
    NO_FILL(1001, "no fill"),
    INTERNAL_ERROR(1002, "internal error"),
    NO_CHANNEL_ERROR(1003, "no channel");

    private final int errorCode;
    private final String errorMessage;

    IxroZoError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
