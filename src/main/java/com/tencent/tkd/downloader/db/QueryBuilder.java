/*
 * Describes one table query through its table, selection, arguments and order, and turns each
 * cursor row into a T.
 */
package com.tencent.tkd.downloader.db;

import android.database.Cursor;

/**
 * One query on a table, and how each row becomes a result (null drops the row).
 */
public interface QueryBuilder<T> {
    String getTable();

    String getSelection();

    String[] getSelectionArgs();

    String getOrderBy();

    T parse(Cursor cursor);
}
