/*
 * Defines the download_slice columns in one enum and builds the table's CREATE statement from it,
 * so the enum order sets both the schema and each column's index.
 */
package com.tencent.tkd.downloader.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The slices of the tasks, one row per slice.
 */
public final class DownloadSliceTable {
    public static final String TABLE_NAME = "download_slice";

    private DownloadSliceTable() {
    }

    /**
     * The columns in table order; index is the column's position.
     */
    public enum Columns {
        TASK_ID("task_id", ColumnType.INT),
        SLICE_INDEX("slice_index", ColumnType.INT),
        RANGE_LEFT("range_left", ColumnType.LONG),
        RANGE_RIGHT("range_right", ColumnType.LONG);

        public final String name;
        public final ColumnType type;
        public final int index;

        Columns(String name, ColumnType type) {
            this.name = name;
            this.type = type;
            // The index is the ordinal, so reordering the constants changes both the CREATE column
            // order and every index.
            this.index = ordinal();
        }
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (");
        for (Columns c : Columns.values()) {
            // The first column has no comma, giving "task_id INTEGER, slice_index INTEGER,
            // range_left INTEGER, range_right INTEGER".
            sql.append(c.index == 0 ? "" : ", ").append(c.name).append(' ').append(c.type.sqlType);
        }
        db.execSQL(sql.append(");").toString());
    }
}
