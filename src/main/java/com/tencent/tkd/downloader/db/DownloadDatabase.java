/*
 * Stores download tasks and their byte-range slices in a SQLite database through one process-wide
 * instance. Writes go through small helpers (delete, update, insertAll) that open the writable
 * database, print and swallow exceptions, and return a count. Reads go through query, which runs a
 * QueryBuilder's table, selection, arguments and order, and keeps each non-null row that its parse
 * method returns. Tasks are built by the TaskFactory and passed through
 * DownloadExtension.processTask both when inserted and when read back. Task ids come from an
 * in-memory counter that the first insert seeds from the highest stored id.
 */
package com.tencent.tkd.downloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.tencent.tkd.downloader.DetectResult;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.DownloadPriority;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadType;
import com.tencent.tkd.downloader.PauseReason;
import com.tencent.tkd.downloader.core.DownloadTask;
import com.tencent.tkd.downloader.core.NetworkPolicy;
import com.tencent.tkd.downloader.core.TaskFactory;
import com.tencent.tkd.downloader.extension.DownloadExtension;
import com.tencent.tkd.downloader.slice.Slice;
import com.tencent.tkd.downloader.utils.Logger;
import com.tencent.tkd.downloader.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Download sqlite storage
 */
@SuppressWarnings("WeakerAccess")
public final class DownloadDatabase extends SQLiteOpenHelper implements DownloadStore {
    private static final String LOG_TAG = "TKD_DOWN::DownDBStore";
    private static final String DB_NAME = "tkd_downloader";
    private static final int DB_VERSION = 1;
    /**
     * Sentinel value in taskIdCounter meaning the counter has not been seeded from the table yet;
     * insertTask checks for it before handing out an id.
     */
    private static final int INVALID_TASK_ID = -1024;
    /**
     * The counter's value when it has to be reset, so the ids handed out then start at 1,000,025.
     */
    private static final int MIN_TASK_ID = 1000024;
    /**
     * Files smaller than this many bytes, and every POST download, get a single slice in
     * createSlices.
     */
    private static final long MIN_FILE_SIZE_CAN_SLICE = 20971520L;
    /**
     * Files of at least MIN_FILE_SIZE_CAN_SLICE bytes but below this size get two slices; files of
     * this size or larger get SLICE_COUNT slices.
     */
    private static final long TWO_SLICE_LIMIT = 52428800L;
    private static final int SLICE_COUNT = 3;
    /**
     * Fraction of an even share added to the first slice, so the first slice is about 1% larger
     * than the others.
     */
    private static final float SLICE_SIZE_OFFSET = 0.01F;
    /**
     * Used only by insertTask to seed taskIdCounter from the largest task id already stored.
     */
    private static final String MAX_TASK_ID_SQL = "SELECT MAX(" + DownloadTable.Columns.TASK_ID.name
            + ") FROM " + DownloadTable.TABLE_NAME + ";";
    /**
     * Package-private so the inner query classes can build tasks from rows.
     */
    final TaskFactory taskFactory;
    final DownloadExtension extension;
    private static DownloadDatabase instance;
    private final Context context;
    private DbThread dbThread;
    /**
     * Starts at INVALID_TASK_ID and is seeded lazily; after seeding, each insertTask takes the
     * next value with incrementAndGet.
     */
    private AtomicInteger taskIdCounter;

    private DownloadDatabase(final Context context, TaskFactory taskFactory,
                             DownloadExtension extension) {
        super(context, DB_NAME, null, DB_VERSION);
        this.taskIdCounter = new AtomicInteger(INVALID_TASK_ID);
        // Keeps the application context, so this long-lived instance holds no Activity or other
        // shorter-lived context.
        this.context = context.getApplicationContext();
        // Creating DbThread also starts the thread and binds its Handler.
        this.dbThread = new DbThread();
        this.taskFactory = taskFactory;
        this.extension = extension;
    }

