/*
 * Measures round-trip latency to up to five addresses and reports it periodically through a
 * callback. start validates the parameters, then one monitor thread creates a ReportData slot per
 * address and launches a DetectRtt probe thread for each. Each probe refreshes its slot roughly
 * every mFreq ms. The monitor wakes on the same period and sends all slots' current values, in
 * list order, to notifySystemInfo. stop clears isRunning, which ends the monitor loop and every
 * probe loop.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NetLatencyMonitor {

    private static final String tag = "TGPATask";

    /**
     * Period in ms for both probing and reporting; it is also how long a measurement stays valid
     * in ReportData.getRtt.
     */
    private int mFreq = 1000;
    private List<String> mIpList = new ArrayList<>();
    /**
     * Probes compare this against the monitor thread they were started from, so replacing it
     * retires every older probe.
     */
    private volatile Thread monitorThread;
    private VmpCallback mCallback;
    private boolean hasInit = false;
    private volatile boolean isRunning = false;
    /**
     * Receive timeout in ms for UDP probes; it is also passed to the native ping.
     */
    private int mTimeout = 600;

    /**
     * Keyed by the raw ipList entry, written by probe threads and read by the monitor thread.
     */
    private HashMap<String, ReportData> rttInfoMap = new HashMap<>();

    /**
     * Payload sent by every probe, either zero-filled of the requested size or taken from
     * "content".
     */
    private byte[] contentBytes;


    private NetLatencyMonitor() {

    }

    /**
     * Lazy holder idiom: the class loader creates INSTANCE once, on first use of the nested class.
     */
    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitorInstance.INSTANCE;
    }

    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }


    /**
     * Returns 1 while running or on bad parameters, 2 for more than five addresses, -1 for a null
     * callback, and 0 on success. Fields already assigned before a failure keep their new values.
     */
    private int init(LocalTaskParam param, VmpCallback callback) {

        if (isRunning) {
            LogUtil.e(tag, "please stop monitor");
            return 1;
        }

        try {
            // A missing "freq" or "size" makes parseInt throw, which is reported as invalid param.
            int freq = Integer.parseInt(param.param.get("freq"));
            int size = Integer.parseInt(param.param.get("size"));
            mFreq = freq;
            // For example, freq 50 becomes 1000, and size 2000 becomes 32.
            if (mFreq < 100) {
                mFreq = 1000;
            }


            if (size < 16 || size > 1400) {
                size = 32;
            }

            contentBytes = new byte[size];


        } catch (Exception e) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }

        if (!param.param.containsKey("ipList")) {
            LogUtil.e(tag, "invalid param");
            return 1;
        }

        // When "content" is present it replaces the zero payload, so its length wins over "size".
        if (param.param.containsKey("content")) {
            if (param.param.get("content").startsWith("*#9527#") && param.param.get("content").length() > "*#9527#".length()) {
                contentBytes = NetUtil.generateBytesFromString(param.param.get("content").substring(7));// 固定字符，16进制模式
            } else {
                contentBytes = param.param.get("content").getBytes();// 准备好待发送的数据包的数据
            }
        }

        mIpList.clear();
        String[] tmpList = param.param.get("ipList").split(";");
        for (String ip : tmpList) {
            // Entries of seven characters or fewer are dropped silently. Only the surviving count
            // is checked against the limit of five.
            if (ip.length() > 7) {
                mIpList.add(ip);
            }
        }


        if (mIpList.size() > 5) {
            return 2;
        }

        if (callback == null) {
            LogUtil.e(tag, "callback is null ");
            return -1;
        }
        mCallback = callback;
        hasInit = true;
        return 0;

    }


    // 启动监控
    public int start(LocalTaskParam param, VmpCallback callback) {
        // init already rejects a call while running, so the branch below always sees isRunning
        // false after a successful init.
        int ret = init(param, callback);
        if (ret != 0) {
            return ret;
        }

        // A monitor thread still alive after a stop is no longer the current one and leaves at its
        // next check, together with its probes, so a new run starts at once.
        if (!isRunning) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String ip, port;

                    for (int index = 0; index < mIpList.size(); index++) {
                        // An entry "host:port" is split here; without a colon the port stays empty
                        // and the probe uses ping.
                        ip = mIpList.get(index).split(":")[0];
                        port = "";
                        if (mIpList.get(index).split(":").length > 1) {
                            port = mIpList.get(index).split(":")[1];
                        }
                        // The slot must exist before the probe thread starts, because the probe
                        // looks it up by key on every cycle.
                        rttInfoMap.put(mIpList.get(index), new ReportData(ip));
                        new Thread(new DetectRtt(ip, port)).start();
                    }

                    // For two addresses where only the first answered recently, the report is
                    // "[12, -1]".
                    long[] res = new long[mIpList.size()];
                    while (isRunning && monitorThread == Thread.currentThread()) {
                        try {
                            // Sleeping first gives the probes one period to produce values before
                            // the first report.
                            Thread.sleep(mFreq);
                            for (int index = 0; index < mIpList.size(); index++) {
                                res[index] = rttInfoMap.get(mIpList.get(index)).getRtt();
                            }

                            if (mCallback != null) {
                                mCallback.notifySystemInfo(Arrays.toString(res));
                            }
                        } catch (Exception e) {
                            LogUtil.e(tag, "Exception:" + e.toString());
                        }
                    }
                }
            });

            // isRunning is set before start() so the new thread's loop condition is already true.
            isRunning = true;
            monitorThread.start();
        }
        return 0;
    }

    public int stop() {
        isRunning = false;
        return 0;
    }


    private class ReportData {

        private long dataTime;
        private long rtt;
        private String ip;

        public ReportData(String ip) {
            this.ip = ip;
        }

        public void refreshRttInfo(long rtt) {
            dataTime = System.currentTimeMillis();
            this.rtt = rtt;
        }

        /**
         * A value older than one period counts as lost. With mFreq 1000 and a refresh at t=5000, a
         * read at 6000 returns rtt and a read at 6001 returns -1.
         */
        public long getRtt() {
            long ret = -1;
            if (dataTime + mFreq >= System.currentTimeMillis()) {
                ret = rtt;
            }
            return ret;
        }
    }

    // 周期性探测一个地址的时延（有端口走 UDP，否则 ping）
    private class DetectRtt implements Runnable {


        private String ip = "";
        private String host = "";
        private String port = "";
        private String mapIndex = "";
        // the monitor thread that starts this probe; the probe ends with that run
        private final Thread monitor = Thread.currentThread();

        /**
         * A port of one character is treated as no port, so that entry uses ping keyed by host
         * alone.
         */
        DetectRtt(String host, String port) {
            this.host = host;
            this.port = port;
            if (this.port != null && this.port.length() > 1) {
                mapIndex = String.format("%s:%s", this.host, this.port);
            } else {
                mapIndex = host;
            }
        }

        @Override
        public void run() {

            DatagramSocket ds = null;

            try {
                // If name resolution fails, the outer catch ends this probe, and its slot keeps
                // dataTime 0, so it reports -1.
                ip = InetAddress.getByName(host).getHostAddress();
                if (port != null && port.length() > 1) {
                    SocketAddress serverAddress = new InetSocketAddress(ip, Integer.parseInt(port));
                    byte[] receiveBytes = new byte[1024];

                    if (contentBytes.length == 0) {
                        LogUtil.e(tag, "contentBytes generate error");
                    }
                    DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
                    DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
                    ds = new DatagramSocket();
                    ds.setSoTimeout(mTimeout);

                    while (isRunning && monitorThread == monitor) {
                        long startTime = System.currentTimeMillis();
                        long endTime;
                        try {
                            if (!ds.isConnected()) {
                                ds.connect(serverAddress);
                            }
                            ds.send(udpSendData);
                            // RTT is the wall time from send to the first reply, bounded by
                            // mTimeout.
                            ds.receive(udpReceiveData); // 阻塞直到收到服务器端的响应报文或超时
                            endTime = System.currentTimeMillis();

                            rttInfoMap.get(mapIndex).refreshRttInfo(endTime - startTime);
                        } catch (Exception e) {
                            LogUtil.e(tag, "Exception:" + e.toString());
                            endTime = System.currentTimeMillis();
                            if (!ds.isClosed()) {
                                ds.close();
                            }
                            ds = new DatagramSocket();
                            ds.setSoTimeout(mTimeout);
                        }

                        // Each cycle is kept near one period. With mFreq 1000, a 40 ms reply
                        // sleeps 960 ms, and a 600 ms timeout sleeps 400 ms.
                        long sleepTime = mFreq - (endTime - startTime);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }

                    if (!ds.isClosed()) {
                        ds.close();
                    }

                } else {
                    while (isRunning && monitorThread == monitor) {
                        long startTime = System.currentTimeMillis();
                        String res = NativeManager.getInstance().ping(ip, contentBytes, 1, 50, mTimeout);
                        String ret;

                        // A null, empty or "-1.000" result from the native ping means no reply.
                        if (null == res || res.length() < 1 || res.compareToIgnoreCase("-1.000") == 0) {
                            rttInfoMap.get(mapIndex).refreshRttInfo(-1);
                        } else {
                            try {
                                ret = res.replaceAll(";", "");
                                // Only the integer part is kept; for example "23.456;" becomes
                                // "23.456", then "23".
                                String[] tmp = ret.split("\\.");
                                ret = tmp[0];// 取整数部分
                                rttInfoMap.get(mapIndex).refreshRttInfo(Long.parseLong(ret));
                            } catch (Exception e) {
                                rttInfoMap.get(mapIndex).refreshRttInfo(-1);
                            }
                        }
                        long sleepTime = mFreq - (System.currentTimeMillis() - startTime);
                        if (sleepTime > 1) {
                            Thread.sleep(sleepTime);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.e(tag, "Exception:" + e.toString());
            }

            // This closes the socket if an exception escaped the UDP loop before its own close
            // ran.
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

}
