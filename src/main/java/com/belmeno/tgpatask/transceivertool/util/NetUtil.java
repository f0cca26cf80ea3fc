/*
 * Static helpers that probe the device's network. They classify the current connection type from
 * Android connectivity services and test which IP families have a route by connecting UDP sockets.
 * They also resolve hosts and time UDP and TCP round trips against a server. Most failures are
 * logged and turned into a fallback value such as NONE, an empty list, -1 or null rather than
 * thrown. getUDPSocket keeps a process-wide cache of connected UDP sockets in sSocketMap, and
 * getNetworkProtocol writes the discovered local IPv6 address into TransceiverManager's shared
 * instance.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetUtil {
    /**
     * Cache of connected UDP sockets keyed by "localIP:localPort:targetIP:targetPort", written and
     * emptied only by getUDPSocket; being a concurrent map, entries can be removed while its key
     * set is being iterated.
     */
    private static ConcurrentHashMap<String, DatagramSocket> sSocketMap = new ConcurrentHashMap<>();
    private static HashSet<String> brandList = new HashSet<String>() {{
        add("huawei");
        add("honor");
    }};

    /**
     * Labels returned by getNetworkState; NONE also covers a null context, a missing
     * ConnectivityManager, no available active network, and an exception caught before a type was
     * chosen.
     */
    private static final String NETWORN_NONE = "NONE";
    private static final String NETWORN_WIFI = "WIFI";
    private static final String NETWORN_MOBILE = "MOBILE";
    private static final String NETWORN_2G = "2G";
    private static final String NETWORN_3G = "3G";
    private static final String NETWORN_4G = "4G";
    private static final String NETWORN_5G = "5G";
    private static final String NETWORN_ETHERNET = "ETHERNET";
    /**
     * Subtype number that the mobile switch below maps to 5G.
     */
    private static final int NETWORK_TYPE_NR = 20;

    /**
     * Labels returned by getNetworkProtocol for the outcome of the IPv4 and IPv6 probes.
     */
    private static final String INETNONE = "NONE";
    private static final String INET4 = "INET4";
    private static final String INET6 = "INET6";
    private static final String INET46 = "INET46";

    /**
     * 获取当前的网络状态
     *
     * @param context
     * @return NONE / WIFI / ETHERNET / 2G / 3G / 4G / 5G / MOBILE
     */
    public static String getNetworkState(Context context) {
        //结果返回值
        String netType = NETWORN_NONE;
        // Checks run in a fixed priority and the first match wins: an available active network is
        // required, then Wi-Fi, Ethernet, the 5G probe and finally the mobile subtype. A device
        // whose Wi-Fi is connecting while LTE is active therefore reports WIFI.
        if (context == null) {
            return netType;
        }
        //获取手机所有连接管理对象
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return NETWORN_NONE;
            }
            //获取当前网络连接状态
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                return NETWORN_NONE;
            }
            //获取wifi连接状态
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                State wifiState = wifiInfo.getState();
                if (wifiState != null) {
                    // CONNECTING counts as connected, so Wi-Fi is reported while it is still being
                    // established.
                    if (wifiState == State.CONNECTED || wifiState == State.CONNECTING) {
                        netType = NETWORN_WIFI;
                        return netType;
                    }
                }
            }
            NetworkInfo ethernetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ethernetInfo != null) {
                State networkState = ethernetInfo.getState();
                if (networkState != null && (networkState == State.CONNECTED || networkState == State.CONNECTING)) {
                    netType = NETWORN_ETHERNET;
                    return netType;
                }
            }
            if(is5GConnected()){
                netType = NETWORN_5G;
                return netType;
            }
            //或获取GPRS状态等
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                State networkInfoState = networkInfo.getState();
                String subTypeName = networkInfo.getSubtypeName();
                if (networkInfoState != null) {
                    if (networkInfoState == State.CONNECTED || networkInfoState == State.CONNECTING) {
                        // The generation comes from the active network's subtype, not from the
                        // mobile NetworkInfo; the mobile entry only gates this switch by its state
                        // and supplies the subtype name for the default branch.
                        switch (activeNetworkInfo.getSubtype()) {
                            //2G
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                netType = NETWORN_2G;
                                break;
                            //3G
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                netType = NETWORN_3G;
                                break;
                            //4G
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                netType = NETWORN_4G;
                                break;
                            case NETWORK_TYPE_NR: //5G
                                netType = NETWORN_5G;
                                break;
                            default:
                                // Unknown subtypes are classified by name: TD-SCDMA, WCDMA or
                                // CDMA2000 in any letter case give 3G, and anything else gives the
                                // generic MOBILE.
                                if ("TD-SCDMA".equalsIgnoreCase(subTypeName)
                                        || "WCDMA".equalsIgnoreCase(subTypeName)
                                        || "CDMA2000".equalsIgnoreCase(subTypeName)) {
                                    netType = NETWORN_3G;
                                } else {
                                    netType = NETWORN_MOBILE;
                                }
                                break;
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the active network is none of Wi-Fi, Ethernet or a connected or connecting mobile
        // network, this returns NONE even though an active network exists.
        return netType;
    }


    static boolean is5GConnected() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if(context == null){
            LogUtil.i("TGPATask","context is null");
            return false;
        }
        return false;
    }

    public static String getNetworkProtocol() {
        // Probe results are summed as 1 for IPv4 and 10 for IPv6, so the totals 0, 1, 10 and 11
        // map to NONE, INET4, INET6 and INET46 in the switch below.
        int netProtocol = 0;
        // At 1st. Test ipv4
        DatagramSocket udpSocket = null;
        try {// ipv4
            udpSocket = new DatagramSocket();
            SocketAddress serverAddress = new InetSocketAddress(ConfigConsts.PROBE_HOST_V4, ConfigConsts.PROBE_UDP_PORT);
            // Connecting a UDP socket sends no datagram; it only fixes the peer, so the probe
            // checks that the local stack accepts the address, and any exception counts as no
            // IPv4.
            udpSocket.connect(serverAddress);
            if(udpSocket.isConnected())
            {
                netProtocol++;
            }
        } catch (Exception e) {
            LogUtil.e("TGPATask", e.toString());
        } finally {
            if (udpSocket != null) udpSocket.close();
        }
        // at 2nd. test ipv6
        udpSocket = null;
        try {// ipv6
            udpSocket = new DatagramSocket();
            SocketAddress serverAddress = new InetSocketAddress(ConfigConsts.PROBE_HOST_V6, ConfigConsts.PROBE_UDP_PORT);
            udpSocket.connect(serverAddress);
            if(udpSocket.isConnected())
            {
                netProtocol+=10;
                // The local address text has the form "/addr:port"; the slash is dropped here and
                // the port is cut off below.
                String ip6Addr = udpSocket.getLocalSocketAddress().toString().replace("/", "");

                // 去掉末尾的端口号
                int idxp = ip6Addr.lastIndexOf(":");
                // Cuts at the last colon, which for IPv6 text is the port separator:
                // "2001:db8::5:40123" becomes "2001:db8::5".
                if(idxp>0){
                    ip6Addr = ip6Addr.substring(0,ip6Addr.lastIndexOf(":"));
                }

                // Stored on the shared manager only when the IPv6 connect succeeds; if the probe
                // fails, the previous value stays.
                TransceiverManager.getInstance().localIp6 = ip6Addr;
            }
        } catch (Exception e) {
            LogUtil.e("TGPATask", e.toString());
        } finally {
            if (udpSocket != null) udpSocket.close();
        }

        String protocol = INETNONE;
        switch (netProtocol){
            case 1:
                protocol = INET4;
                break;
            case 10:
                protocol = INET6;
                break;
            case 11:
                protocol = INET46;
                break;
            default:
                protocol = INETNONE;
                break;
        }

        return protocol;
    }

    /**
     * 使用DNS获取特定Host的IP列表
     */
    public static ArrayList<String> getIPByLocalDns(String host) {
        // Collects every address the system resolver returns for host, in resolver order; an
        // unknown host or other lookup error is logged and yields an empty list.
        ArrayList<String> dns2iplist = new ArrayList<>();
        try {
            InetAddress[] addrs = InetAddress.getAllByName(host);
            for (InetAddress addr : addrs) {
                dns2iplist.add(addr.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e("TGPATask", e.toString());
        }
        return dns2iplist;
    }

    public static ArrayList<NetworkData> sendUDPClient(String host, int port, int count, String reqdata, int socketTimeout) {
        // Same as the full overload, using the default pause between attempts.
        return sendUDPClient(host, port, count, reqdata, socketTimeout, ConfigConsts.DEFAULT_UDP_INTERVAL);
    }

    /**
     * Runs count separate request/response exchanges with host:port, each on a fresh socket, and
     * returns one NetworkData per attempt in order with sequence numbers 1 to count. Failed
     * attempts are still added with mResult set to false, so for a non-negative count the list
     * length equals count.
     */
    public static ArrayList<NetworkData> sendUDPClient(String host, int port, int count, String reqdata, int socketTimeout, int sleepMilliseconds) {
        ArrayList<NetworkData> collection = new ArrayList<>();
        NetworkData netData;
        long send, receive;
        SocketAddress serverAddress = new InetSocketAddress(host, port);

        DatagramSocket udpSocket = null;

        // The request is encoded once with the platform default charset, and the same packet is
        // resent on every attempt.
        byte[] contentBytes = reqdata.getBytes();
        DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);

        // Replies are read into a 1024-byte buffer, so longer datagrams are cut to that size.
        byte[] receiveByte = new byte[1024];
        DatagramPacket udpReceiveData = new DatagramPacket(receiveByte, receiveByte.length);
        for (int i = 0; i < count; i++) {
            netData = new NetworkData();
            netData.mServerIP = host;
            netData.mSequenceNumber = i + 1;
            try {
                // The pause runs before every attempt, including the first, so count=3 with a 100
                // ms interval spends at least 300 ms sleeping.
                SystemClock.sleep(sleepMilliseconds);
                udpSocket = new DatagramSocket();
                // socketTimeout bounds receive; a missing reply raises a timeout that lands in the
                // catch and marks that attempt failed.
                udpSocket.setSoTimeout(socketTimeout);
                // A newly created socket is never connected, so this branch runs on each attempt
                // and mConnectTime records when connect started.
                if (!udpSocket.isConnected()) {
                    netData.mConnectTime = System.currentTimeMillis();
                    udpSocket.connect(serverAddress);
                }
                send = System.currentTimeMillis();
                netData.mSendTime = send;
                udpSocket.send(udpSendData);
                udpSocket.receive(udpReceiveData);
                receive = System.currentTimeMillis();

                byte[] arr = udpReceiveData.getData();
                netData.mRawContent = new String(arr, 0, udpReceiveData.getLength());
                netData.mRecvTime = receive;
                // RTT is wall-clock milliseconds from just before send to just after receive; for
                // example, send=1000 and receive=1042 give 42.
                netData.mRTT = (int) (receive - send);

                collection.add(netData);
            } catch (Exception e) {
                netData.mResult = false;
                collection.add(netData);
                LogUtil.e("TGPATask", "send/receive ERROR: " + e.toString());
            } finally {
                // Each attempt closes its own socket, including after a timeout or send error.
                if (udpSocket != null) {
                    try {
                        udpSocket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return collection;
    }

    public static DatagramSocket getUDPSocket(String localIP, int localPort, String targetIP, int targetPort, int sockTimeout, boolean enableCache) {
        String cacheKey = String.format(Locale.ENGLISH, "%s:%d:%s:%d", localIP, localPort, targetIP, targetPort);
        DatagramSocket socket = sSocketMap.get(cacheKey);
        // A cached socket is reused only when caching is requested and the socket is still
        // connected; otherwise a new one is built.
        if (enableCache && socket != null && socket.isConnected()) {
            LogUtil.d("TGPATask", "[getUDPSocket]: Use Cache Socket: " + socket + " by key: " + cacheKey);
        } else {
            //不使用Cache时, close老的socket
            Iterator<String> iterator = sSocketMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                DatagramSocket delSocket = sSocketMap.remove(key);
                if (delSocket != null) {
                    try {
                        delSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            socket = null;
            SocketAddress serverAddress = new InetSocketAddress(targetIP, targetPort);
            try {
                socket = new DatagramSocket();
                // Only timeouts strictly between 10 and 3000 ms are used as given: 500 stays 500,
                // while 10, 3000 or 0 fall back to MAX_SOCKTIME.
                if (sockTimeout > 10 && sockTimeout < 3000) {
                    socket.setSoTimeout(sockTimeout);
                } else {
                    socket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);
                }
                if (!socket.isConnected()) {
                    socket.connect(serverAddress);
                }
            } catch (Exception e) {
                LogUtil.e("TGPATask", "send/receive ERROR:" + e.toString());
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ce) {
                        ce.printStackTrace();
                    }
                }

                // Any setup failure makes the method return null, so callers must check the
                // result.
                socket = null;
            }

            // A socket is cached only when it is connected and enableCache is set; with caching
            // off, the caller owns the new socket and closes it.
            if (enableCache && socket != null && socket.isConnected()) {
                LogUtil.d("TGPATask", "[getUDPSocket]: add Cache Socket: " + socket + " for key: " + cacheKey);
                sSocketMap.put(cacheKey, socket);
            }
        }
        return socket;
    }

    /**
     * The first list entry is the connect time in ms, or "-1" alone if connecting failed. Then
     * there is one "writeMs;readMs" entry per round, such as "1;37", or "0;-1" for a failed round.
     */
    public static ArrayList<String> sendTCPClient(String host, int port, int count, String reqdata) {
        ArrayList<String> connectList = new ArrayList<>();
        long start, send, receive;
        InputStream connInputStream = null;
        OutputStream connOutputStream = null;
        //测试连接时延
        Socket tcpSocket = null;
        try {
            start = System.currentTimeMillis();
            tcpSocket = new Socket();
            // MAX_SOCKTIME serves as the connect timeout and as the read timeout for every round
            // below.
            tcpSocket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);

            SocketAddress serverAddress = new InetSocketAddress(host, port);
            if (!tcpSocket.isConnected()) {
                tcpSocket.connect(serverAddress, ConfigConsts.MAX_SOCKTIME);
            }
            connectList.add(String.valueOf((System.currentTimeMillis() - start)));
        } catch (Exception e) {
            LogUtil.e("TGPATask", "connect ERROR:" + e.toString());
            connectList.add("-1");
            // The socket is closed before the early return because no round will use it.
            CloserUtil.close(tcpSocket);
            return connectList;
        }

        //以下测试接口延时，并且通过tcpSocket复用tcp链接
        byte[] contentBytes = reqdata.getBytes();
        // 以 *#9527# 开头时，其后内容按十六进制字符串解析为字节
        if (reqdata.startsWith("*#9527#") && reqdata.length() > "*#9527#".length() ) {
            contentBytes = generateBytesFromString(reqdata.substring(7));
        }
        // Malformed hex yields an empty array, which is still written on each round.
        if(contentBytes.length == 0){
            LogUtil.e("TGPATask","contentBytes generate error");//空请求暂时不过滤
        }
        // Every round reuses the one connection; a failed round records "0;-1" and the loop
        // continues.
        for (int i = 0; i < count; i++) {
            try {
                start = System.currentTimeMillis();
                connOutputStream = tcpSocket.getOutputStream();
                connOutputStream.write(contentBytes);
                send = System.currentTimeMillis();

                byte[] rstream = new byte[1024];
                connInputStream = tcpSocket.getInputStream();
                // A single read returns as soon as any bytes arrive (up to 1024), so the read time
                // covers the first chunk of the reply; a silent server ends the round through the
                // socket timeout.
                connInputStream.read(rstream);
                receive = System.currentTimeMillis();
                connectList.add(String.format(Locale.ENGLISH, "%d;%d", (send - start), (receive - send)));
            } catch (Exception e) {
                connectList.add("0;-1");
                LogUtil.e("TGPATask", "send/receive ERROR:" + e.toString());
            }
        }

        ///关闭链接
        try {
            if (connInputStream != null) {
                connInputStream.close();
            }
            if (connOutputStream != null) {
                connOutputStream.close();
            }
            // Closing a socket's stream also closes the socket, and closing an already closed
            // socket has no further effect.
            tcpSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return connectList;
    }

    public static byte[] generateBytesFromString(String contentstring) {
        byte[] bstreamres;
        // Only a non-empty string of even length is accepted; "ABC" or "" give an empty array.
        if (contentstring.length() < 2 || contentstring.length() % 2 == 1) {
            return new byte[0];
        }

        try {
            ByteBuffer bf = ByteBuffer.allocate(contentstring.length() / 2);
            // i advances twice per pass, once in charAt(++i) and once in the loop header, so each
            // pass consumes one hex pair.
            for (int i = 0; i < contentstring.length(); i++) {
                String tmp = contentstring.charAt(i) + "";
                String bhex = tmp + contentstring.charAt(++i);
                // Each pair is parsed in base 16 and narrowed to a byte, so "7F" gives 127 and
                // "FF" gives -1; a non-hex pair throws, and the whole result becomes empty.
                bf.put((byte) Integer.parseInt(bhex, 16));
            }
            bstreamres = bf.array();
        } catch (Exception ex) {
            ex.printStackTrace();
            bstreamres = new byte[0];
        }
        return bstreamres;
    }

    public static boolean isIPv4(final String ipV4) {
        if (ipV4.length() < 7 || ipV4.length() > 15 || "".equals(ipV4)) {
            return false;
        }
        String regx = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])" +
                "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pat = Pattern.compile(regx);
        Matcher mat = pat.matcher(ipV4);
        return mat.matches();//整个字符串是否满足规则
    }

    public static String getInnerIPAddress() {
        String innerIp = "";
        try {
            // Returns the first non-loopback IPv4 address, in interface enumeration order, whose
            // text starts with neither "127" nor "192"; an empty string means none was found or
            // listing the interfaces failed.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ipaddress = inetAddress.getHostAddress();
                        if (ipaddress != null && !ipaddress.startsWith("127") && !ipaddress.startsWith("192")) {
                            return ipaddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return innerIp;
    }

    public static InetAddress getIPV4NetAddress(Context context) {
        try {
            // Any failure during the lookup is swallowed and reported as null.
            return InetAddress.getByName(getIPV4Address(context));
        } catch (Exception ex) {
            //ignoring exception
        }
        return null;
    }

    public static String getIPV4Address(Context context) {
        // context must be non-null. The result is null when no network is connected, when it is
        // neither mobile nor Wi-Fi, or when no IPv4 address is found on mobile.
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            // Cellular data
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    // On mobile, the address is the first non-loopback IPv4 found on any
                    // interface, not necessarily the cellular one.
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException ex) {
                    ex.printStackTrace();
                }
                // WIFI
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // WifiInfo gives the address as an int with the first octet in the low byte, which
                // intIP2StringIP converts to dotted text.
                int ipAddress = wifiInfo.getIpAddress();
                return intIP2StringIP(ipAddress);
            }
        }
        return null;
    }

    static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }
}
