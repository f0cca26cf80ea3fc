/*
 * Runs a network probe that fetches a byte range of an HTTP or HTTPS URL by GET or POST. It fills
 * a string map of report fields with addresses, timings, response code, sizes and a digest of the
 * bytes received. checkParamValid must run first: it copies the task parameters from data into the
 * fields, and executeTask reads only those fields. executeTask checks the function switch, the
 * host whitelist and the range length, builds request headers from the headInfo JSON, then hands
 * off to getPartRange or postPartRange. Those two write their measurements straight into result
 * and set errorCode on failure, and the finally block stamps event_code and total time on every
 * exit.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one probe task; its report lives in the inherited result map, while status is set only by
 * executeTask and errorCode by executeTask and the two request methods.
 */
public class HttpBoceTask extends TNetCommandTask {

    //任务参数
    private String methodParam = "";
    /**
     * These values are copied from data by checkParamValid and echoed into result unchanged;
     * md5Param has exactly 32 characters once set, since shorter or longer values are rejected
     * before assignment.
     */
    private String md5Param = "";
    private String urlParam = "";
    private String headInfoParam = "";
    private String extraInfoParam = "";
    private String srcFileTotalParam = "";
    private String srcNwsInfoParam = "";
    private String sensitiveInfoParam = "";

    /**
     * Both range ends lie in 0..MAX_RANGE_SIZE after checkParamValid, but end may still be below
     * start, which executeTask rejects.
     */
    private int rangeStartParam = 0;    //用户传入的探测开始位置
    private int rangeEndParam = 0;      //用户传入的探测结束位置


