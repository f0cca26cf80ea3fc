/*
 * Immutable probe settings made through the nested Builder: set only the values that differ, then
 * call build, which copies every builder field into a new instance. Unset values keep the Builder
 * defaults, so a bare build gives no addresses, 32-byte packets, 5 packets, a 1000 ms duration, a
 * 500 ms socket timeout, a 5000 ms wait and an empty session id.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.ArrayList;

/**
 * 网络探测参数 (built with {@link Builder}): the addresses, the packet size in bytes, the packet
 * count, the probe duration, the socket timeout and the overall wait in ms, and the caller's
 * session id.
 */
public class NetworkInfoParam {
    private final ArrayList<String> ips;
    private final int size;
    private final int count;
    private final int duration;
    private final int sotimeout;
    private final int waittime;
    private final String localSessionId;

    private NetworkInfoParam(Builder builder) {
        // The list reference itself is stored, so later changes to the caller's list or to the
        // builder's list show through getIps.
        ips = builder.ips;
        size = builder.size;
        count = builder.count;
        duration = builder.duration;
        sotimeout = builder.sotimeout;
        waittime = builder.waittime;
        localSessionId = builder.localSessionId;
    }

    public ArrayList<String> getIps() {
        return ips;
    }

    public int getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public int getDuration() {
        return duration;
    }

    public int getSotimeout() {
        return sotimeout;
    }

    public int getWaittime() {
        return waittime;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public static class Builder {
        /**
         * Starts empty rather than null, and ips keeps it that way, so getIps never returns null.
         */
        private ArrayList<String> ips = new ArrayList<>();
        private int size = 32;
        private int count = 5;
        private int duration = 1000;
        private int sotimeout = 500;
        private int waittime = 5000;
        private String localSessionId = "";

        public Builder ips(ArrayList<String> ips) {
            this.ips = ips == null ? new ArrayList<String>() : ips;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder sotimeout(int sotimeout) {
            this.sotimeout = sotimeout;
            return this;
        }

        public Builder waittime(int waittime) {
            this.waittime = waittime;
            return this;
        }

        /**
         * Unlike ips, this is not null-checked: a null here reaches getLocalSessionId as null.
         */
        public Builder localSessionId(String localSessionId) {
            this.localSessionId = localSessionId;
            return this;
        }

        /**
         * May be called more than once; every instance built from one builder shares its ips list.
         */
        public NetworkInfoParam build() {
            return new NetworkInfoParam(this);
        }
    }
}
