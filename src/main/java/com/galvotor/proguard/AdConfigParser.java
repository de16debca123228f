/*
 * Copies every top-level key of a JSON text into a caller's map. Nested objects and arrays are
 * kept as JSON values.
 */
package com.galvotor.proguard;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the sf ad config JSON into a map of its top-level entries. */
public class AdConfigParser {

    public static void parse(Map<String, Object> target, String source) {
        // A null source leaves the map unchanged.
        if (source == null) {
            return;
        }
        try {
            JSONObject config = new JSONObject(source);
            // Cleared only after the text has parsed, so invalid JSON keeps the previous entries.
            target.clear();
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, config.get(key));
            }
        } catch (JSONException e) {
        }
    }
}
