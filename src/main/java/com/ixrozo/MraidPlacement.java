/*
 * Placement types of an MraidView; the name, lowercased, is what the creative's getPlacementType
 * returns.
 */
package com.ixrozo;

public enum MraidPlacement {
    INLINE
}
