/*
 * Builds the JSON body for a custom pipe request from caller-supplied key/value pairs plus device
 * and session fields. The constructor records emulator and root status along with openid, xid and
 * the package name from TransceiverManager. Brand, model and OS version are fixed when the object
 * is created, while the two network fields are read each time generatePostParam runs. In the
 * output, system fields override custom keys of the same name.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义通道请求
 */
public class CustomPipeReq {

    private String osType = "android";
    private String brand  = Build.BRAND;
	private String model = ReportBase.getInstance().getModel();
    private String osVersion = Build.VERSION.RELEASE;
    private String mobileType;
    private String isRoot;
    private HashMap<String, String> customData;
	private String openid;
    private String xid;
    private String appid;

    public CustomPipeReq(HashMap<String, String> customData){
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());
        this.customData = customData;
		this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.appid = TransceiverManager.getInstance().getAppContext().getPackageName();
    }

    /**
     * Keys are written in three passes and later puts win. ostype goes first, so a custom "ostype"
     * replaces it; the custom pairs come next; the fixed system fields come last, so a custom
     * "brand" or "xid" is discarded. Returns null if any put throws JSONException.
     */
    public String generatePostParam(){
        JSONObject jsonData = new JSONObject();

        try {

            jsonData.put("ostype", osType);

            // This copy skips JSON-null values; the loop below then writes every map entry
            // directly.
            JSONObject json = new JSONObject(customData);
            Iterator<String> iterator = json.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                // 如果json参数的value不为空，则原样拷贝
                if (!json.isNull(key)){
                    jsonData.put(key, json.getString(key));
                }
            }
            // params的名字
            for (String keyItem : customData.keySet()){
                jsonData.put(keyItem, customData.get(keyItem));
            }

            // 系统自动生成的名字，会替代自定义名字
            jsonData.put("osversion", osVersion);
            jsonData.put("brand", brand);
            jsonData.put("model", model);
            jsonData.put("mobiletype", mobileType);
            jsonData.put("isroot", isRoot);
            jsonData.put("openid", openid);
            jsonData.put("xid", xid);
            jsonData.put("appid", appid);
            jsonData.put("netprottype", TransceiverManager.getInstance().netprottype);
            jsonData.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        } catch (JSONException e) {
            LogUtil.e("TGPATask", e.toString());
            return null;
        }

        return jsonData.toString();
    }

}
