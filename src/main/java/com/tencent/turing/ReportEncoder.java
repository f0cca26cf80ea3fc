/*
 * Turns Throwables into ReportItems and serializes report lists and upload headers.
 * getTopClassName finds the frame that decides the report type, and getReportType keeps only
 * classes in SDK_PACKAGE, as TYPE_SDK. buildReport copies an ErrorInfo's fields and the
 * throwable's text and stack. serialize wraps items in a ReportList, and pack puts those bytes
 * into a RequestHeader and serializes it.
 */
package com.tencent.turing;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds crash reports and encodes batches of them for upload.
 */
public class ReportEncoder {
    /**
     * Report type of the SDK's own crashes; others are not kept.
     */
    public static final int TYPE_SDK = 1;
    private static final String SDK_PACKAGE = "com.tencent.turing";

    /**
     * The first frame, outermost throwable first, whose class starts with prefix; "" if none.
     */
    public String getTopClassName(Throwable throwable, String prefix) {
        // Walks the cause chain; within each throwable, frames are scanned from the most recent
        // call outward, so a match in the outer throwable wins over any match in a cause.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            for (StackTraceElement element : t.getStackTrace()) {
                if (element.getClassName().startsWith(prefix)) {
                    return element.getClassName();
                }
            }
        }
        // Returned when nothing matches, and getReportType maps it to -1.
        return "";
    }

    public int getReportType(String topClassName) {
        // A prefix match with no trailing dot, so any class name that starts with SDK_PACKAGE's
        // characters counts, including a longer package name; null gives -1.
        return topClassName != null && topClassName.startsWith(SDK_PACKAGE) ? TYPE_SDK : -1;
    }

    public ReportItem buildReport(Context context, Throwable throwable, ErrorInfo info) {
        ReportItem item = new ReportItem();
        // The time the report was built, in epoch milliseconds.
        item.time = System.currentTimeMillis();
        item.topClassName = info.topClassName;
        item.threadName = info.threadName;
        item.processName = info.processName;
        item.message = info.message;
        // String.valueOf gives "null" for a null throwable instead of throwing.
        item.exception = String.valueOf(throwable);
        item.stack = Log.getStackTraceString(throwable);
        return item;
    }

    public byte[] serialize(List<ReportItem> items) {
        ReportList list = new ReportList();
        // Copies the items into a new ArrayList, the field's type, so later changes to the
        // caller's list do not reach the report.
        list.items = new ArrayList<>(items);
        return CodecUtil.serialize(list);
    }

    public byte[] pack(RequestHeader header, byte[] report) {
        // Writes reports into the given header itself, so the caller's header is changed.
        header.reports = report;
        return CodecUtil.serialize(header);
    }

    public static class ReportList extends ResponseBase {
        public ArrayList<ReportItem> items;
    }

    /**
     * A fluent holder: build, then chain the setters, each of which returns this; the
     * package-private fields are read by buildReport.
     */
    public static class ErrorInfo {
        String topClassName;
        String threadName;
        String processName;
        String message;

        public static ErrorInfo build() {
            return new ErrorInfo();
        }

        public ErrorInfo setTopClassName(String topClassName) {
            this.topClassName = topClassName;
            return this;
        }

        public ErrorInfo setThreadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        public ErrorInfo setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public ErrorInfo setMessage(String message) {
            this.message = message;
            return this;
        }
    }

    /**
     * A batch as uploaded: who sends it, and the serialized ReportList.
     */
    public static class RequestHeader extends ResponseBase {
        public String packageName;
        public String version;
        public String sdkVersion;
        public String productId;
        public byte[] reports;

        public static RequestHeader build() {
            return new RequestHeader();
        }

        public RequestHeader setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public RequestHeader setVersion(String version) {
            this.version = version;
            return this;
        }

        public RequestHeader setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public RequestHeader setProductId(String productId) {
            this.productId = productId;
            return this;
        }
    }
}