    /**
     * Only the first call builds the instance; the context, factory and extension passed to later
     * calls are ignored.
     */
    public static synchronized DownloadStore getInstance(Context context, TaskFactory taskFactory,
                                                         DownloadExtension extension) {
        if (instance == null) {
            instance = new DownloadDatabase(context, taskFactory, extension);
        }
        return instance;
    }

    // Returns null for a slice whose range is already empty
    static Slice sliceFromCursor(Cursor cursor) {
        // Values are read by fixed column index, which matches only because query asks for all
        // columns in table order.
        long rangeLeft = cursor.getLong(DownloadSliceTable.Columns.RANGE_LEFT.index);
        long rangeRight = cursor.getLong(DownloadSliceTable.Columns.RANGE_RIGHT.index);
        Slice slice;
        // For example, left 1,000 and right 999 means the slice has no bytes left, so null is
        // returned and query drops it from the result.
        if (rangeLeft > rangeRight) {
            slice = null;
        } else {
            int taskId = cursor.getInt(DownloadSliceTable.Columns.TASK_ID.index);
            int sliceIndex = cursor.getInt(DownloadSliceTable.Columns.SLICE_INDEX.index);
            slice = new Slice(taskId, sliceIndex, rangeLeft, rangeRight);
        }
        return slice;
    }

