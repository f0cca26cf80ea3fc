/*
 * Contract for persisting download tasks and the byte-range slices of each task. Tasks are created
 * from a request, found by URL or by status, changed one column at a time and deleted. A task's
 * slices are computed by createSlices and kept only once they are passed to replaceSlices; after
 * that they are updated one at a time or removed.
 */
package com.tencent.tkd.downloader.db;

import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.core.DownloadTask;
import com.tencent.tkd.downloader.slice.Slice;

import java.util.List;

/**
 * Where tasks and their slices are kept.
 */
public interface DownloadStore {
    /** Makes a task with a new id from the request and stores it. */
    DownloadTask insertTask(DownloadInfo downloadInfo);

    /** The newest task of the URL, whatever its status; null when there is none. */
    DownloadTask findByUrl(String url);

    /** Tasks neither complete, failed nor paused by hand, oldest first. */
    List<DownloadTask> findUnfinished();

    /** Tasks whose status is not DELETE, newest first. */
    List<DownloadTask> findNotDeleted();

    /**
     * Sets one column of the task's row; the ColumnType travels with the column name, as in
     * DownloadTable.Columns.
     */
    void updateColumn(int taskId, ColumnType type, String column, Object value);

    void deleteTask(int taskId);

    /** Splits the file into slices (not stored). */
    List<Slice> createSlices(int taskId, long fileSize, boolean isPostMethod);

    /** The task's slices that still have bytes to fetch. */
    List<Slice> findSlices(int taskId);

    /**
     * Stores the given list as the task's slices, in place of the ones already kept.
     */
    void replaceSlices(int taskId, List<Slice> slices);

    void updateSlice(int taskId, Slice slice);

    void deleteSlices(int taskId);
}
