/*
 * Creates the MraidView for a given placement type; loading its content is left to the caller.
 */
package com.ixrozo;

import android.content.Context;

public class MraidFactory {
    public static MraidView create(Context context, MraidPlacement placement, AdData adData) {
        return new MraidView(context, placement);
    }
}
