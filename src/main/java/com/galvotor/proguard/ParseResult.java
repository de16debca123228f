/*
 * Holds a parse outcome: an array of URLs paired with one long timestamp.
 */
package com.galvotor.proguard;

public final class ParseResult {
    public static final class Result {
        public String[] urls;
        public long timestamp;

        public Result(String[] urls, long timestamp) {
            this.urls = urls;
            this.timestamp = timestamp;
        }
    }
}