    /**
     * Copies param into a new map so defaults added later by checkParamValid go into this task's
     * map, and pre-fills every report key with an empty string so a task that fails early still
     * reports the full set of keys.
     */
    public HttpBoceTask(String taskName, long id, String taskType, HashMap<String, String> param, String taskScene) {
        name = taskName;
        this.taskScene = taskScene;
        taskID = id;
        type = taskType;
        data = new HashMap<>();
        data.putAll(param);
        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(id));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);

        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain_url", "");
        result.put("file_range", "");
        result.put("method", "");
        result.put("src_md5", "");
        result.put("src_filesize", "");
        result.put("src_filetotal", "");
        result.put("src_nwsinfo", "");
        result.put("dst_md5", "");
        result.put("dst_filesize", "");
        result.put("dst_location", "");
        result.put("dst_filetotal", "");
        result.put("dst_nwsinfo", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");
        result.put("download_time", "");
        result.put("dst_httpcode", "");

        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    //执行http探测任务
    @Override
    public void executeTask() {
        // Taken before anything else so event_total_time covers the checks as well as the request.
        long startTimeStamp = System.currentTimeMillis();
        LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), startTimeStamp));
        try {
            // Report fields are filled before the checks, so even a rejected task reports its
            // inputs.
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("server_addr", "");
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", urlParam);

            result.put("file_range", String.format(Locale.ENGLISH,"%d-%d", rangeStartParam, rangeEndParam));
            result.put("method", methodParam);

            result.put("src_md5", md5Param);
            // Inclusive range length, e.g. start 0 and end 1023 give 1024.
            result.put("src_filesize", String.valueOf(rangeEndParam - rangeStartParam + 1));
            result.put("src_filetotal", srcFileTotalParam);
            result.put("src_nwsinfo", srcNwsInfoParam);
            result.put("dst_md5", "");
            result.put("dst_filesize", "");
            result.put("dst_location", "");
            result.put("dst_filetotal", "");
            result.put("dst_nwsinfo", "");
            // sensitiveInfo is a comma-separated list; an empty value passes a one-element array
            // holding an empty string.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            result.put("dns_resolve_time", "");
            result.put("connect_time", "");
            result.put("download_time", "");

            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            //功能开关的判断
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
                // A task type missing from the released function list fails with
                // ERROR_CONFIG_FUNC_CLOSE; the return still runs the finally block, so event_code
                // is written.
                LogUtil.e("TGPATask_Task", String.format("forbidden task type %s", name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            //白名单判断
            if(!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(new URL(urlParam).getHost())){
                // Only the URL's host is checked; if checkParamValid has not run, urlParam is
                // empty, new URL throws, and the catch marks the task as an unknown failure.
                LogUtil.e("TGPATask_Task", String.format("Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }

            // 探测区间长度需在 0 到 999999 之间
            if (rangeEndParam - rangeStartParam >= 0 && rangeEndParam - rangeStartParam <= 999999) {
                byte[] buf = null;
                HashMap<String, String> headerMap = generateHeaderMap(headInfoParam);
                // methodParam is matched without case, so GET, Get and get all take the GET path;
                // any other method maps to the empty label and fails as invalid.
                switch (methodParam.compareToIgnoreCase("get") == 0 ? "get" : methodParam.compareToIgnoreCase("post") == 0 ? "post" : "") {
                    case "get":
                        buf = getPartRange(urlParam, rangeStartParam, rangeEndParam, headerMap);
                        break;
                    case "post":
                        buf = postPartRange(urlParam, rangeStartParam, rangeEndParam, headerMap, extraInfoParam);
                        break;
                    default:
                        LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Failed: unsupport method", taskID));
                        status = TaskStatus.FAILED.getKey();
                        errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        return;
                }
                // The digest is taken only for a 206 partial response; any other code, or an empty
                // code left by a failed request, reports "-1". It covers the whole buffer, so
                // bytes past an early end of the stream are hashed as zeros.
                result.put("dst_md5", result.get("dst_httpcode").compareToIgnoreCase("206") == 0 ? CosSigUtil.md5(buf) : "-1");
                // Read again after the request so the report carries the access type at the end of
                // the probe.
                result.put("network_type", TransceiverManager.getInstance().netaccesstype);

                // Status becomes DONE whenever the request method returns, even if it set
                // ERROR_HTTP_RESP_NULL; that code then reaches the report through event_code.
                status = TaskStatus.DONE.getKey();
            } else {
                LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH, "TaskId=%d Failed: response range error", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception ex) {
            // Any exception, including a malformed URL at the whitelist step, ends here as
            // ERROR_TASK_FAIL_UNKNOWN.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", taskID, ex.toString()));
        } finally {
            LogUtil.i("TGPATask_Task", String.format(Locale.ENGLISH,"TaskId=%d End! ", taskID));
            // Runs on every path, including the early returns, so event_code and event_total_time
            // are always set.
            result.put("event_code", String.valueOf(errorCode));
            long endTimeStamp = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTimeStamp - startTimeStamp));
        }
    }

    // check基本参数
    @Override
    public boolean checkParamValid() {
        // Returns false at the first missing or invalid parameter, leaving fields assigned before
        // it with their new values; optional keys absent from data are added to it as empty
        // strings.
        boolean bRet = true;
        if (data == null) {
            bRet = false;
        } else if (!data.containsKey("type")) {
            bRet = false;
        } else {

            // Only a length of at least two is required here; whether the method is get or post is
            // decided in executeTask.
            if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 2) {
                return false;
            } else {
                methodParam = data.get("method");
            }

            if (!data.containsKey("md5") || data.get("md5") == null || data.get("md5").length() != 32) {
                return false;
            } else {
                md5Param = data.get("md5");
            }

            if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1 || (!data.get("url").toLowerCase().startsWith("http://") && !data.get("url").toLowerCase().startsWith("https://"))) {
                return false;
            } else {
                urlParam = data.get("url");
            }

            try {
                // A missing rangeStart gives null, which parseInt rejects with
                // NumberFormatException, so the task is invalid; a negative value or one above
                // MAX_RANGE_SIZE also fails.
                int value = Integer.parseInt(data.get("rangeStart"));
                if (value > ConfigConsts.MAX_RANGE_SIZE || value < 0) {
                    return false;
                }
                rangeStartParam = value;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

            try {
                int value = Integer.parseInt(data.get("rangeEnd"));
                if (value > ConfigConsts.MAX_RANGE_SIZE || value < 0) {
                    return false;
                }
                rangeEndParam = value;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

            // headInfo must be present as a key but may hold any text, since generateHeaderMap
            // tolerates text that isn't JSON.
            if (!data.containsKey("headInfo")) {
                return false;
            } else {
                headInfoParam = data.get("headInfo");
            }

            if (!data.containsKey("extraInfo")) {
                data.put("extraInfo", "");
            }
            extraInfoParam = data.get("extraInfo");

            if (!data.containsKey("srcFileTotal")) {
                data.put("srcFileTotal", "");
            }
            srcFileTotalParam = data.get("srcFileTotal");

            if (!data.containsKey("srcNwsInfo")) {
                data.put("srcNwsInfo", "");
            }
            srcNwsInfoParam = data.get("srcNwsInfo");

            // Unlike the other optional keys, sensitiveInfo is also replaced when present but
            // null, because executeTask splits it.
            if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
                data.put("sensitiveInfo", "");
            }
            sensitiveInfoParam = data.get("sensitiveInfo");
        }
        return bRet;
    }

    /**
     * Turns each non-null member of the headinfo JSON object into one request header; a
     * JSONException ends parsing and keeps the entries added so far, so text that isn't a JSON
     * object yields an empty map and the request carries only the Range header.
     */
    private HashMap<String, String> generateHeaderMap(String headinfo) {
        HashMap<String, String> headerMap = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(headinfo);
            Iterator<String> ite = jsonObj.keys();
            while (ite.hasNext()) {
                String key = ite.next();
                if (!jsonObj.isNull(key)) {
                    headerMap.put(key, jsonObj.getString(key));
                }
            }
        } catch (JSONException ex) {
            LogUtil.e("TGPATask_Task", ex.toString());
        }
        return headerMap;
    }

    //http get探测
    private byte[] getPartRange(String strURL, int beginPos, int endPos, HashMap<String, String> headerMap) {
        // The buffer length is the inclusive range length capped at MAX_RANGE_SIZE; e.g. range
        // 0-1023 gives 1024 bytes, so a longer response body is read only up to that size.
        byte[] received = new byte[endPos - beginPos + 1 > ConfigConsts.MAX_RANGE_SIZE ? ConfigConsts.MAX_RANGE_SIZE : endPos - beginPos + 1];
        InputStream in = null;
        HttpURLConnection con = null;
        try {
            long httpstarttime = 0L;
            java.net.URL url = new java.net.URL(strURL);
            long starttime = System.currentTimeMillis();
            // The lookup is timed alone, before the connection opens, to give dns_resolve_time;
            // the resolved address is only logged.
            LogUtil.v("TGPATask_Task", InetAddress.getByName(url.getHost()).toString());
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - starttime));
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(1000);
            con.setReadTimeout(3000);
            for (String key : headerMap.keySet()) {
                con.setRequestProperty(key, headerMap.get(key));
            }
            // Set after the custom headers, so it replaces any Range value supplied in headInfo.
            con.setRequestProperty("Range", String.format(Locale.ENGLISH,"bytes=%d-%d", beginPos, endPos));
            InetAddress inetAddress = InetAddress.getByName(con.getURL().getHost());
            result.put("server_addr", inetAddress.getHostAddress());
            // A colon in the server address marks IPv6, so the reported client address matches the
            // server's address family.
            if(inetAddress.getHostAddress().contains(":")){
                result.put("client_addr", TransceiverManager.getInstance().localIp6);
            }else{
                result.put("client_addr", TransceiverManager.getInstance().localIp4);
            }
            httpstarttime = System.currentTimeMillis();
            // connect_time covers only connect(); download_time starts after it and includes
            // reading the response headers and body.
            con.connect();
            result.put("connect_time", String.valueOf(System.currentTimeMillis() - httpstarttime));
            httpstarttime = System.currentTimeMillis();
            LogUtil.v("TGPATask_Task", String.valueOf(httpstarttime));

            int responseLen = con.getContentLength();
            result.put("dst_filesize", String.valueOf(responseLen));

            result.put("dst_location", con.getURL().toExternalForm());
            // The response code is recorded before getInputStream, so it is kept even when
            // getInputStream throws for an error status.
            result.put("dst_httpcode", String.valueOf(con.getResponseCode()));
            if (con.getHeaderFields().containsKey("content-range")) {
                result.put("dst_filetotal", String.valueOf(con.getHeaderField("content-range")));
            }
            if (con.getHeaderFields().containsKey("x-nws-log-uuid")) {
                result.put("dst_nwsinfo", String.valueOf(con.getHeaderField("x-nws-log-uuid")));
            }
            BufferedInputStream buf = new BufferedInputStream(con.getInputStream());
            in = buf;
            int readLen = FileUtil.readFully(buf, received);
            LogUtil.v("TGPATask_Task", String.valueOf(readLen));
            result.put("download_time", String.valueOf(System.currentTimeMillis() - httpstarttime));
        } catch (Exception ex) {
            LogUtil.e("TGPATask_Task", ex.toString());
            // A failure leaves received as allocated and only sets errorCode; executeTask still
            // hashes the buffer if the recorded code was 206.
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Runs after failures too, so the connection is released on every path.
            if (con != null) {
                con.disconnect();
            }
        }
        return received;
    }

    //http post探测
    private byte[] postPartRange(String strURL, int beginPos, int endPos, HashMap<String, String> headerMap, String extraInfoParam) {
        InputStream in = null;
        // Same capped buffer length as in getPartRange.
        byte[] received = new byte[endPos - beginPos + 1 > ConfigConsts.MAX_RANGE_SIZE ? ConfigConsts.MAX_RANGE_SIZE : endPos - beginPos + 1];
        HttpURLConnection con = null;

        try {
            long httpstarttime = 0L;
            java.net.URL url = new java.net.URL(strURL);
            long starttime = System.currentTimeMillis();
            LogUtil.v("TGPATask_Task", InetAddress.getByName(url.getHost()).toString());
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - starttime));
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(1000);
            // POST uses a one-second read timeout, shorter than the three seconds used for GET.
            con.setReadTimeout(1000);

            for (String key : headerMap.keySet()) {
                con.setRequestProperty(key, headerMap.get(key));
            }
            con.setRequestProperty("Range", String.format(Locale.ENGLISH,"bytes=%d-%d", beginPos, endPos));
            // Output must be enabled before connect, since the body is written through
            // getOutputStream afterwards.
            con.setRequestMethod("POST");
            con.setDoOutput(true); // 允许输出流
            con.setDoInput(true);
            con.setUseCaches(false); // 禁止缓存

            httpstarttime = System.currentTimeMillis();
            con.connect();
            result.put("connect_time", String.valueOf(System.currentTimeMillis() - httpstarttime));
            httpstarttime = System.currentTimeMillis();
            LogUtil.v("TGPATask_Task", String.valueOf(httpstarttime));

            // 输出流
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            // The body is extraInfoParam encoded in the platform default charset; an empty
            // extraInfo sends an empty body.
            out.write(extraInfoParam.getBytes());
            out.flush();
            out.close();

            int responseLen = con.getContentLength();
            result.put("dst_filesize", String.valueOf(responseLen));

            result.put("dst_location", con.getURL().toExternalForm());
            // No content-range or x-nws-log-uuid headers are read for POST, so dst_filetotal and
            // dst_nwsinfo stay empty.
            result.put("dst_httpcode", String.valueOf(con.getResponseCode()));
            BufferedInputStream buf = new BufferedInputStream(con.getInputStream());

            in = buf;
            int readLen = FileUtil.readFully(buf, received);
            LogUtil.v("TGPATask_Task", String.valueOf(readLen));
            buf.close();
            result.put("download_time", String.valueOf(System.currentTimeMillis() - httpstarttime));

            // For POST the server is resolved after the download; its address is recorded, as
            // for GET.
            InetAddress inetAddress = InetAddress.getByName(con.getURL().getHost());
            result.put("server_addr", inetAddress.getHostAddress());

        } catch (Exception ex) {
            LogUtil.e("TGPATask_Task", ex.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return received;
    }

}
