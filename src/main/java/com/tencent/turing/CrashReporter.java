/*
 * Records caught exceptions as encoded report items in the module's report store, and later reads
 * them back and groups them into encoded batches ready for upload. A lazily created singleton owns
 * one ReportEncoder. reportException uses it to describe the throwable, and loadReports uses it to
 * serialize and pack each batch. Saving and loading both go through the ModuleContext's report
 * store, so a null context turns either call into a no-op.
 */
package com.tencent.turing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashReporter {

    /**
     * Volatile so that the double-checked lookup in getInstance never sees a partly built
     * instance.
     */
    private static volatile CrashReporter mInstance;
    private ReportEncoder reporter = new ReportEncoder();

    private CrashReporter() {
    }

    ReportEncoder getReporter() {
        return reporter;
    }

    public static CrashReporter getInstance() {
        if (mInstance == null) {
            synchronized (CrashReporter.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (mInstance == null) mInstance = new CrashReporter();
            }
        }
        return mInstance;
    }

    public boolean reportException(ModuleContext mModuleContext, Throwable throwable, String message) {
        if (mModuleContext == null) {
            return false;
        }
        // The top class name is found with a fixed package prefix as the filter, and it later
        // decides which store type the item is saved under.
        String topClassName = getReporter().getTopClassName(throwable, "com.tencent");
        ReportEncoder.ErrorInfo builder = ReportEncoder.ErrorInfo.build().setTopClassName(topClassName)
                .setThreadName(Thread.currentThread().getName())
                .setProcessName(DeviceInfoUtil2.getProcessName(mModuleContext.getContext()))
                .setMessage(message);
        ReportItem item = getReporter().buildReport(mModuleContext.getContext(), throwable, builder);
        // A type of -1 drops the item without saving it, yet the method still returns true, so
        // true only means a context was present.
        int type = getReporter().getReportType(topClassName);
        if (-1 != type) {
            mModuleContext.getReportStore().save(type, item);
        }
        return true;
    }

    /**
     * @param mModuleContext mod context
     * @param mark           type
     * @return reports bytes of all items
     */
    public List<ReportBatch> loadReports(ModuleContext mModuleContext, int mark, String log) {
        if (mModuleContext == null) {
            return null;
        }
        // Stays null, not an empty list, when the store has no keys for the mark, so callers must
        // handle both cases.
        List<ReportBatch> reports = null;
        List<String> keys = mModuleContext.getReportStore().getKeys(mark);
        if (keys != null && !keys.isEmpty()) {
            reports = new ArrayList<ReportBatch>();
            ArrayList<String> batchKeys = new ArrayList<String>();
            ArrayList<ReportItem> items = new ArrayList<ReportItem>();
            ReportItem item;
            for (String key : keys) {
                byte[] value = mModuleContext.getReportStore().decode(key);
                // Missing or empty values are skipped, and their keys never enter any batch.
                if (value == null || value.length <= 0) {
                    continue;
                }
                item = new ReportItem();
                item.readFrom(new ByteReader(value));
                batchKeys.add(key);
                items.add(item);
                // Once five items have gathered, buildBatch encodes them and clears both lists, so
                // each batch holds at most five items; for example, 12 stored items give batches
                // of 5, 5 and 2.
                if (items.size() >= 5) {
                    ReportBatch batch = buildBatch(mModuleContext, log, items, batchKeys);
                    if (batch != null) {
                        reports.add(batch);
                    }
                }
            }
            // Flushes the remainder; when the count was an exact multiple of five the lists are
            // already empty and buildBatch returns null, so nothing extra is added.
            ReportBatch batch = buildBatch(mModuleContext, log, items, batchKeys);
            if (batch != null) {
                reports.add(batch);
            }
        }
        return reports;
    }

    private ReportBatch buildBatch(ModuleContext mModuleContext, String log, ArrayList<ReportItem> remain, ArrayList<String> batchKeys) {
        ReportBatch batch = null;
        if (remain != null && !remain.isEmpty()) {
            byte[] payload = encodeBatch(mModuleContext.getContext(), remain, log);
            if (payload != null) {
                batch = new ReportBatch();
                batch.payload = payload;
                // The keys are copied because the same list is cleared right after this and reused
                // for the next batch.
                batch.keys = new ArrayList<String>(batchKeys);
            }
            // Both lists are cleared even when encoding returned null, so those items and keys get
            // no batch in this call.
            batchKeys.clear();
            remain.clear();
        }
        return batch;
    }

    private byte[] encodeBatch(Context context, ArrayList<ReportItem> remain, String log) {
        if (context == null || remain == null || remain.isEmpty()) {
            return null;
        }
        byte[] payload = null;
        byte[] report = getReporter().serialize(remain);
        // Joins a fixed prefix with the host app's version name and version code from
        // DeviceInfoUtil2.
        String version = "V_301076_10_C_" + DeviceInfoUtil2.getVersionName(context)
                + "_" + DeviceInfoUtil2.getVersionCode(context);
        ReportEncoder.RequestHeader request = ReportEncoder.RequestHeader.build()
                .setPackageName("com.tencent.turingsmi").setVersion(version).setSdkVersion("1.0.8")
                .setProductId(String.valueOf(10));
        payload = getReporter().pack(request, report);
        return payload;
    }

    /**
     * Scales an item count by the batch size of five; for example, 3 gives 15, and zero or a
     * negative count gives 0.
     */
    public int toBatchSize(int items) {
        return items <= 0 ? 0 : items * 5;
    }
}
