/*
 * Checks and holds one target the router is told about. fromJson turns a JSON item into a tuple or
 * null, and toJson writes the same two keys back, so a valid item survives a round trip.
 */
package com.belmeno.mgpa.l;

import org.json.JSONObject;

/**
 * One ip/port pair of the game's connections that the router is told to speed up.
 */
public class RouterTuple {
    private final String ip;
    private final int port;

    private RouterTuple(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /** null without an ip or with a port outside 1-65535. */
    public static RouterTuple fromJson(JSONObject json) {
        // Missing keys fall back to "" and 0, which the check below rejects: {"port":80} and
        // {"ip":"x"} both give null.
        String ip = json.optString("ip", "");
        int port = json.optInt("port", 0);
        if (ip.isEmpty() || port < 1 || port > 65535) {
            return null;
        }
        return new RouterTuple(ip, port);
    }

    public JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("ip", ip);
        json.put("port", port);
        return json;
    }
}
