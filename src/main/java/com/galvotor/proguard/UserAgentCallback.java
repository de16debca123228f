/*
 * A one-method callback that receives a user agent string.
 */
package com.galvotor.proguard;

public interface UserAgentCallback {
    void onUserAgent(String userAgent);
}
