package com.belrelia.audiobook;

import android.content.ContentProvider;

/**
 * A ContentProvider base class for an SQLite database backend.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Holds a separate flag for each thread, so one thread's transaction state is not seen by
     * another.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