    /**
     * Null-safe because query can fail before a cursor has been assigned.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * endTransaction commits only if setTransactionSuccessful was called first; otherwise it rolls
     * back. Any exception it throws is printed and swallowed.
     */
    private static void closeTransaction(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the database cannot be opened. Every caller then skips the work and
     * returns 0 or an empty list.
     */
    private SQLiteDatabase getWritableDb() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Callers build the selection with the numeric id written into the string, so no selection
     * arguments are passed. Returns the number of rows deleted, or 0 on failure.
     */
    private int delete(String table, String selection) {
        int num = 0;
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            try {
                num = db.delete(table, selection, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return num;
    }

    /**
     * Writes every row in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped and the whole batch rolls back. The count covers each non-null row handed to insert,
     * not the row ids that insert returns.
     */
    private long insertAll(String tableName, List<ContentValues> contentValuesList) {
        long num = 0;
        if (!contentValuesList.isEmpty()) {
            SQLiteDatabase db = getWritableDb();
            if (db != null) {
                try {
                    db.beginTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    for (ContentValues cv : contentValuesList) {
                        if (cv != null) {
                            db.insert(tableName, null, cv);
                            num++;
                        }
                    }
                    // Reached only after every insert has run without an exception.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeTransaction(db);
                }
            }
        }
        return num;
    }

    /**
     * Returns the number of rows changed, or 0 when the database is missing or the update throws.
     */
    private long update(String table, ContentValues cv, String selection) {
        long num = 0;
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            try {
                num = db.update(table, cv, selection, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return num;
    }

    /**
     * Passes a null column list, so rows hold every column in table order. The parse methods rely
     * on that order through their fixed indexes. Errors are printed, and the rows read so far are
     * returned.
     */
    private <T> List<T> query(QueryBuilder<T> queryBuilder) {
        Cursor cursor = null;
        List<T> data = new ArrayList<>();
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            try {
                // The grouping and having arguments are null; only the table, selection, arguments
                // and order come from the builder.
                cursor = db.query(queryBuilder.getTable(), null, queryBuilder.getSelection(),
                        queryBuilder.getSelectionArgs(), null, null, queryBuilder.getOrderBy());
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        T t = queryBuilder.parse(cursor);
                        if (t != null) {
                            data.add(t);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
        }
        return data;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is new; it creates the slice, task
     * and extension tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.log(LOG_TAG, "[CREATE_DB]");
        Logger.log(LOG_TAG, "createNewDownloadTable");
        DownloadSliceTable.createTable(db);
        DownloadTable.createTable(db);
        DownloadExtTable.createTable(db);
    }

    /**
     * Only logs, so the schema is left as it is. A schema change needs migration code here
     * together with a higher DB_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log(LOG_TAG, "[UPDATE_DB] called with: db = [" + db + "], oldVersion = ["
                + oldVersion + "], newVersion = [" + newVersion + "]");
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. A file
     * whose stored version is above DB_VERSION is opened with only a log line.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log(LOG_TAG, "[DOWN_DB] called with: db = [" + db + "], oldVersion = ["
                + oldVersion + "], newVersion = [" + newVersion + "]");
    }

    @Override
    public void deleteTask(int taskId) {
        String selection = DownloadTable.Columns.TASK_ID.name + "=" + taskId;
        delete(DownloadTable.TABLE_NAME, selection);
    }

    @Override
    public DownloadTask findByUrl(String url) {
        // The url is bound as a selection argument rather than written into the SQL, so any
        // characters in it are safe to pass.
        String selection = DownloadTable.Columns.URL.name + "=?";
        String[] args = {url};
        List<DownloadTask> data = query(new UrlQuery(selection, args));
        // TaskQuery orders by create time, newest first, so with duplicate urls the newest task is
        // returned.
        return data.isEmpty() ? null : data.get(0);
    }

    @Override
    public void deleteSlices(int taskId) {
        String selection = DownloadSliceTable.Columns.TASK_ID.name + "=" + taskId;
        delete(DownloadSliceTable.TABLE_NAME, selection);
    }

    @Override
    public void updateSlice(int taskId, Slice slice) {
        // Matches one slice by task id and slice index and rewrites only its two range bounds.
        String selection = DownloadSliceTable.Columns.TASK_ID.name + "=" + taskId + " AND "
                + DownloadSliceTable.Columns.SLICE_INDEX.name + "=" + slice.index;
        ContentValues cv = new ContentValues();
        cv.put(DownloadSliceTable.Columns.RANGE_LEFT.name, slice.rangeLeft);
        cv.put(DownloadSliceTable.Columns.RANGE_RIGHT.name, slice.rangeRight);
        update(DownloadSliceTable.TABLE_NAME, cv, selection);
    }

    @Override
    public DownloadTask insertTask(DownloadInfo downloadInfo) {
        // Seeds the counter on the first insert in this process. If the database cannot be read,
        // the counter starts from MIN_TASK_ID.
        if (taskIdCounter.get() == INVALID_TASK_ID) {
            boolean reset = true;
            SQLiteDatabase db = getWritableDb();
            if (db != null) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(MAX_TASK_ID_SQL, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        taskIdCounter.set(cursor.getInt(0));
                        reset = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeCursor(cursor);
                }
            }
            if (reset) {
                taskIdCounter.set(MIN_TASK_ID);
            }
        }
        // The id is taken before the row is written. The task is returned whether or not the
        // insert succeeds, because insertAll reports failures only by logging them.
        DownloadTask task = taskFactory.createTask(context, this,
                taskIdCounter.incrementAndGet(), downloadInfo);
        // The extension may replace the task, and the row stores the task that it returns.
        task = extension.processTask(task);

        ContentValues cv = new ContentValues();
        cv.put(DownloadTable.Columns.TASK_ID.name, task.getTaskId());
        cv.put(DownloadTable.Columns.URL.name, task.getUrl());
        // Null strings are stored as "", so a task read back has "" where it once had null.
        cv.put(DownloadTable.Columns.FILE_NAME.name, StringUtils.emptyIfNull(task.getFileName()));
        cv.put(DownloadTable.Columns.FOLDER_PATH.name, StringUtils.emptyIfNull(task.getFolderPath()));
        cv.put(DownloadTable.Columns.COOKIE.name, StringUtils.emptyIfNull(task.getCookie()));
        cv.put(DownloadTable.Columns.REFERER.name, StringUtils.emptyIfNull(task.getReferer()));
        cv.put(DownloadTable.Columns.PKG_NAME.name, StringUtils.emptyIfNull(task.getPackageName()));
        cv.put(DownloadTable.Columns.BUSINESS_ID.name, StringUtils.emptyIfNull(task.getBusinessId()));
        // Priority is stored by its index, while the other enums are stored by ordinal. Reordering
        // those enum constants would change the meaning of rows already stored.
        cv.put(DownloadTable.Columns.DOWNLOAD_PRIORITY.name, task.getPriority().getIndex());
        cv.put(DownloadTable.Columns.FILE_MD5.name, StringUtils.emptyIfNull(task.getFileMd5()));
        cv.put(DownloadTable.Columns.NETWORK_POLICY.name, task.getNetworkPolicy().ordinal());
        cv.put(DownloadTable.Columns.EXTRA.name, StringUtils.emptyIfNull(task.getExtra()));
        cv.put(DownloadTable.Columns.FILE_SIZE.name, task.getFileSize());
        cv.put(DownloadTable.Columns.RETRY_URL.name, StringUtils.emptyIfNull(task.getRetryUrl()));
        cv.put(DownloadTable.Columns.TYPE.name, task.getDownloadType().ordinal());
        cv.put(DownloadTable.Columns.STATUS.name, task.getDownloadStatus().ordinal());
        cv.put(DownloadTable.Columns.DOWNLOAD_SIZE.name, task.getDownloadedSize());
        cv.put(DownloadTable.Columns.PROGRESS.name, task.getProgress());
        cv.put(DownloadTable.Columns.PAUSE_REASON.name, task.getPauseReason().ordinal());
        DownloadErrorDetail detail = task.getErrorDetail();
        // A missing error detail is stored as code 0 and an empty message. TaskQuery.parse treats
        // code 0 as no error.
        if (detail != null) {
            cv.put(DownloadTable.Columns.ERROR_CODE.name, detail.errCode);
            cv.put(DownloadTable.Columns.ERROR_MSG.name, StringUtils.emptyIfNull(detail.errMsg));
        } else {
            cv.put(DownloadTable.Columns.ERROR_CODE.name, 0);
            cv.put(DownloadTable.Columns.ERROR_MSG.name, "");
        }
        cv.put(DownloadTable.Columns.CREATE_TIME.name, task.getCreateTime());
        cv.put(DownloadTable.Columns.DONE_TIME.name, task.getDoneTime());
        cv.put(DownloadTable.Columns.REMOTE_FILE_SIZE.name, task.getRemoteFileSize());
        cv.put(DownloadTable.Columns.REMOTE_MD5.name, StringUtils.emptyIfNull(task.getRemoteMd5()));
        cv.put(DownloadTable.Columns.E_TAG.name, StringUtils.emptyIfNull(task.getEtag()));
        cv.put(DownloadTable.Columns.UNIQUE_ID.name, StringUtils.emptyIfNull(task.getUniqueId()));
        cv.put(DownloadTable.Columns.TEMP_FILE_NAME.name, StringUtils.emptyIfNull(task.getTempFileName()));
        cv.put(DownloadTable.Columns.DETECT_RESULT.name, task.getDetectResult().ordinal());
        // The real url goes into the REAL_PATH column, and TaskQuery.parse reads it back as
        // realUrl.
        cv.put(DownloadTable.Columns.REAL_PATH.name, StringUtils.emptyIfNull(task.getRealUrl()));
        cv.put(DownloadTable.Columns.RUN_PATH.name, StringUtils.emptyIfNull(task.getRunPath()));
        cv.put(DownloadTable.Columns.STAGE.name, task.getStage());
        cv.put(DownloadTable.Columns.IS_POST.name, task.isPostMethod() ? 1 : 0);
        cv.put(DownloadTable.Columns.POST_DATA.name, StringUtils.emptyIfNull(task.getPostData()));
        cv.put(DownloadTable.Columns.SUMMARY.name, StringUtils.emptyIfNull(task.getSummary()));
        cv.put(DownloadTable.Columns.HOST.name, StringUtils.emptyIfNull(task.getHost()));
        cv.put(DownloadTable.Columns.EXT_MAP.name, StringUtils.mapToString(task.getExtraMap()));

        List<ContentValues> list = new ArrayList<>();
        list.add(cv);
        insertAll(DownloadTable.TABLE_NAME, list);
        return task;
    }

    @Override
    public List<DownloadTask> findUnfinished() {
        // Keeps tasks that are neither complete nor failed and were not paused manually, oldest
        // first.
        String selection = DownloadTable.Columns.STATUS.name + "!=" + DownloadStatus.COMPLETE.ordinal()
                + " AND " + DownloadTable.Columns.STATUS.name + "!=" + DownloadStatus.FAILED.ordinal()
                + " AND " + DownloadTable.Columns.PAUSE_REASON.name + "!="
                + PauseReason.MANUAL.ordinal();
        String sort = DownloadTable.Columns.CREATE_TIME.name + " ASC";
        return query(new UnfinishedQuery(selection, sort));
    }

    @Override
    public List<Slice> createSlices(int taskId, long fileSize, boolean isPostMethod) {
        List<Slice> slices = new LinkedList<>();
        int count = 1;
        // a single slice when isPostMethod is set or the file is below the minimum size for slicing
        if (isPostMethod || fileSize < MIN_FILE_SIZE_CAN_SLICE) {
            count = 1;
        } else if (fileSize < TWO_SLICE_LIMIT) {
            count = 2;
        } else {
            count = SLICE_COUNT;
        }
        if (count == 1) {
            Slice s = new Slice(taskId, 0, 0, fileSize - 1);
            slices.add(s);
        } else {
            // The division runs on longs before the result turns into a float. For 60,000,000
            // bytes with 3 slices this gives 60,000,002 / 3 = 20,000,000.
            float sizePerSlice = (fileSize + count - 1) / count;
            // Continuing the example: 20,000,000 plus 1% is 20,200,000, and the remaining slices
            // get (60,000,000 - 20,200,000) / 2 = 19,900,000 each.
            long firstSliceSize = (long) (sizePerSlice + sizePerSlice * SLICE_SIZE_OFFSET);
            long remainingSliceSize = (fileSize - firstSliceSize) / (count - 1);
            long position = 0;
            long sliceEnd = 0;
            // Continuing the example, the slices are [0, 20,200,000], [20,200,001, 40,100,000] and
            // [40,100,001, 59,999,999]. The last slice always ends at fileSize - 1, so rounding
            // leftovers go to it.
            for (int i = 0; i < count; ++i) {
                if (i == 0) {
                    sliceEnd += firstSliceSize;
                } else if (i == count - 1) {
                    sliceEnd = fileSize - 1;
                } else {
                    sliceEnd += remainingSliceSize;
                }
                Slice s = new Slice(taskId, i, position, sliceEnd);
                slices.add(s);
                position = sliceEnd + 1;
            }
        }
        return slices;
    }

    @Override
    public List<Slice> findSlices(int taskId) {
        String selection = DownloadSliceTable.Columns.TASK_ID.name + "=" + taskId;
        // There is no ORDER BY, so slices come back in whatever order SQLite returns them. Slices
        // with an empty range are dropped.
        return query(new SliceQuery(selection));
    }

    @Override
    public void replaceSlices(int taskId, List<Slice> slices) {
        String selection = DownloadSliceTable.Columns.TASK_ID.name + "=" + taskId;
        delete(DownloadSliceTable.TABLE_NAME, selection);
        List<ContentValues> list = new ArrayList<>();
        for (Slice s : slices) {
            ContentValues cv = new ContentValues();
            cv.put(DownloadSliceTable.Columns.TASK_ID.name, taskId);
            cv.put(DownloadSliceTable.Columns.SLICE_INDEX.name, s.index);
            cv.put(DownloadSliceTable.Columns.RANGE_LEFT.name, s.rangeLeft);
            cv.put(DownloadSliceTable.Columns.RANGE_RIGHT.name, s.rangeRight);
            list.add(cv);
        }
        insertAll(DownloadSliceTable.TABLE_NAME, list);
    }

    @Override
    public List<DownloadTask> findNotDeleted() {
        // Returns every task whose status is not DELETE, newest first, using TaskQuery's default
        // order.
        String selection = DownloadTable.Columns.STATUS.name + "!=" + DownloadStatus.DELETE.ordinal();
        return query(new TaskQuery(selection));
    }

    @Override
    public void updateColumn(int taskId, ColumnType type, String column, Object value) {
        ContentValues cv = new ContentValues(1);
        if (type == ColumnType.INT) {
            cv.put(column, (int) value);
        } else if (type == ColumnType.LONG) {
            cv.put(column, (long) value);
        } else if (type == ColumnType.STRING) {
            cv.put(column, (String) value);
        }
        String selection = DownloadTable.Columns.TASK_ID.name + "=" + taskId;
        update(DownloadTable.TABLE_NAME, cv, selection);
    }

    /**
     * Turns a download table row back into a DownloadTask. Subclasses change only the selection
     * arguments or the order.
     */
    class TaskQuery extends BaseQuery<DownloadTask> {
        /**
         * Always null here; UrlQuery keeps its own arguments in a separate field.
         */
        String[] args = null;

        TaskQuery(String selection) {
            super(selection, DownloadTable.TABLE_NAME);
        }

        @Override
        public String getOrderBy() {
            return DownloadTable.Columns.CREATE_TIME.name + " DESC";
        }

        @Override
        public String[] getSelectionArgs() {
            return args;
        }

        @Override
        public final DownloadTask parse(Cursor cursor) {
            DownloadTask task;
            if (cursor == null) {
                task = null;
            } else {
                int taskId = cursor.getInt(DownloadTable.Columns.TASK_ID.index);
                String url = cursor.getString(DownloadTable.Columns.URL.index);
                DownloadTask.Builder builder = taskFactory.newBuilder(DownloadDatabase.this, taskId, url);
                // Converts the stored ordinals and indices back with each enum's int converter,
                // the reverse of the writes in insertTask.
                DownloadType type = DownloadType.intToDownloadType(cursor.getInt(DownloadTable.Columns.TYPE.index));
                builder.fileName = cursor.getString(DownloadTable.Columns.FILE_NAME.index);
                builder.folderPath = cursor.getString(DownloadTable.Columns.FOLDER_PATH.index);
                builder.cookie = cursor.getString(DownloadTable.Columns.COOKIE.index);
                builder.referer = cursor.getString(DownloadTable.Columns.REFERER.index);
                builder.packageName = cursor.getString(DownloadTable.Columns.PKG_NAME.index);
                builder.businessId = cursor.getString(DownloadTable.Columns.BUSINESS_ID.index);
                builder.priority = DownloadPriority.intToPriority(
                        cursor.getInt(DownloadTable.Columns.DOWNLOAD_PRIORITY.index));
                builder.fileMd5 = cursor.getString(DownloadTable.Columns.FILE_MD5.index);
                builder.extra = cursor.getString(DownloadTable.Columns.EXTRA.index);
                builder.fileSize = cursor.getLong(DownloadTable.Columns.FILE_SIZE.index);
                builder.retryUrl = cursor.getString(DownloadTable.Columns.RETRY_URL.index);
                builder.networkPolicy = NetworkPolicy.intToNetworkPolicy(
                        cursor.getInt(DownloadTable.Columns.NETWORK_POLICY.index));
                builder.downloadType = type;
                builder.downloadStatus = DownloadStatus.intToStatus(
                        cursor.getInt(DownloadTable.Columns.STATUS.index));
                builder.downloadedSize = cursor.getLong(DownloadTable.Columns.DOWNLOAD_SIZE.index);
                builder.progress = cursor.getInt(DownloadTable.Columns.PROGRESS.index);
                builder.pauseReason = PauseReason.intToPauseReason(
                        cursor.getInt(DownloadTable.Columns.PAUSE_REASON.index));
                int errorCode = cursor.getInt(DownloadTable.Columns.ERROR_CODE.index);
                // Code 0 is what insertTask writes when there is no error detail, so no
                // errorDetail is built for it.
                if (errorCode != 0) {
                    builder.errorDetail = new DownloadErrorDetail(errorCode,
                            cursor.getString(DownloadTable.Columns.ERROR_MSG.index));
                }
                builder.createTime = cursor.getLong(DownloadTable.Columns.CREATE_TIME.index);
                builder.doneTime = cursor.getLong(DownloadTable.Columns.DONE_TIME.index);
                builder.remoteFileSize = cursor.getLong(DownloadTable.Columns.REMOTE_FILE_SIZE.index);
                builder.remoteMd5 = cursor.getString(DownloadTable.Columns.REMOTE_MD5.index);
                builder.etag = cursor.getString(DownloadTable.Columns.E_TAG.index);
                builder.uniqueId = cursor.getString(DownloadTable.Columns.UNIQUE_ID.index);
                builder.tempFileName = cursor.getString(DownloadTable.Columns.TEMP_FILE_NAME.index);
                builder.detectResult = DetectResult.intToDetectResult(
                        cursor.getInt(DownloadTable.Columns.DETECT_RESULT.index));
                builder.realUrl = cursor.getString(DownloadTable.Columns.REAL_PATH.index);
                builder.runPath = cursor.getString(DownloadTable.Columns.RUN_PATH.index);
                builder.stage = cursor.getInt(DownloadTable.Columns.STAGE.index);
                // IS_POST is written as 1 or 0, so only 1 reads as a POST download.
                builder.postMethod = cursor.getInt(DownloadTable.Columns.IS_POST.index) == 1;
                builder.postData = cursor.getString(DownloadTable.Columns.POST_DATA.index);
                builder.summary = cursor.getString(DownloadTable.Columns.SUMMARY.index);
                builder.host = cursor.getString(DownloadTable.Columns.HOST.index);
                builder.extraMap = StringUtils.stringToMap(cursor.getString(DownloadTable.Columns.EXT_MAP.index));
                // Read tasks go through the extension just as inserted ones do, so both paths hand
                // callers processed tasks.
                task = extension.processTask(builder.build());
            }
            return task;
        }
    }

    final class UrlQuery extends TaskQuery {
        /**
         * Holds the bound url for findByUrl; the parent's args field stays null.
         */
        private String[] args;

        UrlQuery(String selection, String[] args) {
            super(selection);
            this.args = args;
        }

        @Override
        public String[] getSelectionArgs() {
            return args;
        }
    }

    final class UnfinishedQuery extends TaskQuery {
        /**
         * Lets findUnfinished replace the newest-first default with oldest-first.
         */
        private String sort;

        UnfinishedQuery(String selection, String sort) {
            super(selection);
            this.sort = sort;
        }

        @Override
        public String getOrderBy() {
            return sort;
        }
    }

    final class SliceQuery extends BaseQuery<Slice> {
        SliceQuery(String selection) {
            super(selection, DownloadSliceTable.TABLE_NAME);
        }

        @Override
        public String[] getSelectionArgs() {
            // The task id is written into the selection string, so no arguments are bound.
            return null;
        }

        @Override
        public Slice parse(Cursor cursor) {
            return DownloadDatabase.sliceFromCursor(cursor);
        }
    }

    /**
     * Holds the table and selection for a query; the order defaults to none unless a subclass
     * overrides getOrderBy.
     */
    abstract static class BaseQuery<R> implements QueryBuilder<R> {
        private String table, selection;

        BaseQuery(String selection, String table) {
            this.selection = selection;
            this.table = table;
        }

        @Override
        public String getOrderBy() {
            return null;
        }

        @Override
        public final String getTable() {
            return table;
        }

        @Override
        public final String getSelection() {
            return selection;
        }
    }

    /**
     * Starts itself in the constructor. getLooper waits until the thread's looper is ready, so the
     * Handler is bound to this thread.
     */
    static final class DbThread extends HandlerThread {
        private Handler handler;

        DbThread() {
            super("down_db", Process.THREAD_PRIORITY_BACKGROUND);
            start();
            handler = new Handler(getLooper());
        }
    }
}
