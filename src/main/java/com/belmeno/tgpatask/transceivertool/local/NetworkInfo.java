/*
 * Measures round-trip delay, packet loss, UDP receive rate and HTTP download bandwidth toward one
 * host, each on its own background thread. Each start method resolves the host into _realIp and
 * then runs a blocking probe loop. The matching stop method clears a volatile run flag that the
 * loop checks, and interrupts the thread. Delay samples collect in _delayList and loss counts in
 * detectSendNum and detectRecvNum; once isFinishDetect reports true, the getters and
 * generateResult turn them into averages. The static flags choose between NativeManager ping calls
 * and plain UDP sockets for the delay and loss probes.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NetworkInfo {
    /**
     * Shared by every instance. When true, both the delay rounds and the loss phase call
     * NativeManager.ping instead of opening UDP sockets.
     */
    public static boolean icmpAvailable = false;

    /**
     * Gates the loss phase that follows the delay rounds. While it is false, detectSendNum stays 0
     * and getAvgLoss returns -1.
     */
    public static boolean lossDetectAvailable = false;

    private String _ip = "";
    /**
     * Used as the length of the rate request datagram. It must hold 4 header bytes plus the
     * millisecond timestamp digits; otherwise the arraycopy in udpDetectRate throws and the rate
     * comes out as -1.
     */
    private int _size = 32;
    /**
     * Sets the number of delay rounds and the number of datagrams sent in the loss phase. It also
     * caps how many replies ReceivePkg waits for.
     */
    private int _count = 16;
    /**
     * Sets the measurement window in ms for rate and bandwidth, and the rate socket's receive
     * timeout. It is also sent to the rate server as a 16-bit value.
     */
    private int _duration = 500;
    /**
     * Sets the per-receive timeout in ms for the delay and loss sockets, and is passed to ping.
     */
    private int _sotimeout = 200;

    /**
     * Holds one entry per delay round: the reply time in ms, -1 for a timeout or other failure, or
     * -10 when ping reports -10. It is never cleared, so repeated runs append to it.
     */
    private ArrayList<Integer> _delayList = new ArrayList<>();

    //通过延时线程来统一标识，主线程是否完成
    public volatile boolean _delayDetectMainThreadFlag = false;

    public volatile boolean _udpDetectLossThreadSendFlag = false;//发送包的线程是否执行完标志
    public volatile boolean _udpDetectLossThreadRecvFlag = false;//接收包的线程是否执行完标志

    private String _clientIp = "";
    private String _realIp = "";

    /**
     * Written from worker threads and read by getAvgLoss. Each counter is incremented by only one
     * thread at a time, and volatile makes the latest count visible to readers.
     */
    private volatile long detectSendNum = 0;
    private volatile long detectRecvNum = 0;

    /**
     * Hold the last kb/s result of the rate and bandwidth runs. The value stays -1 until a run
     * ends with a positive elapsed time.
     */
    private long _rate = -1;
    private long _bandwidth = -1;

    public NetworkInfo(String ip, int size, int count, int duration, int sotimeout) {
        _ip = ip;
        _size = size;
        _count = count;
        _duration = duration;
        _sotimeout = sotimeout;
    }

    public String getIp() {
        return _ip;
    }

    public String getRealIp() {
        return _realIp;
    }

    public String getClientIp() {
        return _clientIp;
    }

    /**
     * Averages only the positive samples. For example, [20, -1, 30] gives 50 / 2 = 25.0. An empty
     * list or a list of failures only gives -1.
     */
    public float getAvgDelay() {
        int sum = 0;
        int okNum = 0;

        for (int delay : _delayList) {
            if (delay > 0) {
                sum += delay;
                okNum++;
            }
        }

        // A zero sum means no sample was positive, so the okNum branch is reached only when the
        // average is meaningful.
        if (sum == 0)
            return -1.0f;

        else if (okNum > 0)
            return (float) sum / okNum;
        return -1.0f;
    }

    /**
     * 获取丢包的平均比率
     */
    public float getAvgLoss() {
        // Returns -1 when nothing was sent, or when more was received than sent, which stray
        // datagrams can cause. For example, 16 sent and 12 received gives 4 / 16 = 0.25.
        if (detectSendNum <= 0 || detectSendNum < detectRecvNum) {
            LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] detectSendNum=%d,detectRecvNum=%d", "getAvgLoss",  detectSendNum, detectRecvNum));
            return -1.0f;
        }

        return (float) (detectSendNum - detectRecvNum) / detectSendNum;
    }

    /**
     * Running byte and ms totals as of the last in-window read. The start methods reset them to 0
     * before each run.
     */
    private long rateTotalNum = 0;
    private long rateTotalTime = 0;
    private long bandwidthTotalNum = 0;
    private long bandwidthTotalTime = 0;

    /**
     * 获取带宽
     */
    public float getAvgBandwidth() {
        if (bandwidthTotalTime <= 0) {
            LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] bandwidthTotalNum=%d,bandwidthTotalTime=%d", "getAvgBandwidth",  bandwidthTotalNum, bandwidthTotalTime));
            return -1.0f;
        }
        // Converts bytes to kbit (×8/1024) and ms to seconds (×1000). For example, 256000 bytes in
        // 500 ms gives 2000 kbit × 1000 / 500 = 4000 kb/s. The totals grow during a download, so a
        // call made mid-run returns a partial figure.
        return bandwidthTotalNum * 8f / 1024f * 1000f / bandwidthTotalTime;
    }

    private Thread _detectNetThread = null;
    private Thread _detectRateThread = null;
    private Thread _detectBandwidthThread = null;


    /**
     * The run flag is set before the thread starts, so a stop from an earlier run cannot cancel
     * this one. Each call spawns a new thread.
     */
    public void startDelayDetect() {
        final String threadName = String.format("transceiverDetectNetThread_%s", _ip);

        delayCanRunable = true;
        _detectNetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("TGPATask", "[NetworkInfo.startDelayDetect] detect speedSvr start");
                try {
                    // The lookup runs on the worker thread because a DNS lookup can block.
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception ex) {
                    LogUtil.i("TGPATask", String.format("[NetworkInfo.startDelayDetect] parse ip[%s] error:%s", _ip, ex.toString()));
                    // A failed lookup finishes the detection, with no samples.
                    _delayDetectMainThreadFlag = true;
                    return;
                }

                //检测完成前置为false，完成后置为true
                _delayDetectMainThreadFlag = false;
                // Blocks through all delay rounds and then the loss phase. The finished flag
                // therefore covers both.
                udpDetectDelay(_realIp, _size);

                _delayDetectMainThreadFlag = true;
                LogUtil.i("TGPATask", "[NetworkInfo.startDelayDetect] detect speedSvr end");
            }
        }, threadName);
        _detectNetThread.start();
    }

    /**
     * The loops check the flag at the start of each round. The interrupt wakes the Thread.sleep in
     * the loss wait loop, but a DatagramSocket receive already in progress ends only at its
     * timeout.
     */
    public void stopDelayDetect() {
        delayCanRunable = false;

        if ((_detectNetThread != null) && _detectNetThread.isAlive()) {
            _detectNetThread.interrupt();
        }
    }

    public boolean isFinishDetect() {
        return _delayDetectMainThreadFlag;
    }

    public String generateResult() {
        // Produces host, resolved address, average delay with 2 decimals and loss with 4 decimals.
        // Missing values print as -1.00 and -1.0000.
        return String.format("%s %s %.2f %.4f", _ip, _realIp, getAvgDelay(), getAvgLoss());
    }

    public String generateDetail() {
        // _delayList prints through ArrayList.toString, for example "[23, -1, 25]".
        return String.format("%s %s %s %s;", _ip, _realIp, _clientIp, _delayList);
    }

    /**
     * Runs _count delay rounds first and then, if enabled, one loss phase. It returns -1 when
     * stopped and 0 otherwise.
     */
    private long udpDetectDelay(String ip, int size) {
        final int DEFAULTRECEIVEBUFFERSIZE = 1024;

        // The same send packet is reused in every round. Replies longer than the 1024-byte receive
        // buffer are truncated.
        DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
        SocketAddress addr = new InetSocketAddress(ip, UDPPORT);

        final byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
        DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);


        for (int i = 0; i < _count; i++) {
            try {
                if (delayCanRunable) {
                    if (icmpAvailable) {
                        // Sends a single probe per round. On a result containing ';' and '.', the
                        // semicolons are removed and the part before the first dot is parsed. For
                        // example, "23.4;" records 23.
                        String detetcResult = NativeManager.getInstance().ping(ip, contentBytes, 1, 5, _sotimeout);
                        if ((detetcResult != null) && (detetcResult.contains(";")) && (detetcResult.contains("."))) {
                            _delayList.add(Integer.parseInt(detetcResult.replaceAll(";", "").split("\\.")[0]));
                        } else if ((detetcResult != null) && detetcResult.contains("-10")) {
                            _delayList.add(-10);
                        } else {
                            _delayList.add(-1);
                        }
                    } else {
                        // A fresh socket per probe, closed after it. A reply that misses _sotimeout
                        // throws, and the catch records -1 for this round.
                        try (DatagramSocket udpSocket = new DatagramSocket()) {
                            udpSocket.setSoTimeout(_sotimeout);

                            if (!udpSocket.isConnected())
                                udpSocket.connect(addr);

                            udpSocket.send(udpSendData);
                            // The clock starts after send returns, so the recorded delay runs from
                            // send completion to reply arrival.
                            long sendTime = System.currentTimeMillis();

                            udpSocket.receive(udpReceiveData);
                            _delayList.add((int) (System.currentTimeMillis() - sendTime));
                        }
                    }
                } else {
                    LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                    return -1;
                }
            } catch (Exception ex) {
                _delayList.add(-1);
                LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, ex.toString()));
            }
        }
        // The loss phase runs only when there were rounds to send and lossDetectAvailable is set.
        if (_count > 0) {

            if (lossDetectAvailable) {
                if (icmpAvailable) {
                    // Sends _count probes in one call, and detectSendNum is set to _count whatever
                    // the reply. The last character is dropped and the rest is split on ';'. For
                    // example, "12.0;-1.0;15.5;" gives three values, two of them >= 0, so
                    // detectRecvNum grows by 2.
                    String detetcResult = NativeManager.getInstance().ping(ip, contentBytes, _count, 5, _sotimeout);
                    detectSendNum = _count;
                    if ((detetcResult != null) && (detetcResult.contains(";")) && (detetcResult.contains("."))) {

                        detetcResult = detetcResult.substring(0, detetcResult.length() - 1);
                        String[] resultArrays = detetcResult.split(";");
                        for (String resultArray : resultArrays) {
                            if (Float.parseFloat(resultArray) >= 0)
                                detectRecvNum += 1;
                        }
                    } else if ((detetcResult != null) && detetcResult.contains("-10")) {
                        LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectDelay]detect loss by icmp error so return -10"));
                    } else {
                        LogUtil.e("TGPATask", "[NetworkInfo.udpDetectDelay]detect loss by icmp unknow error, detetc result:" + detetcResult);
                    }
                } else {
                    try {
                        // Not closed here. SendPkg and ReceivePkg share this socket, and
                        // ReceivePkg closes it when it finishes.
                        DatagramSocket udpSocket = new DatagramSocket();

                        udpSocket.setSoTimeout(_sotimeout);
                        if (!udpSocket.isConnected())
                            udpSocket.connect(addr);

                        //发送数据包和接收数据包放在不同线程
                        SendPkg sendPkg = new SendPkg();
                        sendPkg.setUdpSocket(udpSocket);
                        new Thread(sendPkg).start();

                        ReceivePkg receivePkg = new ReceivePkg();
                        receivePkg.setUdpSocket(udpSocket);
                        new Thread(receivePkg).start();

                        // Polls every 100 ms, at most _count × 2 times. With _count 16 that is 3.2
                        // s, against the receiver's own 3080 ms window. Leaving this loop does not
                        // stop the sender or receiver threads.
                        int waitCount = _count * 2;
                        for (int i = 0; i < waitCount; i++) {
                            if (!delayCanRunable) {
                                LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                                return -1;
                            }
                            if (receivePkg.getTaskStatus()) {
                                LogUtil.i("TGPATask", String.format("[NetworkInfo.udpDetectDelay]ip=%s receive pkg task has done", ip));
                                break;
                            }
                            Thread.sleep(100L);
                        }
                    } catch (Exception ex) {
                        LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, ex.toString()));
                    }
                }
            }
        }
        return 0;
    }

    /**
     * UDP port of the rate server. UDPPORT serves the delay and loss probes.
     */
    private static final int RATEPORT = 41000;//速度端口
    private static final int UDPPORT = 40000;//延时检测端口

    private static final int sendPkgInterval = 5;//发送两个数据包的时间间隔为5ms
    /**
     * Extra ms added to the receiver's window after the expected sending time.
     */
    private static final int receiveWaitTime = 3000;//接收数据是等待时间多长

    /**
     * Payload of every delay and loss probe, whether sent over UDP or handed to ping.
     */
    private byte[] contentBytes = new byte[]{9, 0, 9, 0, 10, 0, 0, 0, 10, 0, 0, 0, 80, 16, 0, 0, 0, 0, 0, 0, -122, 71, -13, 19};

    /**
     * Volatile, so stop calls made on another thread are seen by the running loops.
     */
    private volatile boolean delayCanRunable = true;
    private volatile boolean rateCanRunable = true;
    private volatile boolean bandwidthCanRunable = true;

    /**
     * Sends _count copies of the probe about 5 ms apart. detectSendNum grows only on a successful
     * send; a failed send is logged and the loop goes on. It stops early only through
     * delayCanRunable, because the stop methods do not interrupt this thread.
     */
    private class SendPkg implements Runnable {
        private DatagramSocket udpSocket;

        void setUdpSocket(DatagramSocket udpSocket) {
            this.udpSocket = udpSocket;
        }

        @Override
        public void run() {
            _udpDetectLossThreadSendFlag = false;
            DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
            int i = 0;
            for (i = 0; i < _count; i++) {
                if (!delayCanRunable) {
                    LogUtil.i("TGPATask", String.format("[NetworkInfo.SendPkg] interrupt[%s] delaySvr thread, stop send pkg,has send %d[%d] pkgs", _ip, i, _count));
                    return;
                }
                try {
                    udpSocket.send(udpSendData);
                    detectSendNum++;
                    Thread.sleep(sendPkgInterval);
                } catch (Exception ex) {
                    LogUtil.i("TGPATask", String.format("[%s]send pkg fail:%s", _ip, ex.toString()));
                }
            }

            LogUtil.i("TGPATask", String.format("[NetworkInfo.SendPkg] nomal done [%s] delaySvr thread, done send pkg,has send %d[%d] pkgs", _ip, i, _count));

            _udpDetectLossThreadSendFlag = true;
        }
    }

    /**
     * Receives until its deadline passes or detectRecvNum reaches _count. It then closes the
     * shared socket and raises delaytaskDone for the wait loop in udpDetectDelay.
     */
    private class ReceivePkg implements Runnable {
        private DatagramSocket udpSocket;

        void setUdpSocket(DatagramSocket udpSocket) {
            this.udpSocket = udpSocket;
        }

        private volatile boolean delaytaskDone = false;

        boolean getTaskStatus() {
            return delaytaskDone;
        }

        @Override
        public void run() {
            _udpDetectLossThreadRecvFlag = false;
            final int DEFAULTRECEIVEBUFFERSIZE = 1024;
            final byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];

            DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
            int i = 0;//记录recevie()循环的次数
            long startTime = System.currentTimeMillis();
            // The deadline is _count × 5 ms plus 3000 ms after start; _count 16 gives 3080 ms.
            // Each receive can block up to _sotimeout, so the loop may run one timeout past the
            // deadline.
            long runTime = _count * sendPkgInterval + startTime + receiveWaitTime;
            // After the first pass, startTime holds the current time and is compared against the
            // deadline.
            while (startTime < runTime && detectRecvNum < _count) {
                i++;
                if (!delayCanRunable) {
                    LogUtil.i("TGPATask", String.format("[NetworkInfo.ReceivePkg] interrupt[%s] delaySvr thread, stop receive pkg,loop %d times,has receive %d[%d] pkgs", _ip, i, detectRecvNum, _count));
                    delaytaskDone = true;
                    // on to the close below, which the early stop also needs
                    break;
                }
                try {
                    udpSocket.receive(udpReceiveData);
                    detectRecvNum++;//如果接收到的包是预期之外的也会计录
                } catch (Exception ex) {
                    //接收包超时或接收包失败不在此处计为丢包
                    LogUtil.i("TGPATask", String.format("at the [%d] time, receive ERROR:%s", i, ex.toString()));
                }
                startTime = System.currentTimeMillis();
            }
            try {
                //关闭socket
                if (udpSocket != null) {
                    udpSocket.close();
                }
            } catch (Exception ex) {
                LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", _ip, ex.toString()));
            }

            delaytaskDone = true;
            _udpDetectLossThreadRecvFlag = true;
        }
    }

    /**
     * Sends one request carrying size and duration as big-endian shorts, followed by the client
     * time as decimal digits. It then sums reply bytes for _duration ms and returns the rate in
     * kb/s. If a receive times out after some replies, the result is still computed up to the last
     * reply.
     */
    private long udpDetectRate(String ip, int size) {
        final int DEFAULTRECEIVEBUFFERSIZE = 1024;
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        int i = 0;
        long dataRate = -1;
        long receiveData = 0;//接收到的数据量
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            // A silent server ends the measurement after one _duration timeout. The exception
            // skips to the outer catch, and the result is -1; the finally closes the socket.
            udpSocket.setSoTimeout(_duration);
            SocketAddress addr = new InetSocketAddress(ip, RATEPORT);

            final byte[] dataContent = new byte[size];
            final byte[] receiveBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
            //将服务端所需数据大小和测速时间传给服务端
            byte[] tmp1 = shortToBytesBig((short) size);
            dataContent[0] = tmp1[0];
            dataContent[1] = tmp1[1];
            tmp1 = shortToBytesBig((short) _duration);
            dataContent[2] = tmp1[0];
            dataContent[3] = tmp1[1];
            //附上客户端当前时间
            byte[] tmp2 = String.valueOf(System.currentTimeMillis()).getBytes();
            System.arraycopy(tmp2, 0, dataContent, 4, tmp2.length);

            DatagramPacket udpSendData = new DatagramPacket(dataContent, dataContent.length);
            if (!udpSocket.isConnected())
                udpSocket.connect(addr);

            udpSocket.send(udpSendData);
            startTime = endTime = System.currentTimeMillis();
            while (rateCanRunable) {
                DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
                udpSocket.receive(udpReceiveData);
                endTime = System.currentTimeMillis();
                receiveData += udpReceiveData.getLength();
                // A reply that lands past the window is still added to receiveData before the
                // break. costtime then slightly exceeds _duration, and the running totals miss
                // that reply.
                if (endTime - startTime > _duration) {
                    break;
                }
                i++;
                rateTotalNum = receiveData;
                rateTotalTime = endTime - startTime;
            }

        } catch (Exception ex) {
            LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, ex.toString()));
        } finally {
            try {
                //关闭socket
                if (udpSocket != null) {
                    udpSocket.close();
                }
            } catch (Exception ex) {
                LogUtil.e("TGPATask", String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, ex.toString()));
            }
        }

        long costtime = endTime - startTime;

        LogUtil.i("TGPATask", String.format("[NetworkInfo.udpDetectRate]%s count=%d cost=%d total=%d", _realIp, i, costtime, receiveData));

        //单位为kb/s
        if (costtime > 0) dataRate = (8 * receiveData / 1024 * 1000 / costtime);

        return dataRate;
    }

    /**
     * Downloads from the host's /testdownload on port 42000 in 1 KB reads. It stops at end of
     * stream, when the window passes, or on stop, and returns kb/s, or -1 when no time elapsed.
     */
    private long httpDetectRate(String ip, int size) {
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        long contentLength = 0;
        int i = 0;
        try {
            String downloadUrl = String.format("http://%s:42000/testdownload", ip);
            URL url = new URL(downloadUrl);
            URLConnection ucon = url.openConnection();

            // Closing the stream at the end lets the download's connection go.
            try (BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream())) {

                byte[] buf = new byte[1024];
                int bytesRead;

                // The clock restarts after getInputStream has connected and received the response
                // headers, so that setup time is excluded.
                startTime = System.currentTimeMillis();
                while (bandwidthCanRunable) {
                    bytesRead = bis.read(buf);
                    //数据已读完
                    if (bytesRead < 0) {
                        break;
                    }
                    contentLength += bytesRead;
                    endTime = System.currentTimeMillis();
                    if (endTime - startTime > _duration) {
                        break;
                    }
                    i++;
                    bandwidthTotalNum = contentLength;
                    bandwidthTotalTime = endTime - startTime;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        long costtime = endTime - startTime;
        LogUtil.i("TGPATask", String.format("[NetworkInfo.httpDetectRate]%s count=%d(循环次数),cost=%d(ms), total=%d(byte)", _realIp, i, costtime,
                contentLength
        ));
        long dataRate = -1;
        // Same kb/s formula as udpDetectRate, with the same per-step truncation.
        if (costtime > 0) dataRate = (8 * contentLength / 1024 * 1000 / costtime);
        return dataRate;
    }

    /**
     * A failed lookup ends the thread without touching _rate or the totals. The totals are reset
     * only once resolution succeeds.
     */
    public void startRateDetect() {
        rateCanRunable = true;
        final String threadName = String.format("transceiverDetectRateThread_%s", _ip);
        _detectRateThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception ex) {
                    LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] parse ip error:%s", "startRateDetect", ex.toString()));
                    return;
                }

                rateTotalNum = 0;
                rateTotalTime = 0;
                LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] detect[%s] rateSvr start", "startRateDetect", _realIp));

                _rate = udpDetectRate(_realIp, _size);

                LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] detect[%s] rateSvr end", "startRateDetect", _realIp));

            }
        }, threadName);
        _detectRateThread.start();

    }

    /**
     * The rate loop checks the flag only after each receive, so a stop takes effect after the next
     * reply or timeout.
     */
    public void stopRateDetect() {
        rateCanRunable = false;

        if ((_detectRateThread != null) && _detectRateThread.isAlive()) {
            _detectRateThread.interrupt();

            LogUtil.i("TGPATask", String.format("[NetworkInfo.stopRateDetect] interrupu[%s] rateSvr thread", _realIp));
        }
    }

    /**
     * Mirrors startRateDetect, but for the HTTP download; its result goes to _bandwidth and the
     * bandwidth totals.
     */
    public void startBandwidthDetect() {
        bandwidthCanRunable = true;
        final String threadName = String.format("transceiverDetectBandwidthThread_%s", _ip);
        _detectBandwidthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception ex) {
                    LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] parse ip error:%s", "startBandwidthDetect", ex.toString()));
                    return;
                }

                bandwidthTotalNum = 0;
                bandwidthTotalTime = 0;
                LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] detect[%s] bandwidthSvr start", "startBandwidthDetect", _realIp));

                _bandwidth = httpDetectRate(_realIp, _size);

                LogUtil.i("TGPATask", String.format("[NetworkInfo.%s] detect[%s] bandwidthSvr end", "startBandwidthDetect", _realIp));

            }
        }, threadName);
        _detectBandwidthThread.start();
    }

    /**
     * The download loop checks the flag between reads, so a stop takes effect after the current
     * read returns.
     */
    public void stopBandwidthDetect() {
        bandwidthCanRunable = false;

        if ((_detectBandwidthThread != null) && _detectBandwidthThread.isAlive()) {
            _detectBandwidthThread.interrupt();

            LogUtil.i("TGPATask", String.format("[NetworkInfo.stopBandwidthDetect] interrupu[%s] bandwidthSvr thread", _realIp));
        }
    }

    /**
     * short 转换成byte[](2个)，用bitand
     */
    private static byte[] shortToBytesBig(final short n) {
        // Writes the high byte first. For example, 500 = 0x01F4 becomes {0x01, (byte) 0xF4}.
        byte[] src = new byte[2];
        src[0] = (byte) ((n >> 8) & 0xFF);
        src[1] = (byte) (n & 0xFF);
        return src;
    }

}
