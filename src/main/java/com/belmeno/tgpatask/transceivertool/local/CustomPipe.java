/*
 * Runs the custom pipe local task. exceuteLocalTask checks that an app context exists and that the
 * parameters carry a cmdId, then hands an AsyncTask to the cached thread pool and returns at once.
 * The worker refreshes network info, builds a CustomPipeReq from the parameters and posts it to
 * the enq/custompipe path on the configured host. Whatever happens, it sends one JSON result
 * through the VmpCallback and one localTaskApi report. The return value of exceuteLocalTask only
 * tells whether the task was queued; the request outcome arrives later through the callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomPipe implements ILocalTask
{
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback)
    {
        int result = checkParam(extraData.param);
        if (result == ErrorCode.SUCCESS.getKey())
        {
            // The host is read on each call, so a changed base config applies to the next task.
            String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/custompipe");

            AsyncTask asyncTask = new AsyncTask(hostPath, extraData, uuid, customPipeCallback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            result = ErrorCode.SUCCESS.getKey();
        }

        return result;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData)
    {
        int result;
        // Without an app context the manager has not been initialized, so nothing is queued.
        if(TransceiverManager.getInstance().getAppContext() == null)
        {
            result = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            LogUtil.e("TGPATask","please init first");
            return result;
        }

        // The null test comes first, so length() is never called on null, and a cmdId of fewer
        // than two characters is rejected as well.
        if(extraData.get("cmdId") == null || !extraData.containsKey("cmdId") || extraData.get("cmdId").length() < 2)
        {
            result = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            LogUtil.e("TGPATask", "no cmdId");
            return result;
        }

        result = ErrorCode.SUCCESS.getKey();
        return result;
    }

    private static class AsyncTask implements Runnable
    {
        String urlPath;
        LocalTaskParam rawData;
        String uuid;
        VmpCallback customPipeCallback;

        AsyncTask(String urlPaths, LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks)
        {
            urlPath = urlPaths;
            rawData = rawDatas;
            uuid = uuids;
            customPipeCallback = customPipeCallbacks;
        }

        @Override
        public void run()
        {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            int resCode = ErrorCode.SUCCESS.getKey();
            String resMsg = "";
            // Start of the timing reported as executeTime, which covers request building and the
            // HTTP round trip.
            long startTime = System.currentTimeMillis();

            try
            {
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(rawData.param);
                String requestData = customPipeReq.generatePostParam();
                if(requestData == null)
                {
                    LogUtil.e("TGPATask", "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                    // This return and the later ones still run the finally block, so every path
                    // ends with one callback and one report.
                    return;
                }

                HttpUtil postClient = new HttpUtil();
                // Short timeouts are used: 1 s to connect and 3 s to read.
                postClient.setmConnectTimeout(1000);
                postClient.setmReadTimeout(3000);
                String res = postClient.post(urlPath, requestData);

                if (null == res)
                {
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    LogUtil.i("TGPATask", "response:null");
                    // A null response is still reported, with result set to an empty string; on
                    // the other failures data is an empty object.
                    callbackData.put("result", "");
                    return;
                }
                else
                {
                    callbackData.put("result", res);
                    LogUtil.i("TGPATask", String.format("response:%s", res));
                }

            }
            catch (Exception e)
            {
                // Any exception, JSON or network, becomes ERROR_TASK_FAIL_UNKNOWN with its text as
                // msg.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("TGPATask", String.format("Exception:%s", e.toString()));
                return;
            }
            finally
            {
                try
                {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    // The callback payload wraps code, msg, param, data and cmd under the
                    // localTaskApi key.
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);

                    jsonData.put("localTaskApi", detailData);

                    // The callback is optional; when it is null, only the report is sent.
                    if (null != customPipeCallback)
                    {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }

                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name",rawData.name );
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    // executeCode mirrors resCode, and executeResult is the same data object given
                    // to the callback; invokeCode is left empty.
                    msg.put("executeResult", callbackData.toString());

                    ReportBase.report("localTaskApi", msg);
                }
                catch (Exception ex)
                {
                    // Errors while building the result are logged and swallowed, so the worker
                    // thread ends normally; if the callback throws, the report is skipped.
                    LogUtil.e("TGPATask", String.format("Exception:%s", ex.toString()));
                    ex.printStackTrace();
                }
            }
        }
    }
}
