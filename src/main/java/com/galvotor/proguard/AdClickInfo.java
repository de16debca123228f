/*
 * Holds one ad click's fields, copied from a Data record whose logId, sid and sourceType go to the
 * BaseAdInfo constructor; the Data itself is kept so toJson can serialize it.
 */
package com.galvotor.proguard;

import com.galvotor.entity.Data;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdClickInfo extends BaseAdInfo {

    public boolean suspended;
    public long timestamp;
    public String packageName;
    int mode;
    public String url;
    public String title;
    ClickInfo source;
    private int level;
    private int limit;
    public Data data;
    int interval;
    private int weight;

    public AdClickInfo(Data data) {
        super(data.logId, data.sid, data.sourceType);
        this.data = data;
        timestamp = data.timestamp;
        level = data.level;
        packageName = data.packageName;
        mode = data.mode;
        url = data.url;
        interval = data.interval;
        limit = data.limit;
        title = data.title;
        weight = data.weight;
    }

    /**
     * Serializes only the wrapped Data under the key "data"; the copied fields are not written,
     * and a null data yields an empty object.
     */
    public static JSONObject toJson(AdClickInfo clickInfo) throws JSONException {
        JSONObject object = new JSONObject();
        if (null == clickInfo.data) {
            return object;
        }
        object.put("data", Data.toJson(clickInfo.data));

        return object;
    }
}
