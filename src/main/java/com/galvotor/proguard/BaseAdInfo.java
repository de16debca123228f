/*
 * A plain holder for a log id, slot id and channel, copied from the constructor's sid and
 * sourceType.
 */
package com.galvotor.proguard;

public class BaseAdInfo {
    public String logId;
    public int slotId;
    public String channel;

    public BaseAdInfo(String logId, int sid, String sourceType) {
        this.logId = logId;
        slotId = sid;
        channel = sourceType;
    }
}
