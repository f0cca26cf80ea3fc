/*
 * Collects the report rules from one or more cloud objects. parse adds keys and engines to the
 * held set and map, and the getters return those same live collections, not copies. The sampling
 * flag is changed only through its setter, never by parse.
 */
package com.belmeno.mgpa.report.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which events are reported and through which engine ("1" MGPA, "2" TDM). Cloud form:
 * {"allowedReportKeys": [event, ...], "key2Engine": {event: engine, ...}}. The allowed keys are
 * consulted only while sampling is on; an event without an engine is not reported.
 */
public class EventReportConfig {
    /**
     * final collections that parse fills in place, so a caller holding the returned set also sees
     * what later parses add.
     */
    private final Set<String> allowedReportKeys = new HashSet<>();
    private final HashMap<String, String> key2Engine = new HashMap<>();
    private boolean samplingEventReport = false;

    /** No event has an engine, nothing is allowed, sampling off. */
    public static EventReportConfig getDefault() {
        // A new instance on each call, so callers never share the default's collections.
        return new EventReportConfig();
    }

    /** Adds the listed keys and engines to those held; unknown fields are ignored. */
    public void parse(JSONObject root) {
        if (root == null) {
            return;
        }
        JSONArray allowed = root.optJSONArray("allowedReportKeys");
        if (allowed != null) {
            for (int i = 0; i < allowed.length(); i++) {
                allowedReportKeys.add(allowed.optString(i));
            }
        }
        JSONObject engines = root.optJSONObject("key2Engine");
        if (engines != null) {
            Iterator<String> keys = engines.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key seen again replaces its engine, and keys are never removed: parsing
                // {"key2Engine":{"E":"1"}} and then {"key2Engine":{"E":"2"}} leaves E on "2".
                key2Engine.put(key, engines.optString(key));
            }
        }
    }

    public Set<String> getAllowedReportKeys() {
        return allowedReportKeys;
    }

    public HashMap<String, String> getKey2Engine() {
        return key2Engine;
    }

    public boolean isSamplingEventReport() {
        return samplingEventReport;
    }

    public void setSamplingEventReport(boolean samplingEventReport) {
        this.samplingEventReport = samplingEventReport;
    }
}
