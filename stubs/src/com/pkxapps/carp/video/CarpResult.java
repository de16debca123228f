/* Stand-in for the optional video-ad SDK (outside code, not rebuilt): the outcome of one play. */
package com.pkxapps.carp.video;

public class CarpResult {
    public boolean completed;

    public CarpResult(boolean completed) {
        this.completed = completed;
    }
}
