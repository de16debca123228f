/*
 * The single error value LoadHandler reports when an MRAID page fails to load.
 */
package com.ixrozo;

public enum MraidError {
    MRAID_LOAD_ERROR
}
