/*
 * Measures UDP round-trip times with one probe thread per address and one report thread per run,
 * all sharing the singleton's fields. start checks the parameters into mFreq, contentBytes and
 * mIpList, then starts the probes and the reporter. The probes write rttMap; each period the
 * reporter reads it and passes Arrays.toString of the times, e.g. "[40, -1]", to notifySystemInfo.
 * Threads run while isRunning is set and monitorThread still points at their reporter; stop only
 * clears the flag.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Periodic UDP round trips to up to five "host:port" addresses (param ipList, ';'-separated):
 * each address is probed every freq ms with the content (or size zero bytes), and every freq ms
 * the callback gets the latest round-trip times in ms, in ipList order, -1 for an address without
 * an answer in the last period. Runs until stop.
 */
public class UdpMonitor {
    private static final String tag = "TGPATask";

    private int mFreq = 1000;
    /**
     * Receive timeout per probe in ms. A lost answer keeps a round open this long, so periods
     * under 600 ms stretch when answers are lost.
     */
    private final int mTimeout = 600;
    private final List<String> mIpList = new ArrayList<>();
    /** address -> {rtt, time of the answer} */
    private final ConcurrentHashMap<String, long[]> rttMap = new ConcurrentHashMap<>();
    private byte[] contentBytes;
    private VmpCallback mCallback;
    private volatile boolean isRunning = false;
    private volatile Thread monitorThread;

    private UdpMonitor() {
    }

    public static UdpMonitor getInstance() {
        return UdpMonitorInstance.INSTANCE;
    }

    private static class UdpMonitorInstance {
        private static final UdpMonitor INSTANCE = new UdpMonitor();
    }

    /**
     * Returns 0 when started, 1 while running or on bad params, 2
     * for more than five addresses, -1 for a null callback.
     */
    public synchronized int start(LocalTaskParam param, VmpCallback callback) {
        if (isRunning) {
            LogUtil.e(tag, "please stop monitor");
            return 1;
        }
        try {
            // A missing key or a non-numeric value throws here and lands in the catch, which
            // returns 1. Both freq and size are required, even when content replaces the payload.
            mFreq = Integer.parseInt(param.param.get("freq"));
            int size = Integer.parseInt(param.param.get("size"));
            if (mFreq < 100) {
                mFreq = 1000;
            }
            // Out-of-range sizes fall back to 32: size 8 or 1500 gives 32 bytes, and size 100
            // gives 100 zero bytes.
            contentBytes = new byte[size < 16 || size > 1400 ? 32 : size];
        } catch (Exception e) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }
        String content = param.param.get("content");
        if (content != null) {
            // Content replaces the size-based payload. Text after the seven-character marker goes
            // to NetUtil.generateBytesFromString; otherwise, or when the marker stands alone, the
            // whole text is sent via getBytes in the default charset.
            contentBytes = content.startsWith("*#9527#") && content.length() > "*#9527#".length()
                    ? NetUtil.generateBytesFromString(content.substring(7)) : content.getBytes();
        }
        if (param.param.get("ipList") == null) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }
        mIpList.clear();
        rttMap.clear();
        // Keeps only entries of exactly host:port with a non-empty host, e.g. "a:1;b;c:2:3;:4"
        // keeps only "a:1". The port is not checked here, and a duplicate gets its own probe but
        // shares one rttMap entry.
        for (String ip : param.param.get("ipList").split(";")) {
            String[] hostPort = ip.split(":");
            if (hostPort.length == 2 && hostPort[0].length() > 0) {
                mIpList.add(ip);
            }
        }
        if (mIpList.isEmpty()) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }
        if (mIpList.size() > 5) {
            return 2;
        }
        if (callback == null) {
            LogUtil.e(tag, "callback is null ");
            return -1;
        }
        mCallback = callback;

        // A report thread still alive after a stop is no longer the current one and leaves at its
        // next check, together with its probes, so a new run starts at once.
        if (!isRunning) {
            isRunning = true;
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long[] res = new long[mIpList.size()];
                    while (isRunning && monitorThread == Thread.currentThread()) {
                        try {
                            Thread.sleep(mFreq);
                            long now = System.currentTimeMillis();
                            for (int index = 0; index < mIpList.size(); index++) {
                                long[] rtt = rttMap.get(mIpList.get(index));
                                // An answer counts only if it was received within the last period:
                                // with freq 1000, an answer of 40 ms at time 5000 reports 40 at
                                // 5900 and -1 at 6100.
                                res[index] = rtt != null && rtt[1] + mFreq >= now ? rtt[0] : -1;
                            }
                            if (isRunning) {
                                mCallback.notifySystemInfo(Arrays.toString(res));
                            }
                        } catch (Exception e) {
                            LogUtil.e(tag, "Exception:" + e.toString());
                        }
                    }
                }
            }, "udpMonitorReport");
            for (String ip : mIpList) {
                new Thread(new DetectRtt(ip, monitorThread), "udpMonitor").start();
            }
            monitorThread.start();
        }
        return 0;
    }

    /**
     * Clears the flag; each thread leaves after its current probe or sleep.
     */
    public int stop() {
        isRunning = false;
        return 0;
    }

    private class DetectRtt implements Runnable {
        private final String address;
        // the report thread of the run this probe belongs to; the probe ends with that run
        private final Thread monitor;

        DetectRtt(String address, Thread monitor) {
            this.address = address;
            this.monitor = monitor;
        }

        @Override
        public void run() {
            String[] hostPort = address.split(":");
            // A failed lookup or port parse ends this probe at once, so its address reports -1 for
            // the rest of the run. The socket closes when the loop ends.
            try (DatagramSocket ds = new DatagramSocket()) {
                ds.setSoTimeout(mTimeout);
                ds.connect(new InetSocketAddress(InetAddress.getByName(hostPort[0]), Integer.parseInt(hostPort[1])));
                byte[] receiveBytes = new byte[1024];
                while (isRunning && monitorThread == monitor) {
                    long startTime = System.currentTimeMillis();
                    try {
                        ds.send(new DatagramPacket(contentBytes, contentBytes.length));
                        // Blocks for up to mTimeout. A timeout throws and leaves the older rttMap
                        // entry to age out, and the loop goes on.
                        ds.receive(new DatagramPacket(receiveBytes, receiveBytes.length));
                        long endTime = System.currentTimeMillis();
                        rttMap.put(address, new long[]{endTime - startTime, endTime});
                    } catch (Exception e) {
                        LogUtil.e(tag, "Exception:" + e.toString());
                    }
                    // Paces rounds to one per period: with freq 1000, a 40 ms round sleeps 960 ms.
                    // A round longer than freq starts the next one at once.
                    long sleepTime = mFreq - (System.currentTimeMillis() - startTime);
                    if (sleepTime > 1) {
                        Thread.sleep(sleepTime);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(tag, "Exception:" + e.toString());
            }
        }
    }
}
