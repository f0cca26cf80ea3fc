/*
 * Sends named events to a report endpoint with hybrid encryption. init stores the URL, creates a
 * random 32-character AES key and wraps it with the embedded RSA public key, and report queues a
 * ReportTask on ReporterHandlerThread. Each task turns the event map into JSON, AES-encrypts it,
 * posts it with the event name and wrapped key, and treats a reply whose "ret" is 0 as success.
 * Failed attempts are re-queued 5000 ms later, up to three attempts per task. init must run before
 * report, since tasks read the static URL and keys only when they execute.
 */
package com.belmeno.mgpa.report.impl.mgpa;

import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.RSAUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MGPAReporter {
    /**
     * Read by each task when it runs, so a later init call also redirects tasks still queued.
     */
    private static String REPORT_URL = "";

    private static String sAESKey = "";
    private static String sEncodeAESKey = "";

    private static final String sRSAPublicKey = "" +
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL" +
            "1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKi" +
            "SEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY" +
            "5joKnVycZ7gW0KDryQIDAQAB";

    public static void init(String url) {
        REPORT_URL = url;
        try {
            // The same key encrypts every event sent until init runs again, and its RSA-wrapped
            // form goes along with each one.
            sAESKey = AESUtil.getRandom(32);
            sEncodeAESKey = RSAUtil.encrypt(sAESKey, sRSAPublicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is kept by reference, so changes made to it before the task runs end up in the
     * payload.
     */
    public static void report(String eventName, HashMap<String, String> eventData) {
        ReportTask reportTask = new ReportTask(eventName, eventData);
        ReporterHandlerThread.getDefault().runInScheduler(reportTask);
    }

    private static class ReportTask implements Runnable {
        public static final String TAG = "[MGPA_Report]|[MGPAReporter]: ";
        public static final int RETRY_GAP = 5000;

        private final String mEventName;
        private final HashMap<String, String> mEventData;
        /**
         * Both live on the task instance, so they survive when this same object is re-queued for a
         * retry.
         */
        private volatile boolean mIsReportSuccess = false;
        private final AtomicInteger mTryTimes = new AtomicInteger(0);

        public ReportTask(String eventName, HashMap<String, String> eventData) {
            mEventName = eventName;
            mEventData = eventData;
        }

        public String encryptData(HashMap<String, String> eventData) {
            JSONObject data = new JSONObject(eventData);
            String input = data.toString();
            LogUtil.debug(TAG + " event_name: [%s], event_data: %s", mEventName, input);
            return AESUtil.encryptToBase64(input, sAESKey);
        }

        @Override
        public void run() {
            try {
                // Even this early return passes through the finally block, so a task with a null
                // name or map is still re-queued until its three tries are used.
                if (mEventName == null || mEventData == null) {
                    LogUtil.error(TAG + " report failed! ple check event_name/event_data!");
                    return;
                }

                if (mIsReportSuccess) {
                    LogUtil.debug(TAG + "%s already report success, skip it.", mEventName);
                    return;
                }

                // The finally block already stops re-queueing once the counter reaches 3, so this
                // guard only matters if the same task is run again some other way.
                if (mTryTimes.get() >= 3) {
                    LogUtil.debug(TAG + "%s already try report 3 times, skip it.", mEventName);
                    return;
                }

                HashMap<String, String> postHeader = new HashMap<>();
                postHeader.put("Content-Type", "application/json");
                postHeader.put("accept", "application/json");


                String encryptEventData = encryptData(mEventData);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event_name", mEventName);
                jsonObject.put("encrypted_key", sEncodeAESKey);
                jsonObject.put("encrypted_data", encryptEventData);

                String report = HttpsUtil.post(REPORT_URL, jsonObject.toString(), postHeader);

                // A reply that is not a JSON object throws here, which the catch logs and the
                // finally counts as a failed try.
                JSONObject reportResult = new JSONObject(report);
                // Success needs a "ret" key whose integer value is 0. Any other reply leaves the
                // flag false, so the task is retried.
                if (reportResult.has("ret") && reportResult.getInt("ret") == 0) {
                    mIsReportSuccess = true;
                    LogUtil.debug(TAG + " EventName: [%s], report success.", mEventName);
                } else {
                    LogUtil.debug(TAG + " EventName: [%s], report fail, msg: %s", mEventName, report);
                }

            } catch (Throwable t) {
                LogUtil.error(TAG + " EventName: [%s], report fail, msg: %s", mEventName, t.getMessage());
            } finally {
                // every exit path counts as a try; reschedule until success or 3 tries
                if (!mIsReportSuccess && mTryTimes.incrementAndGet() < 3) {
                    LogUtil.debug(TAG + "[ReportTask|run]: retry times: %d", mTryTimes.get());
                    ReporterHandlerThread.getDefault().runInSchedulerDelay(this, RETRY_GAP);
                }
            }
        }
    }

}
