/*
 * Talks to the cloud control service and the pre-download requester to produce configuration and
 * download jobs, and keeps a record of the latest job in shared preferences. fetchCloudConfigSync
 * posts an AES-encrypted form of device and app fields, then parses the reply, which may itself be
 * encrypted, into a CloudConfig. It falls back to the default config on failure.
 * requestSdkDownload and requestTaskDownload run a request on the given executor, build a
 * PreDownloadJob from the reply, mark packages already on disk as complete and pass the job to a
 * ResultCallback. markLocalPkgsComplete saves the job's file names and savePkgInfo saves each
 * package, and getBgPreDownloadFromCache reads both back to rebuild a summary without the network.
 */
package com.belmeno.mgpa.bgdownload.core;

import android.os.Build;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.crash.CrashInsightHelper;
import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.bgdownload.report.PreDownloadReporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.HttpsUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadModel {

    /**
     * Pak folder under the app's external files directory; only .pak and .diffpak names are looked
     * up here.
     */
    private static final String paksFolder = AppUtil.getAppExFilesDir() + File.separator + "UE4Game" + File.separator + "ShadowTrackerExtra"
            + File.separator + "ShadowTrackerExtra" + File.separator + "Saved" + File.separator + "Paks";  //更新后的pak文件夹目录

    /**
     * Joins params into a URL-encoded key=value string separated by &, with pair order set by
     * HashMap iteration. It encrypts that string to Base64 with the reporter's AES key and returns
     * a new map holding only encrypted_key and encrypted_data. If any step throws, the error is
     * logged and the original unencrypted params map is returned, so the request is posted with
     * plain fields.
     */
    private HashMap<String, String> encryptParams(HashMap<String, String> params) {
        HashMap<String, String> encryptParams = new HashMap<>();
        try {
            StringBuilder newData = new StringBuilder();
            boolean isFirst = true;
            for (String key : params.keySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    newData.append("&");
                }
                String value = params.get(key);
                newData.append(URLEncoder.encode(key, "UTF-8")).append("=");
                newData.append(URLEncoder.encode(value, "UTF-8"));
            }
            String encryptDataString = AESUtil.encryptToBase64(newData.toString(), PreDownloadReporter.aesKey);
            encryptParams.put("encrypted_key", PreDownloadReporter.encryptedAesKey);
            encryptParams.put("encrypted_data", encryptDataString);
            params = encryptParams;
        } catch (Exception e) {
            LogUtil.error("[syncRequestCloudConfig]: request CloudCtrl by encrypt error.");
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Stores every file name of the job, each followed by a semicolon, under latestBgPreDownload;
     * getBgPreDownloadFromCache later splits this list. Packages already present on disk are
     * marked COMPLETE at 100 percent.
     */
    private void markLocalPkgsComplete(PreDownloadJob job) {
        StringBuilder bgDownloadFiles = new StringBuilder();
        for (String key : job.getFileTasks().keySet()) {
            PreDownloadPkg pkg = job.getPkgByUrl(key) ;
            bgDownloadFiles.append(pkg.getFileInfo().fileName).append(";");
            // 检查文件是否已在Paks文件夹或预下载目录中
            if (isInPakFolder(pkg) || isInTgpaPreDownloadDir(pkg)) {
                // Reached when the Paks check succeeds or, only if it fails, when the MD5 check
                // passes; the short-circuit means the second check, which can delete a mismatching
                // file, runs only for files not found in Paks.
                pkg.setDownloadStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                pkg.progress = 100;
            }
        }
        SharedPrefUtil.put("latestBgPreDownload", bgDownloadFiles.toString());
    }

    /**
     * Uses the package's pak file name, not its download file name; an empty name, or one without
     * a .pak or .diffpak suffix, counts as absent.
     */
    private boolean isInPakFolder(PreDownloadPkg pkg){
        boolean isInFolder = false;
        String fileName = pkg.getPakFileName();
        if (StringUtil.isEmpty(fileName)) return false;
        if (fileName.endsWith(".diffpak") || fileName.endsWith(".pak")) {
            isInFolder =  FileUtil.checkFileExsits(paksFolder + File.separator + fileName);
            LogUtil.d("MGPA-PreDownloadModel", "[checkInPakFolder]: " + fileName + " find in Paks path result: " + isInFolder);
        }
        return isInFolder;
    }

    /**
     * Collects device, OS, app-version and identity fields for the cloud control request, then
     * returns them encrypted. gcloud_id falls back to "-1" when the metadata is missing, and vc
     * and vn are added only when an app context exists.
     */
    private HashMap<String, String> prepareCloudRequestData(){
        String gcloud_id = AppUtil.getMetaString("GCloud.GCloud.GameId");
        HashMap<String, String> params = new HashMap<>();
        params.put("sdk_type", "tgpa");
        params.put("plat_type", "Android");
        params.put("ver_code", String.valueOf(401));
        params.put("ver_name", "4.0.0.8");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("os_sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("brand", Build.BRAND);
        params.put("model", DeviceUtil.getProductModel());
        params.put("pkg_name", AppUtil.getGamePackageName());
        params.put("pkg_version", AppUtil.getAPPVersionName());
        params.put("gcloud_id", gcloud_id == null ? "-1" : gcloud_id);
        params.put("xid", SharedPrefUtil.get("XID", ""));
        params.put("open_id", SharedPrefUtil.get("TGPAOID", ""));
        params.put("mv", SharedPrefUtil.get("main_version_code", ""));
        params.put("sv", SharedPrefUtil.get("sub_version_code", ""));
        params.put("caller_pkg", PreDownloadService.currentBindPkg());
        if (AppUtil.getAppContext() != null) {
            params.put("vc", String.valueOf(DeviceUtil.getAPPVersionCode(AppUtil.getAppContext(), AppUtil.getGamePackageName())));
            params.put("vn",  DeviceUtil.getAPPVersionName(AppUtil.getAppContext(), AppUtil.getGamePackageName()));
        }
        LogUtil.d("MGPA-PreDownloadModel", "[prepareCloudRequestData]: " + params);

        // 请求加密
        return encryptParams(params);
    }

    /**
     * Accepts a file in the package's own folder only when its MD5 matches the package's, compared
     * case-insensitively, and then records that folder as the package's local path. A present file
     * whose MD5 is empty or different is deleted.
     */
    private boolean isInTgpaPreDownloadDir(PreDownloadPkg pkg) {
        boolean isInUserDownloadFolder = false;
        if (FileUtil.checkFileExsits(pkg.getFileInfo().folderPath + File.separator + pkg.getFileInfo().fileName)) {
            LogUtil.d("MGPA-PreDownloadModel",
                    "[checkInTGPAPreDownloadDir]: " + pkg.getFileInfo().fileName + " find in " + pkg.getFileInfo().folderPath);
            File pkgFile = new File(pkg.getFileInfo().folderPath, pkg.getFileInfo().fileName);
            String md5 = FileUtil.calcMD5(pkgFile);
            if (!StringUtil.isEmpty(md5) && md5.equalsIgnoreCase(pkg.getPkgMd5())) {
                pkg.setLocalPath(pkg.getFileInfo().folderPath);
                isInUserDownloadFolder = true;
            } else {
                pkgFile.delete();
            }
        }
        return isInUserDownloadFolder;
    }

    /**
     * Blocks the calling thread during the HTTPS post; any exception, including a network failure,
     * yields CloudConfig.getDefault().
     */
    public CloudConfig fetchCloudConfigSync() {
        try {
            String requestUrl = DownloadEnv.getServerUrl() + "/cloudctrl/cloud_ctrl_v2";
            LogUtil.d("MGPA-PreDownloadModel", "[fetchCloudConfigSync]: " + requestUrl);
            String responseString = HttpsUtil.postForm(requestUrl,prepareCloudRequestData());

            return parseCloudConfig(responseString);
        } catch (Exception e) {
            e.printStackTrace();
            return CloudConfig.getDefault();
        }
    }

    /**
     * A reply that is not valid JSON is treated as Base64 AES ciphertext and decrypted with the
     * same key used for the request. A parsed config comes only from ret 0 with a data field,
     * which is itself JSON text; every other path, including exceptions, returns the default.
     */
    public CloudConfig parseCloudConfig(String responseString) {
        try {
            if (responseString == null) {
                return CloudConfig.getDefault();
            }
            String finalResponseString = responseString;
            if (!StringUtil.isJSONValid(responseString)) {
                finalResponseString = AESUtil.decryptFromBase64(responseString, PreDownloadReporter.aesKey);
            }
            LogUtil.debug("[parseCloudConfig]: download config response content: %s", finalResponseString);
            JSONObject jsonResult = new JSONObject(finalResponseString);
            if (jsonResult.has("ret") && jsonResult.getInt("ret") == 0 && jsonResult.has("data")) {
                String data = jsonResult.getString("data");
                JSONObject resultData = new JSONObject(data);
                JSONObject switchJson = resultData.optJSONObject("switch");
                JSONObject config = resultData.optJSONObject("config");
                // Without a switch object the default is returned. Without a config object the
                // switch still applies, with an empty downloader list and default event reporting.
                if(switchJson == null) {
                    return CloudConfig.getDefault();
                }
                boolean bgServicePreDownload = switchJson.optBoolean("bgServicePreDownload");
                boolean samplingEventReport = switchJson.optBoolean("samplingEventReport");
                if (config == null) {
                    ConfigSwitch bgServicePreDownloadSwitch = new ConfigSwitch(bgServicePreDownload, new ArrayList<>());
                    return new CloudConfig(bgServicePreDownloadSwitch, EventReportConfig.getDefault());
                }
                JSONObject preDownloadConfig = config.optJSONObject("bgServicePreDownloadConfig");

                List<String> downloadLibList = new ArrayList<>();
                if (preDownloadConfig != null) {
                    // When the pre-download config exists, its download_lib_list is required; a
                    // missing array throws, and the outer catch returns the default.
                    JSONArray downloadLibListArray = preDownloadConfig.getJSONArray("download_lib_list");
                    for (int index = 0, size = downloadLibListArray.length(); index < size; index++) {
                        downloadLibList.add(downloadLibListArray.getString(index));
                    }
                }
                ConfigSwitch bgServicePreDownloadSwitch = new ConfigSwitch(bgServicePreDownload, downloadLibList);

                // 覆盖事件上报配置
                JSONObject eventReportText = config.optJSONObject("eventReportConfig");
                // Starts from the default event config and overlays eventReportConfig when it is
                // present; the sampling flag always comes from the switch object.
                EventReportConfig eventReportConfig = EventReportConfig.getDefault();
                if (eventReportText != null) {
                    eventReportConfig.parse(eventReportText);
                }
                eventReportConfig.setSamplingEventReport(samplingEventReport);
                return new CloudConfig(bgServicePreDownloadSwitch, eventReportConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CloudConfig.getDefault();
    }

    /**
     * Stores the package JSON under its file name with a synchronous commit; these are the entries
     * that getBgPreDownloadFromCache looks up by name. A null package is ignored.
     */
    public void savePkgInfo(PreDownloadPkg pkg) {
        if (pkg != null) {
            SharedPrefUtil.putCommit(pkg.getFileInfo().fileName, pkg.toJson().toString());
        }
    }

    /**
     * Runs the sdk_download request on the executor for the current game package and reports
     * through the callback. A non-zero ret is passed on as the error code, an unparseable reply
     * gives -1001, and a transport failure gives -1002 and is sent to the crash reporter. A null
     * executor returns at once without calling back.
     */
    public void requestSdkDownload(TaskExecutor executor, ResultCallback<PreDownloadJob> callback) {
        if (executor == null ) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The requester is initialised on every run, right before the request that uses
                // it.
                com.belmeno.mgpa.predownload.PreDownloadRequester.init("YOUR_APP_ID", "YOUR_APP_KEY");
                List<String> currentInstalledGames = new ArrayList<>();
                currentInstalledGames.add(AppUtil.getGamePackageName());
                LogUtil.d("MGPA-PreDownloadModel", "RequestTask: games=" + currentInstalledGames.toString());
                com.belmeno.mgpa.predownload.PreDownloadRequester.request(
                        AppUtil.getAppContext(),
                        "sdk_download",
                        currentInstalledGames,
                        BgPreDownloadManager.mConfig.getToken(),
                        new com.belmeno.mgpa.predownload.RequestCallback() {
                            @Override
                            public int onResponse(String desc) {
                                try {
                                    // json request success
                                    JSONObject resultJson = new JSONObject(desc);
                                    // A missing ret reads as -1 and so counts as an error; if msg
                                    // is also missing, getString throws and the reply is reported
                                    // as -1001.
                                    int ret = resultJson.optInt("ret", -1);
                                    if (ret != 0) {
                                        String msg = resultJson.getString("msg");
                                        LogUtil.e("MGPA-PreDownloadModel", "msg: " + msg);
                                        if (callback != null)
                                            callback.onError(ret);
                                    } else {
                                        // The job is built from the object under data keyed by
                                        // this game's package name. Local files are marked
                                        // complete before onSuccess, so the callback sees their
                                        // final state.
                                        PreDownloadJob job = PreDownloadJob.createSdkJob(resultJson.getJSONObject("data").getJSONObject(AppUtil.getGamePackageName()));
                                        markLocalPkgsComplete(job);
                                        if (callback != null)
                                            callback.onSuccess(job);
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    if (callback != null)
                                        callback.onError(-1001);
                                }
                                // Returns 0 whatever the outcome.
                                return 0;
                            }

                            @Override
                            public void onFailure(Exception e) {
                                if (callback != null)
                                    callback.onError(-1002);
                                CrashInsightHelper.reportException(e);
                            }
                        }
                );
            }
        });
    }

    /**
     * Same flow as requestSdkDownload, but it sends type task_download with taskName and builds
     * the job through createTaskJob. The result is a jobType 2 job that is allowed to download by
     * default.
     */
    public void requestTaskDownload(String taskName, TaskExecutor executor, ResultCallback<PreDownloadJob> callback) {
        if (executor == null ) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                com.belmeno.mgpa.predownload.PreDownloadRequester.init("YOUR_APP_ID", "YOUR_APP_KEY");
                List<String> currentInstalledGames = new ArrayList<>();
                currentInstalledGames.add(AppUtil.getGamePackageName());
                LogUtil.d("MGPA-PreDownloadModel", "RequestTask: games=" + currentInstalledGames.toString());
                com.belmeno.mgpa.predownload.PreDownloadRequester.request(
                        AppUtil.getAppContext(),
                        "task_download",        // type
                        currentInstalledGames,  // current installed games
                        BgPreDownloadManager.mConfig.getToken(),  // token
                        taskName,               // taskName
                        new com.belmeno.mgpa.predownload.RequestCallback() {
                            @Override
                            public int onResponse(String desc) {
                                try {
                                    // json request success
                                    JSONObject resultJson = new JSONObject(desc);
                                    int ret = resultJson.optInt("ret", -1);
                                    if (ret != 0) {
                                        String msg = resultJson.getString("msg");
                                        LogUtil.e("MGPA-PreDownloadModel", "msg: " + msg);
                                        if (callback != null)
                                            callback.onError(ret);
                                    } else {
                                        // data must hold an object for this game's package name;
                                        // otherwise the JSONException path reports -1001.
                                        PreDownloadJob job = PreDownloadJob.createTaskJob(resultJson.getJSONObject("data").getJSONObject(AppUtil.getGamePackageName()));
                                        markLocalPkgsComplete(job);
                                        if (callback != null)
                                            callback.onSuccess(job);

                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    if (callback != null)
                                        callback.onError(-1001);
                                }
                                return 0;
                            }

                            @Override
                            public void onFailure(Exception e) {
                                if (callback != null)
                                    callback.onError(-1002);
                                CrashInsightHelper.reportException(e);
                            }
                        }
                );
            }
        });
    }

    /**
     * Rebuilds the job summary offline from shared preferences, using the file list saved by
     * markLocalPkgsComplete and each package saved by savePkgInfo. An exception before the final
     * assignment leaves this marker string as the result.
     */
    public String getBgPreDownloadFromCache() {
        String preDownloadData = "init_BgPreDownloadInfo_fromCache";
        try {
            JSONObject bgDownloadJsonBody = new JSONObject();
            String files = SharedPrefUtil.get("latestBgPreDownload", "");
            // With no recorded job the result is only {"needBgPreDownload":0}, without totalSize
            // or fileList.
            if ("".equals(files)) {
                bgDownloadJsonBody.put("needBgPreDownload", 0);
                preDownloadData = bgDownloadJsonBody.toString();
                LogUtil.d("MGPA-PreDownloadModel", "getBgPreDownloadFromCache sp get latestBgPreDownload is empty:" + preDownloadData);
                return preDownloadData;
            }
            // The trailing semicolon adds no empty last element, because split drops trailing
            // empty strings; names with no saved package are skipped.
            String[] fileList = files.split(";");
            JSONArray fileListArray = new JSONArray();
            boolean bNeedBgPreDownload = false;
            long totalSize = 0;

            for (int i = 0; i < fileList.length; i++) {
                String fileInfo = SharedPrefUtil.get(fileList[i], "");
                if ("".equals(fileInfo)) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject(fileInfo);
                // fileSize must be a number and downloadStatus a string; other types throw, and
                // the catch leaves the marker result.
                long fileSize = ((Number) jsonObject.get("fileSize")).longValue();
                totalSize += fileSize;
                String status = (String) jsonObject.get("downloadStatus");

                // A COMPLETE record is re-checked against the download directory: a present file
                // reports progress 100, and a missing one is rewritten as FAILED with progress 0.
                if (status.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString())) {
                    if (FileUtil.checkFileExsits(DownloadEnv.getDownloadDir() + "/" + fileList[i])) {
                        jsonObject.put("progress", 100);
                    } else {
                        status = PreDownloadPkg.DownloadStatus.FAILED.toString();
                        jsonObject.put("progress", 0);
                        jsonObject.put("downloadStatus", status);
                    }
                }

                // Unlike PreDownloadJob.toJsonString, this check lets a FAILED file with a
                // non-zero size set needBgPreDownload. Example: a present COMPLETE file of 100 and
                // a FAILED one of 200 give needBgPreDownload 1 and totalSize 300.
                if (!bNeedBgPreDownload && !status.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString()) && fileSize != 0) {
                    bNeedBgPreDownload = true;
                }
                fileListArray.put(jsonObject);
            }
            bgDownloadJsonBody.put("needBgPreDownload", bNeedBgPreDownload ? 1 : 0);
            bgDownloadJsonBody.put("totalSize", totalSize);
            bgDownloadJsonBody.put("fileList", fileListArray);
            preDownloadData = bgDownloadJsonBody.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("MGPA-PreDownloadModel", "getBgPreDownloadFromCache:" + preDownloadData);
        return preDownloadData;
    }


    /**
     * Receives either the built job or an error code: the server's non-zero ret, -1001 for an
     * unparseable reply, or -1002 for a request failure.
     */
    public interface ResultCallback<T>{
        void onSuccess(T data);
        void onError(int errorCode);
    }
}
