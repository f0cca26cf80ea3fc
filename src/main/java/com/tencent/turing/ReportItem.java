/*
 * A serializable record of one crash: when it was built, where it happened, and the exception text
 * and stack.
 */
package com.tencent.turing;

/**
 * One stored crash report (ReportEncoder.buildReport).
 */
public class ReportItem extends ResponseBase {
    public long time;
    public String topClassName;
    public String threadName;
    public String processName;
    public String message;
    public String exception;
    public String stack;
}
