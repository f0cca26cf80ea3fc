/*
 * INT and LONG both map to SQLite INTEGER and STRING to TEXT, in the built table schemas.
 */
package com.tencent.tkd.downloader.db;

/**
 * A column's value type: the Java type updateColumn casts to, and its SQLite type.
 */
public enum ColumnType {
    INT("INTEGER"), LONG("INTEGER"), STRING("TEXT");

    final String sqlType;

    ColumnType(String sqlType) {
        this.sqlType = sqlType;
    }
}
