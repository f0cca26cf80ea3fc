package com.belmeno.tgpatask.transceivertool.json;

import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础配置json
 */

public class BaseConfig {
    /**
     * These two defaults are copied at field initialisation, so reassigning the ConfigConsts
     * statics later does not change an existing instance.
     */
    private String host = ConfigConsts.CLOUD_URL;
    private String v6Host = ConfigConsts.V6IP_DOMAIN;
    /**
     * The placeholder is always replaced by the constructor, which runs after the field
     * initialisers.
     */
    private String ldnsDomain = "mustfilled";
    private String cosDefaultDomain = "mustfilled";
    private String qcloudAppid = "YOUR_QCLOUD_APP_ID";
    private String tdmPackage = "com.tdatamaster.tdm.TDataMaster";
    private boolean ldns=true;
    /**
     * An empty list means every non-null target is allowed.
     */
    private ArrayList<String> whiteList = new ArrayList<>();

    public BaseConfig() {
        ldnsDomain = ConfigConsts.LDNS_DOMAIN;
        cosDefaultDomain = ConfigConsts.QCLOUD_URL;
        ldns=true;
    }

    /**
     * Keys are applied in the order of the code. A JSONException, such as a wrong type for one
     * key, stops at that key and only logs it, so values set before it stay changed and later keys
     * are not read.
     */
    public void parseJson(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            if (jsonObj.has("host")) {
                host = jsonObj.getString("host").replace("https://","").replace("http://","");
            }
            if(jsonObj.has("ldns")){
                ldns=jsonObj.getBoolean("ldns");
            }
            if (jsonObj.has("v6Host")) {
                v6Host = jsonObj.getString("v6Host").replace("https://","").replace("http://","");
            }
            if (jsonObj.has("tdmPackage")) {
                tdmPackage = jsonObj.getString("tdmPackage");
            }
            if (jsonObj.has("qcloudAppid")) {
                qcloudAppid = jsonObj.getString("qcloudAppid");
            }
            if (jsonObj.has("cosDefaultDomain")) {
                cosDefaultDomain = jsonObj.getString("cosDefaultDomain");
            }
            if (jsonObj.has("ldnsDomain")) {
                ldnsDomain = jsonObj.getString("ldnsDomain");
            }
            if (jsonObj.has("whitelist")) {
                // The list is cleared before it is filled, so an explicit empty array switches
                // back to allow-all. A failure partway through leaves only the entries read so
                // far.
                whiteList.clear();
                JSONArray jsonList = jsonObj.getJSONArray("whitelist");
                for (int i = 0; i < jsonList.length(); ++i) {
                    whiteList.add(jsonList.getString(i));
                }
            }
            if (jsonObj.has("model")) {
                String model = jsonObj.getString("model");
                // Hands the value to ReportBase without keeping it here.
                ReportBase.getInstance().setModel(model);
            }
        } catch (JSONException e) {
            // Logs through both android.util.Log and LogUtil.
            Log.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
        }
    }

    /**
     * Returns false for a null target, true when the whitelist is empty, and otherwise true on the
     * first entry that matches.
     */
    public boolean checkDetectValidByWhiteList(String target) {
        if (null == target) {
            return false;
        }
        // 空白名单，认为都可以探测
        if (whiteList.size() == 0) {
            return true;
        }
        //遍历白名单直到匹配
        for (String white : whiteList) {
            if (white == null)
                continue;

            // All '*' characters are removed, so "*.example.com" becomes ".example.com". That
            // matches "a.example.com" but not "example.com" itself, and the suffix match is
            // case-sensitive.
            if (white.startsWith("*.")) {
                //以"*."开头的，后缀匹配
                if (target.endsWith(white.replace("*", ""))) {
                    return true;
                }
            }
            else {
                //不含*的，全匹配，忽略大小写
                if (0 == white.compareToIgnoreCase(target)) {
                    // An entry without the "*." prefix must equal the whole target, ignoring case.
                    return true;
                }
            }
        }

        return false;
    }

    public void setHost(String host) {
        // Applies the same scheme stripping as parseJson; a null host throws NullPointerException.
        this.host = host.replace("https://","").replace("http://","");
    }

    public boolean getLdnsSwitch(){
        return ldns;
    }
    public String getHost() {
        return this.host;
    }

    public String getV6Host() {
        return this.v6Host;
    }

    public String getQcloudAppid() {
        return qcloudAppid;
    }

    public String getTdmPackage() {
        return tdmPackage;
    }

    public String getLdnsDomain() {
        return ldnsDomain;
    }

    public String getCosDefaultDomain() {
        return cosDefaultDomain;
    }
}
