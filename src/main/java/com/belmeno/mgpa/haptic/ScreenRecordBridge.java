/*
 * Relays screen-recording requests between the game and the Pandora side, wrapping each outgoing
 * message as a "screenrecord" command under "localTaskApi" and dispatching it as a
 * RECODE_SCREEN_JSON message. init registers the callback keys. handleCommand routes incoming
 * actions: start and end forward content strings from the record config, and PandoraToTGPA results
 * update recordState and report success or failure back. recordState is shared static state that
 * the isRecording answer reads, and only state 2 counts as recording.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.common.constant.MessageType;
import com.belmeno.mgpa.config.DispatchMessage;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.config2.RecordConfig;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRecordBridge {
    /**
     * Holds the start and end content strings and the callback keys; only init assigns it.
     */
    private static RecordConfig recordConfig;
    // 0: 启动失败/默认, 1: 已请求开始, 2: 录制中, 3: 已请求结束, 4: 空闲（已注册回调或已结束）
    private static int recordState = 0;

    /**
     * Does nothing unless the feature switch is on. handleCommand checks the same switch, so its
     * paths reach recordConfig only when init could have set it.
     */
    public static void init() {
        if (ConfigManager.getInstance().featureSwitches.screenRecordEnabled) {
            recordConfig = ConfigManager.getInstance().configs.screenRecordConfig;
            registerPandoraCallbackKeys();
        }
    }

    public static void handleCommand(String command) {
        LogUtil.d("MGPA_RecordScreen", "[handle]: " + command);
        if (ConfigManager.getInstance().featureSwitches.screenRecordEnabled) {
            try {
                // Expects a JSON object with a "param" object holding "action". Bad JSON or a
                // missing key throws JSONException, which is logged, and the command is dropped.
                // Unknown actions fall to default and are ignored.
                JSONObject param = new JSONObject(command).getJSONObject("param");
                switch (param.getString("action")) {
                    case "start":
                        sendStartContent();
                        return;
                    case "end":
                        sendStopContent();
                        return;
                    case "isRecording":
                        sendIsRecording();
                        return;
                    // "content" is itself a JSON string, which handlePandoraResult parses a second
                    // time.
                    case "PandoraToTGPA":
                        handlePandoraResult(param.getString("content"));
                        return;
                    default:
                        return;
                }
            } catch (JSONException e) {
                LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Every outgoing message passes through here, so all of them share the {"localTaskApi":
     * payload} wrapping and the RECODE_SCREEN_JSON type.
     */
    public static void sendToGame(JSONObject payload) {
        JSONObject message = new JSONObject();
        try {
            message.put("localTaskApi", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d("MGPA_RecordScreen", "[sendToGame]: " + message.toString());
        MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(MessageType.RECODE_SCREEN_JSON, message.toString()));
    }

    /**
     * Sends the configured callback keys as a JSON array, e.g. ["a","b"], and marks the bridge
     * idle (4). With a null or empty key list nothing is sent and recordState keeps its value.
     */
    private static void registerPandoraCallbackKeys() {
        try {
            List<String> callbackKeys = recordConfig.getCallbackKeys();
            if (callbackKeys != null && !callbackKeys.isEmpty()) {
                JSONObject message = new JSONObject();
                message.put("code", "0");
                message.put("msg", "Register pandora callback keys.");
                JSONObject param = new JSONObject();
                param.put("action", "registerPandoraCallbackKey");
                param.put("keys", new JSONArray(callbackKeys));
                message.put("param", param);
                message.put("cmd", "screenrecord");
                recordState = 4;
                sendToGame(message);
            }
        } catch (Exception e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns false for unparsable text and also for any JSON whose "cmd" is absent or different,
     * since optString yields an empty string for a missing key.
     */
    public static boolean isScreenRecordCmd(String json) {
        try {
            return "screenrecord".equals(new JSONObject(json).optString("cmd"));
        } catch (JSONException e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Forwards the configured end content and sets state 3. The state moves on only when
     * onStopResult handles the reply.
     */
    private static void sendStopContent() {
        try {
            JSONObject message = new JSONObject();
            message.put("code", "0");
            message.put("msg", "pass content to pandora.");
            JSONObject param = new JSONObject();
            param.put("action", "TGPAToPandora");
            param.put("content", recordConfig.getEndRecord());
            message.put("param", param);
            message.put("cmd", "screenrecord");
            recordState = 3;
            sendToGame(message);
        } catch (Exception e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Routes on "type". A start result passes on only its "content" code, while a stop result
     * passes the whole string because onStopResult also reads "videoinfo". Any other type is
     * logged and ignored.
     */
    private static void handlePandoraResult(String result) {
        try {
            JSONObject resultJson = new JSONObject(result);
            String type = resultJson.getString("type");
            if ("PandoraStartRecorderResult".equals(type)) {
                onStartResult(resultJson.getString("content"));
            } else if ("PandoraStopRecorderResult".equals(type)) {
                onStopResult(result);
            } else {
                LogUtil.d("MGPA_RecordScreen", "[parsePandoraJson]: unkonwn key: " + result);
            }
        } catch (JSONException e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Answers true only in state 2, so a start that was requested (1) but not yet confirmed, or a
     * stop in progress (3), reads as false.
     */
    private static void sendIsRecording() {
        try {
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("result", "0");
            JSONObject param = new JSONObject();
            param.put("action", "isRecording");
            param.put("isRecording", recordState == 2);
            message.put("data", data);
            message.put("code", "0");
            message.put("param", param);
            message.put("cmd", "screenrecord");
            sendToGame(message);
        } catch (Exception e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A code of "0" moves to state 2, and any other code returns to 0, so a later isRecording
     * query answers false. The code is echoed to the game as the top-level "code".
     */
    private static void onStartResult(String code) {
        try {
            JSONObject message = new JSONObject();
            message.put("code", code);
            JSONObject data = new JSONObject();
            data.put("result", "0");
            JSONObject param = new JSONObject();
            param.put("action", "start");
            if (code.equals("0")) {
                message.put("msg", "start screen record success.");
                recordState = 2;
            } else {
                message.put("msg", "start screen record fail.");
                recordState = 0;
            }
            message.put("data", data);
            message.put("param", param);
            message.put("cmd", "screenrecord");
            sendToGame(message);
        } catch (Exception e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Forwards the configured start content and sets state 1 until onStartResult reports the
     * outcome.
     */
    private static void sendStartContent() {
        try {
            JSONObject message = new JSONObject();
            message.put("code", "0");
            message.put("msg", "pass content to pandora.");
            JSONObject param = new JSONObject();
            param.put("action", "TGPAToPandora");
            param.put("content", recordConfig.getStartRecord());
            message.put("param", param);
            message.put("cmd", "screenrecord");
            recordState = 1;
            sendToGame(message);
        } catch (Exception e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * "videoinfo" is itself a JSON string holding "localVideoPath". If either is missing, the
     * reply is dropped in the catch and the state stays unchanged. Otherwise the state becomes 4
     * whether the stop succeeded or not.
     */
    private static void onStopResult(String result) {
        try {
            JSONObject resultJson = new JSONObject(result);
            String code = resultJson.optString("content");
            String videoPath = new JSONObject(resultJson.getString("videoinfo")).getString("localVideoPath");
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("result", "0");
            JSONObject param = new JSONObject();
            param.put("action", "end");
            param.put("videoPath", videoPath);
            // An absent "content" gives an empty code, which is reported as failure.
            if (code.equals("0")) {
                message.put("msg", "end screen record success.");
            } else {
                message.put("msg", "end screen record fail.");
            }
            message.put("data", data);
            message.put("code", code);
            message.put("param", param);
            message.put("cmd", "screenrecord");
            recordState = 4;
            sendToGame(message);
        } catch (Exception e) {
            LogUtil.e("MGPA_RecordScreen", "[sendStartRecordJson]: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
