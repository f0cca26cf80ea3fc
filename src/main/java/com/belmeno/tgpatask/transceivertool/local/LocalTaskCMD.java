/*
 * Maps a local task's cmd string to a constant; any string that matches none, including null,
 * becomes UNKNOWN.
 */
package com.belmeno.tgpatask.transceivertool.local;

public enum LocalTaskCMD {
    UNKNOWN("unknown"),
    LOG("log"),
    DNS("dns"),
    COUTOMEPIPE("customepipe"),
    ICMP("ping"),
    PING("ping"),
    UDP("udp"),
    QOS("qos"),
    TAPD("tapd"),
    TAPDOPTION("tapdoption"),
    TAPDTEMP("tapdtemp");

    private final String cmd;

    LocalTaskCMD(String cmd) {
        this.cmd = cmd;
    }

    public String getCMD() {
        return this.cmd;
    }

    /**
     * ICMP and PING share "ping". Because values() is scanned in declaration order, "ping" always
     * yields ICMP.
     */
    public static  LocalTaskCMD getByCMD(String cmd) {
        for (LocalTaskCMD result : values()) {
            if (result.getCMD().equals(cmd)) {
                return result;
            }
        }

        return UNKNOWN;
    }

}
