/*
 * Builds flat string maps that describe pre-download events and sends them through two channels.
 * reportPkgDownload and its wrappers go through the general Reporter under the predownload event
 * name. reportPkgState and reportError go through an encrypted HotfixReportTask. Both paths first
 * add device, app and identity fields through fillCommonFields. When the class loads, a static
 * initializer creates a session tag and a random AES key with its RSA-encrypted copy, which
 * HotfixReportTask reads.
 */
package com.belmeno.mgpa.bgdownload.report;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.bgdownload.core.PreDownloadService;
import com.belmeno.mgpa.bgdownload.crash.CrashInsightHelper;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DateUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.RSAUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class PreDownloadReporter {

    /**
     * Built once at class load from the current time and the stored XID; if the lookup returns
     * null, string concatenation writes the text null after the underscore.
     */
    public static final String vmpNumber;
    /**
     * aesKey stays empty if key generation throws; encryptedAesKey stays empty if either step
     * throws, because the catch only prints the stack trace.
     */
    public static String aesKey = "";
    public static String encryptedAesKey = "";

    static {
        String timePattern = DateUtil.DatePattern.PATTERN1.getFormat();
        String xid = SharedPrefUtil.get("XID",null);
        String time = DateUtil.getCurrentTime(timePattern);
        vmpNumber = time + "_" + xid;
        // Random AES key for report payloads; it is sent RSA-encrypted with every simple report.
        try {
            aesKey = AESUtil.getRandom(32);
            encryptedAesKey = RSAUtil.encrypt(aesKey, "MIGfMA0GCSvXRYn5FLPYAVNLD6OVXDHZiYWYsRUzH9FjrLxzstEl+k72PrZx/VLK3Gq4a238D+x5wFDnr/7d90jOlugUAa7yoxMLjbQf7u+6NlxdGmOhzdgKY/X1fkBvXMXghDI5bXSiEKGR9vWdNJh6rcnPK7FpgSMgv9MOp0nfWGHUtL9woBAC2qekFSSR0xwXzVgvZ2xM6WGvyBVFCXBO");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * reportStart, reportSpeed, reportFile and reportInfo differ only in action code, status and
     * which argument carries data. All pass a null package, so the package fields become empty
     * strings and pkgName comes from fileName.
     */
    public static void reportStart() {
        reportPkgDownload("4",null,"",0,
                "1","","",0);
    }

    public static void reportSpeed(long downloadedSize) {
        reportPkgDownload("5",null,"",0,
                "1","","",downloadedSize);
    }

    /**
     * A null file sends nothing; otherwise success maps to state "1" or "0" and the file name
     * becomes pkgName.
     */
    public static void reportFile(File file, boolean success, String reason) {
        if (null != file) {
            reportPkgDownload("1",null,file.getName(),0,
                    success?"1":"0","",reason,0);
        }
    }

    /**
     * Same package fields as reportPkgDownload, but without engine and downloadedSize, and sent
     * through the encrypted hotfix path instead of Reporter.
     */
    public static void reportPkgState(String type,PreDownloadPkg item,String fileName,long speed, String downloadStatus, String errorCode, String downloadReason) {
        HashMap<String, String> data_map = new HashMap<String, String>();
        // With a null item, progress, MD5, status and size are empty strings and pkgName falls
        // back to fileName. downloadStatus is sent as an enum ordinal, so reordering that enum
        // changes the reported values.
        data_map.put("progress", null==item?"":item.progressTrace.toString());
        data_map.put("progressStat", null==item?"":item.progressStatTrace.toString());
        data_map.put("pkgName", null==item?fileName:item.getFileName());
        data_map.put("pkgMD5", null==item?"":item.getPkgMd5());
        data_map.put("downloadStatus", null==item?"":String.valueOf(item.getDownloadStatus().ordinal()));
        data_map.put("pkgSize", null==item?"":String.valueOf(item.getFileSize()));
        data_map.put("action", type);
        data_map.put("errorCode",errorCode);
        data_map.put("state",downloadStatus);
        data_map.put("speed",String.valueOf(speed));
        data_map.put("reason",downloadReason);
        // Dereferences BgPreDownloadManager.mConfig without a check, so the config must be set
        // before any report is built.
        data_map.put("role", String.valueOf(BgPreDownloadManager.mConfig.getCtrlRole().ordinal()));

        sendHotfixReport(data_map);
    }

    public static void reportPkgDownload(String type,PreDownloadPkg item,String fileName,long speed, String downloadStatus, String errorCode, String downloadReason,long downloadedSize) {
        HashMap<String, String> data_map = new HashMap<String, String>();
        data_map.put("progress", null==item?"":item.progressTrace.toString());
        data_map.put("progressStat", null==item?"":item.progressStatTrace.toString());
        data_map.put("pkgName", null==item?fileName:item.getFileName());
        data_map.put("pkgMD5", null==item?"":item.getPkgMd5());
        data_map.put("downloadStatus", null==item?"":String.valueOf(item.getDownloadStatus().ordinal()));
        data_map.put("pkgSize", null==item?"":String.valueOf(item.getFileSize()));
        data_map.put("action", type);
        data_map.put("errorCode",errorCode);
        data_map.put("state",downloadStatus);
        data_map.put("speed",String.valueOf(speed));
        data_map.put("reason",downloadReason);
        data_map.put("role", String.valueOf(BgPreDownloadManager.mConfig.getCtrlRole().ordinal()));
        // The engine tag is looked up only for action "0", which needs a chosen downloader at that
        // moment; other actions send an empty engine.
        data_map.put("engine", "0".equals(type)?BgPreDownloadManager.getInstance().getChooseDownloader().getTag():"");
        data_map.put("downloadedSize", String.valueOf(downloadedSize));

        sendReport(data_map);
    }

    public static void reportInfo(String stage, String code) {
        reportPkgDownload("2",null,"",0,
                stage,code,"",0);
    }

    private static void sendReport(HashMap<String, String> data_map) {

        // Common fields are put last, so they overwrite any caller keys with the same names.
        fillCommonFields(data_map);
        Reporter.report("TGPA_IN_GAME_PREDOWNLOAD", data_map);
    }

    /**
     * Sends the map as AES-encrypted JSON through {@link HotfixReportTask}.
     */
    private static void sendHotfixReport(HashMap<String, String> data_map) {

        fillCommonFields(data_map);

        // Each map entry becomes a string property; the serialized text is the event_data that
        // HotfixReportTask encrypts.
        JSONObject event_data_json = new JSONObject(data_map);

        HotfixReportTask task = new HotfixReportTask("TGPA_IN_GAME_HOTFIX", event_data_json.toString());
        // execute hands the work to AsyncTask, so this returns before the POST is sent and the
        // caller gets no result.
        task.execute();
    }

    /**
     * Action "2" on the hotfix path, with stage sent as state and code as errorCode.
     */
    public static void reportError(String stage, String code) {
        reportPkgState("2",null,"",0,
                stage,code,"");
    }

    /**
     * UID, XID and install_sign are read with empty-string defaults, unlike the null default used
     * for the session tag.
     */
    public static void fillCommonFields(HashMap<String, String> data_map) {
        data_map.put("game_name", AppUtil.getGamePackageName());
        data_map.put("report_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));

        data_map.put("version_code", String.valueOf(401));
        data_map.put("version_name", "4.0.0.8");

        data_map.put("vmp_number", vmpNumber);
        data_map.put("open_id", AppDataUtil.getOpenId());
        data_map.put("unique_id", SharedPrefUtil.get("UID",""));
        data_map.put("xid", SharedPrefUtil.get("XID",""));
        data_map.put("manufacturer", DeviceUtil.getProductManufacture());
        data_map.put("model", DeviceUtil.getProductModel());
        data_map.put("plat_type", "Android");
        data_map.put("sdk_tag", AppDataUtil.getSdkTag());
        data_map.put("install_sign", SharedPrefUtil.get("install_sign", ""));
        data_map.put("crash_insight_id", CrashInsightHelper.getCrashInsightId());
        data_map.put("caller_pkg", PreDownloadService.currentBindPkg());

        // mobile_type is only added on a simulator; on other devices the key is absent rather than
        // false.
        if (AppDataUtil.isSimulator()) {
            data_map.put("mobile_type", "true");
        }
    }
}
