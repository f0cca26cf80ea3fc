/*
 * Creates the download_ext table, one row per key/value pair of a task, with no key or index
 * constraints.
 */
package com.tencent.tkd.downloader.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Extra key/value data of a task, kept for extensions.
 */
public final class DownloadExtTable {
    public static final String TABLE_NAME = "download_ext";

    private DownloadExtTable() {
    }

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on every open without error once the table exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (task_id INTEGER, ext_key TEXT, ext_value TEXT);");
    }
}
