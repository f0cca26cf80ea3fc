/*
 * Wraps the native probing library behind Java methods for ping, multi-socket ping, loss ping,
 * traceroute and continuous ping. Class loading tries the "transceiver" library first and falls
 * back to "gcloudcore", and the resulting flag is checked by each public probe method before any
 * native call is made. Every probe wrapper picks the IP family from the target text, calls the
 * matching private native method and turns failures into an empty string or false. A caller
 * therefore cannot tell "library missing" apart from "native call failed". A continuous ping is
 * started by addPing and stopped by removePing with the same target string.
 */
package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

public class NativeManager {
    //native ping 库能不能使用
    private static boolean transceiverLibAvailable = false;
    //define protocol type
    static public final int IPV4 = 0;
    /**
     * Passed as the ipType argument of every native call; IPV4 is 0.
     */
    static public final int IPV6 = 1;

    static {
        // Runs once, when the class is first initialised. If neither library loads, the flag stays
        // false for the life of the process and every probe wrapper returns its empty result.
        try {
            System.loadLibrary("transceiver");
            transceiverLibAvailable = true;
            LogUtil.i(ConfigConsts.LOG_TAG, "load transceiver so success");
        } catch (UnsatisfiedLinkError e) {
            LogUtil.d(ConfigConsts.LOG_TAG, "load transceiver so failed, try to load gcloudcore");
            try {
                System.loadLibrary("gcloudcore");
                transceiverLibAvailable = true;
                LogUtil.i(ConfigConsts.LOG_TAG, "load gcloudcore so success");
            } catch (UnsatisfiedLinkError ee) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("load gcloudcore so failed:%s", ee.toString()));
                transceiverLibAvailable = false;
            }
        }
    }

    //Singleton pattern
    private static NativeManager instance = null;

    /**
     * Creates the single instance on the first call; the private constructor leaves this as the
     * only way to obtain one.
     */
    public static NativeManager getInstance() {
        if (instance == null) {
            instance = new NativeManager();
        }
        return instance;
    }

    /**
     * Unlike the probe wrappers, this is not checked against the load flag, so calling it when no
     * library loaded throws UnsatisfiedLinkError.
     */
    public native String getKey();

    private NativeManager() {
    }

    //native stuff
    public String ping(String targets, byte[] bArray, int sendCount, int sendInterval, int timeout) {
        // Forwards to the six-argument overload with -1 as icmpFd.
        return ping(targets, bArray, sendCount, sendInterval, timeout, -1);
    }

    /**
     * Arguments go to the native call by position; the native declaration names the same slots
     * pingTimes, timeoutMsec and recvTimeout.
     */
    public String ping(String target, byte[] bArray, int sendCount, int sendInterval, int timeout, int icmpFd) {
        String ret = "";
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return ret;
        }
        try {
            // check if target is ipv6
            int type = IPV4;
            if (!target.contains(".")) {
                type = IPV6;
            }
            //call native ping, and wait for result
            ret = runPing(type, target, bArray, sendCount, sendInterval, timeout, icmpFd);
        } catch (Throwable throwable) {
            // ret is still "" here, because the assignment never completed.
            return ret;
        }
        return ret;
    }

    /**
     * Uses the same dot-based family check and empty-string fallback as ping, and passes its
     * arguments in declared order.
     */
    public String multiSocketPing(String target, byte[] bArray, int socketNum, int sendCount, int timeoutMsec)//建立多socket ping
    {
        String ret = "";
        if (!transceiverLibAvailable) {
           LogUtil.i("ENQSDK", "transceiverlib not available");
            return ret;
        }
        try {
            //check if target is ipv6
            int type = IPV4;
            if (!target.contains(".")) {
                type = IPV6;
            }
            //call native ping, and wait for result
            ret = runMultiSocketPing(type, target, bArray, socketNum, sendCount, timeoutMsec);
        } catch (Throwable throwable) {
            return ret;
        }
        return ret;
    }

    /**
     * Takes sendInterval before sendCount, which is the reverse of ping's order, so callers must
     * not swap them.
     */
    public String lossPing(String target, byte[] bArray, int sendInterval, int sendCount, int timeout)//ping丢包率统计
    {
        String ret = "";
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return ret;
        }
        try {
            // check if target is ipv6
            int type = IPV4;
            if (!target.contains(".")) {
                type = IPV6;
            }
            //call native ping, and wait for result
            ret = runLossPing(type, target, bArray, sendInterval, sendCount, timeout);
        } catch (Throwable throwable) {
            return ret;
        }
        return ret;
    }

    /**
     * maxTTL is passed straight through; this method does not check its range.
     */
    public String tracert(String target, byte[] bArray, int sendCount, int sendInterval, int timeout, int maxTTL) {
        String ret = "";
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return ret;
        }
        try {
            //check if target is ipv6
            int type = IPV4;
            if (!target.contains(".")) {
                type = IPV6;
            }
            //call native tracert, and wait for result
            ret = runTracert(type, target, bArray, sendCount, sendInterval, timeout, maxTTL);
        } catch (Throwable throwable) {
            return ret;
        }
        return ret;
    }

    /**
     * Returns true only if the native side accepted the continuous ping. Only Exception is caught
     * here, so an Error such as UnsatisfiedLinkError still propagates to the caller.
     */
    public boolean addPing(String target, byte[] bArray, int sendInterval, int timeout, NativeCallback callback) {
        //start native continuous ping
        boolean ret = false;
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return ret;
        }
        try {
            // check if target is ipv6
            int type = IPV4;
            if (!target.contains(".")) {
                type = IPV6;
            }
            ret = runContinuePing(type, target, bArray, sendInterval, timeout, callback);
        } catch (Exception ex) {
            return ret;
        }
        return ret;
    }

    /**
     * Matches the session by the target string given to addPing. There is no try block, so a
     * failure in the native call reaches the caller.
     */
    public void removePing(String target) {
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return;
        }
        stopContinuePing(target);
    }


    //native method
    private native String runPing(int ipType, String host, byte[] data, int pingTimes, int timeoutMsec, int recvTimeout, int icmpFd);

    private native String runMultiSocketPing(int ipType, String host, byte[] bArray, int socketNum, int sendCount, int timeoutMsec);

    private native boolean runContinuePing(int ipType, String host, byte[] bArray, int sendInterval, int timeoutMsec, NativeCallback callback);

    private native void stopContinuePing(String host);

    private native String runTracert(int ipType, String host, byte[] bArray, int sendCount, int sendInterval, int timeout, int maxTTL);

    private native String runLossPing(int ipType, String host, byte[] bArray, int sendInterval, int sendCount, int timeout);

    private native int createICMPSock(int ipType);

    private native boolean closeICMPSock(int timeout);

}
