package com.galvotor.proguard;

import android.database.DatabaseErrorHandler;

/**
 * A marker interface that adds nothing to DatabaseErrorHandler.
 */
public interface DbErrorHandler extends DatabaseErrorHandler {
}
