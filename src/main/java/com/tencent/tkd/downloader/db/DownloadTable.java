/*
 * Defines the download task table's schema in one enum and builds its CREATE TABLE statement from
 * it. Each Columns constant pairs an SQL column name with a ColumnType. Its position in the enum
 * is also its index in a full-row cursor, so the order of the constants is the table's column
 * order. createTable walks the constants in that order and marks task_id as the primary key.
 */
package com.tencent.tkd.downloader.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The download tasks, one row per task.
 */
public final class DownloadTable {
    /**
     * The table name used in the statement that createTable builds.
     */
    public static final String TABLE_NAME = "download_task";

    private DownloadTable() {
    }

    /**
     * The columns in table order; index is the column's position, which DownloadDatabase reads
     * cursors by.
     */
    public enum Columns {
        TASK_ID("task_id", ColumnType.INT),
        URL("url", ColumnType.STRING),
        FILE_NAME("file_name", ColumnType.STRING),
        FOLDER_PATH("folder_path", ColumnType.STRING),
        COOKIE("cookie", ColumnType.STRING),
        REFERER("referer", ColumnType.STRING),
        PKG_NAME("pkg_name", ColumnType.STRING),
        BUSINESS_ID("business_id", ColumnType.STRING),
        DOWNLOAD_PRIORITY("download_priority", ColumnType.INT),
        FILE_MD5("file_md5", ColumnType.STRING),
        NETWORK_POLICY("network_policy", ColumnType.INT),
        EXTRA("extra", ColumnType.STRING),
        FILE_SIZE("file_size", ColumnType.LONG),
        RETRY_URL("retry_url", ColumnType.STRING),
        TYPE("type", ColumnType.INT),
        STATUS("status", ColumnType.INT),
        DOWNLOAD_SIZE("download_size", ColumnType.LONG),
        PROGRESS("progress", ColumnType.INT),
        PAUSE_REASON("pause_reason", ColumnType.INT),
        ERROR_CODE("error_code", ColumnType.INT),
        ERROR_MSG("error_msg", ColumnType.STRING),
        CREATE_TIME("create_time", ColumnType.LONG),
        DONE_TIME("done_time", ColumnType.LONG),
        REMOTE_FILE_SIZE("remote_file_size", ColumnType.LONG),
        REMOTE_MD5("remote_md5", ColumnType.STRING),
        E_TAG("e_tag", ColumnType.STRING),
        UNIQUE_ID("unique_id", ColumnType.STRING),
        TEMP_FILE_NAME("temp_file_name", ColumnType.STRING),
        DETECT_RESULT("detect_result", ColumnType.INT),
        REAL_PATH("real_path", ColumnType.STRING),
        RUN_PATH("run_path", ColumnType.STRING),
        STAGE("stage", ColumnType.INT),
        IS_POST("is_post", ColumnType.INT),
        POST_DATA("post_data", ColumnType.STRING),
        SUMMARY("summary", ColumnType.STRING),
        HOST("host", ColumnType.STRING),
        EXT_MAP("ext_map", ColumnType.STRING);

        /**
         * The SQL column name, such as task_id; the enum's own name() gives TASK_ID instead.
         */
        public final String name;
        public final ColumnType type;
        /**
         * Equal to ordinal(), so moving or inserting a constant shifts the index of every later
         * column and changes where cursor readers look.
         */
        public final int index;

        Columns(String name, ColumnType type) {
            this.name = name;
            this.type = type;
            this.index = ordinal();
        }
    }

    /**
     * Because of IF NOT EXISTS, a table that already exists keeps its columns; a constant added to
     * the enum does not reach that table through this method.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (");
        for (Columns c : Columns.values()) {
            // The first column (index 0) gets no separator and every later one a leading comma, so
            // the text reads "(task_id <INT's sqlType> PRIMARY KEY, url <STRING's sqlType>, ...".
            sql.append(c.index == 0 ? "" : ", ").append(c.name).append(' ').append(c.type.sqlType);
            if (c == Columns.TASK_ID) {
                sql.append(" PRIMARY KEY");
            }
        }
        db.execSQL(sql.append(");").toString());
    }
}
