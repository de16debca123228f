/*
 * An ad record with one extra integer field, installFlag, which is 0 when the JSON lacks it.
 */
package com.galvotor.entity;

import org.json.JSONObject;

/**
 * An ad of the Facebook channel. installFlag 1 marks an app-install ad.
 */
public class FilbertData extends Data {
    public int installFlag;

    public FilbertData(JSONObject json) {
        super(json);
        installFlag = json.optInt("installFlag");
    }
}
