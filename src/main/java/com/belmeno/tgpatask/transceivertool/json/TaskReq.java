/*
 * Builds the JSON body of a task request for a given scene. The constructor snapshots identity and
 * network fields from TransceiverManager plus device details from Build and ReportBase, and
 * generatePostParam writes them out as one JSON string under fixed keys.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskReq
{
    private String openid;
    private String xid;
    private String version;
    private String appid;
    private String gameid;
    private String netprottype;
    private String netaccesstype;
    private String accesstoken;
    private String scene;
    private String manufacturer;
    private String model;
    private String osversion;
    private String osType;

    //init member
    public TaskReq(String scene)
    {
        openid = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
        // Unlike QosStrategyReq, the manager's version is sent unchanged.
        version = TransceiverManager.getInstance().version;
        appid = TransceiverManager.getInstance().appid;
        netprottype = TransceiverManager.getInstance().netprottype;
        netaccesstype = TransceiverManager.getInstance().netaccesstype;
        // No access token is sent: accesstoken stays empty and gameid is fixed at "0".
        accesstoken = "";

        gameid = "0";
        this.scene = scene;

        manufacturer = Build.MANUFACTURER;
        model = ReportBase.getInstance().getModel();
        osversion = Build.VERSION.RELEASE;
        // Sent under the lowercase key ostype.
        osType = "android";
    }

    //generate post data
    public String generatePostParam()
    {
        JSONObject jsonData = new JSONObject();
        try
        {
            // With org.json a null field value removes the key, so fields left null by the manager
            // are omitted from the body.
            jsonData.put("version", version);
            jsonData.put("openid", openid);
            jsonData.put("xid", xid);
            jsonData.put("appid", appid);
            jsonData.put("netprottype", netprottype);
            jsonData.put("netaccesstype", netaccesstype);
            jsonData.put("accesstoken", accesstoken);
            jsonData.put("gameid", gameid);
            jsonData.put("scene", scene);
            jsonData.put("manufacturer", manufacturer);
            jsonData.put("model", model);
            jsonData.put("osversion", osversion);
            jsonData.put("ostype", osType);
        }
        catch (JSONException ex)
        {
            LogUtil.e("TGPATask", ex.toString());
            // Returns null instead of a partial body when any put fails.
            return null;
        }

        return jsonData.toString();
    }
}
