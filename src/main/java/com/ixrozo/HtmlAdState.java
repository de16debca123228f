package com.ixrozo;

/** An HTML url ad: available until shown, ready for cacheDuration seconds (no value: one hour). */
public class HtmlAdState {
    public boolean available = true;
    private final long expiresAt;

    public HtmlAdState(int cacheDuration) {
        // For example, cacheDuration 300 gives five minutes, while 0 or less gives one hour. The
        // 1000L keeps the multiplication in long.
        expiresAt = System.currentTimeMillis() + (cacheDuration > 0 ? cacheDuration * 1000L : 60 * 60 * 1000L);
    }

    public boolean isReady() {
        // Still ready at the exact expiry millisecond and false after it.
        return System.currentTimeMillis() <= expiresAt;
    }
}
