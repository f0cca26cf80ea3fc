/*
 * Builds the JSON body of a QoS strategy request. The constructor snapshots identity, network and
 * device fields from TransceiverManager, ReportBase and Build, along with the probe target list
 * and raw probe results, and generatePostParam later turns them into one JSON string. Base-station
 * data, the inner IP, the public IP and the security token are read when the body is built, not
 * when the object is created. Each probe result string is reduced to an average RTT and a loss
 * ratio using the detect duration and frequency of the QoS config.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosStrategyReq
{
    private String openid;
    private String xid;
    private String version;
    private String appid;
    private String netprottype;
    private String netaccesstype;
    private String model;
    private String brand;
    private String mobiletype;
    private String isroot;
    private String osversion;
    private String ostype;

    private String qosType;
    /**
     * Carries mdatetime and nonce from QosService and is sent as a nested object under the
     * qosParam key.
     */
    private JSONObject qosParam;

    /**
     * Entry i holds semicolon-separated RTT samples for the target at index i of ips.
     */
    private ArrayList<String> netData;
    private ArrayList<String> exterData;
    private ArrayList<String> ips;

    //init member
    public QosStrategyReq(ArrayList<String> remoteIps, ArrayList<String> data, ArrayList<String> extraData)
    {
        qosParam = new JSONObject();
        openid = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
        version = TransceiverManager.getInstance().version;
        // Overwrites the manager's version, so the body always carries ConfigConsts.VERSION.
        version = ConfigConsts.VERSION;
        appid = TransceiverManager.getInstance().appid;
        netprottype = TransceiverManager.getInstance().netprottype;
        netaccesstype = TransceiverManager.getInstance().netaccesstype;
        model = ReportBase.getInstance().getModel();
        brand = Build.BRAND;
        mobiletype = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        isroot = String.valueOf(DeviceInfoUtil.isRooted());
        osversion = Build.VERSION.RELEASE;
        ostype = "android";

        // The lists are kept by reference, so changes the caller makes before generatePostParam
        // show up in the body.
        ips = remoteIps;
        netData = data;
        exterData = extraData;
        qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();

        // A failure here is only printed, and qosParam may then be sent empty or with just
        // mdatetime.
        try
        {
            qosParam.put("mdatetime", QosService.getInstance().getMdatetime());
            qosParam.put("nonce", QosService.getInstance().getNonce());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //generate post data
    public String generatePostParam()
    {
        // With org.json, putting a null value drops the key, so unset fields are left out of the
        // body instead of being sent as null.
        JSONObject jsonData = new JSONObject();

        try
        {
            jsonData.put("version", version);
            jsonData.put("openid", openid);
            jsonData.put("xid", xid);
            jsonData.put("appid", appid);
            jsonData.put("netprottype", netprottype);
            jsonData.put("netaccesstype", netaccesstype);
            jsonData.put("model", model);
            jsonData.put("brand", brand);
            jsonData.put("mobiletype", mobiletype);
            jsonData.put("isroot", isroot);
            jsonData.put("osversion", osversion);
            jsonData.put("ostype", ostype);

            // Base-station signal and cell id are looked up now, not in the constructor.
            jsonData.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
            jsonData.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));
            jsonData.put("srcIp", NetUtil.getInnerIPAddress());
            jsonData.put("srcPublicIp", TransceiverManager.getInstance().localIp4);
            // IPv6, device id and phone number are always sent as empty strings.
            jsonData.put("srcIpv6", "");
            jsonData.put("deviceId", "");
            jsonData.put("phoneNum", "");
            jsonData.put("ctccToken", QosService.getInstance().getSecurityToken());

            jsonData.put("qosType", qosType);
            jsonData.put("qosParam", qosParam);

            // This local array shadows the ips field, so from here on ips means the JSON list of
            // targets.
            JSONArray ips = new JSONArray();
            for(String one : this.ips)
            {
                ips.put(one);
            }
            jsonData.put("ip", ips);

            if (null != netData)
            {
                JSONArray wholeData = new JSONArray();
                // Pairs netData entry i with target i, and entries beyond the shorter of the two
                // lists are not reported.
                for (int i = 0; i < netData.size() && i < ips.length(); i++)
                {
                    JSONObject oneData = new JSONObject();
                    JSONArray rawData = new JSONArray();
                    String sorceStr = netData.get(i);

                    float totalTemp = 0.f;
                    int successCount = 0;
                    // Empty pieces, such as those from a doubled or leading semicolon, are skipped
                    // and not counted as successes.
                    for (String rtt : sorceStr.split(";"))
                    {
                        if (rtt.length() < 1)
                        {
                            continue;
                        }

                        totalTemp += Float.parseFloat(rtt);
                        rawData.put(Float.parseFloat(rtt));
                        successCount++;
                    }

                    // The expected sample count is duration divided by frequency in integer
                    // arithmetic. For example, duration 10 and freq 2 give 5, and samples
                    // "20;30;;40" give successCount 3, loss 1 - 3/5 = 0.4 and rtt 90/3 = 30.0.
                    int totalCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() /
                            TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                    // Without a positive expected count no loss field is written, and without any
                    // sample no rtt field is written.
                    if (totalCount > 0)
                    {
                        String loss = String.valueOf(1.f - ((float) successCount) / totalCount);
                        oneData.put("loss", loss);
                    }
                    if (successCount > 0)
                    {
                        String rtt = String.valueOf(totalTemp / successCount);
                        oneData.put("rtt", rtt);
                    }
                    // rawData holds the parsed samples in input order, and duration and freq are
                    // echoed as strings.
                    oneData.put("rawData", rawData);
                    oneData.put("duration", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()));
                    oneData.put("freq", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq()));
                    oneData.put("ip", ips.get(i));

                    wholeData.put(oneData);
                }
                jsonData.put("netData", wholeData);
            }

            if (null != exterData)
            {
                JSONArray extraData = new JSONArray();
                for(String one : exterData)
                {
                    extraData.put(one);
                }
                jsonData.put("exterData", extraData);
            }
        }
        catch (JSONException ex)
        {
            LogUtil.e("TGPATask", ex.toString());
            // A null return signals that the body could not be built.
            return null;
        }

        return jsonData.toString();
    }
}
