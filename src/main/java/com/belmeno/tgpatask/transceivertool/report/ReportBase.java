/*
 * Gathers device and session fields once, probes at runtime for optional reporting libraries
 * through reflection, and then uses them to send events and upload files. init must run before the
 * report methods, because it fills the static fields that report and report2SelfServer copy into
 * every event, and until then those entries are null. init tries a configured class name first and
 * then a fixed one, keeping the resolved instance and Method handles in instance fields that
 * upload2Cos reads. Events leave either through Reporter.report or, for report2SelfServer, through
 * SimpleReport's blocking encrypted post with retries.
 */
package com.belmeno.tgpatask.transceivertool.report;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.tgpatask.BuildConfig;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportBase {
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private final static ReportBase ourInstance = new ReportBase();

    /**
     * Set true in init only when the reflected uid is longer than 3 characters; upload2Cos needs
     * it, along with non-null sTDMInstance and sMethodReportDataToTDMBin, before a binary upload.
     */
    boolean mIsTdmAvailable = false;
    Object sTDMInstance;
    Method sMethodReportDataToTDMMap;
    Method sMethodReportDataRealTimeToTDMMap;

    Method sMethodReportDataToTDMBin;

    /**
     * Static so that report can read them without the instance; init writes them, and model can
     * also be set through setModel.
     */
    static String appid;
    static String manufacturer;
    static String model;
    static String mobileType;
    static String openId;
    static String xid;
    static String executeScene;
    static String os_type;
    static String os_version;
    static String isRoot;
    static String sdk_version;

    public static ReportBase getInstance() {
        return ourInstance;
    }

    private ReportBase() {
    }

    /**
     * Order matters: the identity fields are copied from TransceiverManager first, then the
     * reporting classes are probed, so TransceiverManager and its base config must be ready before
     * this call.
     */
    public void init() {
        appid = TransceiverManager.getInstance().appid;
        openId = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
        executeScene = TransceiverManager.getInstance().scene;
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        os_type = "android";
        os_version = android.os.Build.VERSION.RELEASE;
        manufacturer = android.os.Build.MANUFACTURER;
        sdk_version = ConfigConsts.VERSION;
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());

        LogUtil.debug("ENQ code version is %s, feature: %s, oversea: %s", ConfigConsts.VERSION, BuildConfig.FEATURE, BuildConfig.OVERSEA);

        Class<?> cls = null;
        // The configured class name is tried first; if the lookup throws, cls stays null and the
        // fixed fallback name below is tried.
        try {
            cls = Class.forName(TransceiverManager.getInstance().getBaseConfig().getTdmPackage());
        } catch (Exception e) {
            LogUtil.w("TGPATask", "can not find the newest data report component version!");
        }
        if (cls == null) {
            try {
                cls = Class.forName("com.tencent.tdm.TDataMaster");
            }catch (Exception e) {
                LogUtil.w("TGPATask", "can't find the inner data report component version!");
            }
        }

        if(cls != null) {
            try {
                // getInstance is invoked with a null receiver, so it has to be a static method of
                // the found class.
                sTDMInstance = cls.getMethod("getInstance").invoke(null);
                sMethodReportDataToTDMMap = cls.getMethod("reportEvent", int.class, String.class, java.util.Map.class);
                // older tdm api versions do not support real time report
                try {
                    sMethodReportDataRealTimeToTDMMap = cls.getMethod("realTimeReportEvent", int.class, String.class, Map.class, boolean.class);
                } catch (Throwable e) {
                    LogUtil.d("TGPATask", "tdm real time report api is not available.");
                }
                // reportBinary and getTDMUID are required, so if either is missing the catch below
                // leaves mIsTdmAvailable false, even though earlier handles may already be set.
                sMethodReportDataToTDMBin = cls.getMethod("reportBinary", int.class, String.class, byte[].class, int.class);
                String tdmUid = (String)cls.getMethod("getTDMUID").invoke(sTDMInstance);
                LogUtil.d("TGPATask", "tdmUid is " + tdmUid);
                // A uid of 3 characters or fewer, or null, counts as not ready; for example a
                // 4-character uid passes.
                if(tdmUid != null && tdmUid.length()>3) {
                    LogUtil.d("TGPATask", "tdm is avaiable.");
                    mIsTdmAvailable = true;
                    Object deviceInfo = cls.getMethod("getStringDeviceInfo",String.class).invoke(sTDMInstance,"Model");
                    // Reads the public field named value reflectively; anything that throws here
                    // lands in the catch with mIsTdmAvailable already true and model unchanged.
                    model = (String)deviceInfo.getClass().getField("value").get(deviceInfo);
                    // Returning here skips the second probe, so mIsBeaconAvailable stays false
                    // whenever the first component is usable.
                    return ;
                }else {
                    LogUtil.d("TGPATask", "tdm is not available.");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtil.e("TGPATask", "check tdm method exception. ");
            }
        }

        // Reached when no class was found, a required lookup threw, or the uid was too short.
        try {
            Class<?> beaconCls = Class.forName("com.tencent.beacon.event.UserAction");
            String beaconUid = (String) beaconCls.getMethod("getQIMEI").invoke(null);
            LogUtil.d("TGPATask", "beaconUid is " + beaconUid);
            // The handle is stored before the uid check, so it can be set even when availability
            // stays false.
            this.sMethodReportDataToBeacon = beaconCls.getMethod("onUserAction", String.class, boolean.class, long.class, long.class, Map.class, boolean.class, boolean.class);
            if (beaconUid != null && beaconUid.length() > 3) {
                LogUtil.d("TGPATask", "beacon is avaiable.");
                mIsBeaconAvailable = true;
            } else {
                LogUtil.d("TGPATask", "beacon is not available.");
            }
        } catch (Throwable e) {
            LogUtil.d("TGPATask", "check beacon method exception. " + e.toString());
        }
    }

    boolean mIsBeaconAvailable  = false;
    Method sMethodReportDataToBeacon;
    /**
     * Replaces the model sent with every event; a successful first probe in a later init assigns
     * model again.
     */
    public void setModel(String outerModel) {
        model = outerModel;
    }

    public String getModel() {
        return model;
    }

    /**
     * Returns an ErrorCode key; uploadMethod is matched ignoring case, so "TDM-Binary" picks the
     * first branch, and a null uploadMethod throws a NullPointerException.
     */
    public int upload2Cos(String localFile, String dstFileName, String host, String sign, String uploadMethod) {
        int code;
        if(uploadMethod.compareToIgnoreCase("tdm-binary") == 0){
            if(mIsTdmAvailable && sTDMInstance != null && sMethodReportDataToTDMBin != null){
                try {
                    // The whole file is read into memory and passed with its length; the file is
                    // deleted only after invoke returns, so a failed upload keeps it.
                    byte[] data = FileUtil.file2ByteArray(localFile);
                    sMethodReportDataToTDMBin.invoke(sTDMInstance, ConfigConsts.TDM_SRCID, dstFileName, data, data.length);
                    LogUtil.d("TGPATask", "upload file by tdm, ok ");
                    FileUtil.deleteFile(localFile);
                    code = ErrorCode.SUCCESS.getKey();
                } catch (Exception e) {
                    LogUtil.e("TGPATask", String.format("upload file by tdm, exception:%s", e.toString()));
                    code = ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            } else{
                LogUtil.d("TGPATask", "upload file by tdm, reporter unAvail ");
                code = ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }
        } else if (uploadMethod.compareToIgnoreCase("cos-put") == 0){
            // The host is checked in order: at least 10 characters, the "transceivertool" prefix,
            // the configured domain suffix, then the label checks below, and any failure returns
            // ERROR_PARAM_TASK_INVALID.
            if(host == null ||host.length()<10){
                LogUtil.e("TGPATask","uplod file by cos-put, host==null||host.length()<10");
                code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            } else {
                if (!host.startsWith("transceivertool") || !host.endsWith(TransceiverManager.getInstance().getBaseConfig().getCosDefaultDomain())) {
                    LogUtil.e("TGPATask","uplod file by cos-put, parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN failed");
                    code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                } else {
                    // Splits on literal dots, so "a.cos.b.c.d" gives 5 labels and passes the count
                    // check, while one more subdomain gives 6 and fails.
                    String[] hostArray = host.split("\\.");
                    if (hostArray.length != 5) {
                        LogUtil.e("TGPATask","uplod file by cos-put, parse hostArray length failed:"+hostArray.length);
                        code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    }else{
                        // The first label must end with the configured app id, and the second must
                        // equal "cos" ignoring case.
                        if(!(hostArray[0].endsWith(TransceiverManager.getInstance().getBaseConfig().getQcloudAppid())) || hostArray[1].compareToIgnoreCase("cos")!=0) {
                            LogUtil.e("TGPATask","uplod file by cos-put, parse COS_DEFAULT_APPID or cos failed");
                            code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        }else {
                            String url = String.format("https://%s/%s", host, dstFileName);
                            HttpUtil uploadClient = new HttpUtil();
                            uploadClient.setmReadTimeout(3000);
                            uploadClient.setmConnectTimeout(3000);
                            int cosCode = uploadClient.putFile(url, sign, localFile);
                            // The local file is deleted right after the PUT whatever the outcome,
                            // unlike the binary branch.
                            FileUtil.deleteFile(localFile);
                            // A putFile result of 0 is taken as no response, only 200 counts as
                            // success, and every other status maps to ERROR_AUTH_COS.
                            if(cosCode == 0){
                                LogUtil.d("TGPATask", "upload file by cos-put, http resp is null ");
                                code = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                            } else if (cosCode == 200){
                                LogUtil.d("TGPATask", "upload file by cos-put, ok ");
                                code = ErrorCode.SUCCESS.getKey();
                            }else{
                                LogUtil.e("TGPATask", "upload file by cos-put, Remote cosServer response:cos auth fail");
                                code = ErrorCode.ERROR_AUTH_COS.getKey();
                            }
                        }
                    }
                }
            }
        } else {
            LogUtil.e("TGPATask", String.format("unSupport uploadMethod:%s", uploadMethod));
            code = ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
        }
        return code;
    }

    /**
     * Builds the common fields, stamps report_time, and hands the map to the encrypted sender
     * under the name "ENQ_" plus eventName.
     */
    public void report2SelfServer(String eventName, HashMap<String, String> params) {
        Map<String, String> eventInfo = new HashMap<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        eventInfo.put("report_time", df.format(new Date()));
        eventInfo.put("sdk_version", sdk_version);
        eventInfo.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        eventInfo.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        eventInfo.put("appid", appid);
        eventInfo.put("manufacturer", manufacturer);
        eventInfo.put("model", model);
        eventInfo.put("mobile_type", mobileType);
        eventInfo.put("open_id", openId);
        eventInfo.put("xid", xid);
        eventInfo.put("executeScene", executeScene);
        eventInfo.put("os_type", os_type);
        eventInfo.put("os_version", os_version);
        eventInfo.put("is_root", isRoot);
        eventInfo.put("netprottype", TransceiverManager.getInstance().netprottype);
        eventInfo.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);

        // Caller params are merged last, so a key such as model in params replaces the collected
        // value; a null map makes putAll throw.
        eventInfo.putAll(params);

        // Blocks the calling thread through SimpleReport's retry loop, which can sleep for about
        // 50 seconds in total.
        SimpleReport.reportDataRealTime("ENQ_" + eventName, eventInfo);
    }

    /**
     * Static variant that reads the same static fields but stamps event_time, sdk_type and sdk_tag
     * itself and sends through Reporter.report.
     */
    public static void report(String eventName, HashMap<String, String> params) {
        HashMap<String, String> eventInfo = new HashMap<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        eventInfo.put("sdk_version", sdk_version);
        eventInfo.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        eventInfo.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        eventInfo.put("appid", appid);
        eventInfo.put("manufacturer", manufacturer);
        eventInfo.put("model", model);
        eventInfo.put("mobile_type", mobileType);
        eventInfo.put("open_id", openId);
        eventInfo.put("xid", xid);
        eventInfo.put("executeScene", executeScene);
        eventInfo.put("os_type", os_type);
        eventInfo.put("os_version",os_version);
        eventInfo.put("is_root", isRoot);
        eventInfo.put("netprottype",TransceiverManager.getInstance().netprottype);
        eventInfo.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
        eventInfo.put("event_time", df.format(new Date()));
        eventInfo.put("sdk_type", "task");
        eventInfo.put("sdk_tag", "Android");

        eventInfo.putAll(params);

        Reporter.report("ENQ_" + eventName, eventInfo);
    }
}
