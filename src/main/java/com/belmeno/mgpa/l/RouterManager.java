package com.belmeno.mgpa.l;

import com.belmeno.mgpa.MGPANative;
import com.belmeno.mgpa.config.EventDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.config2.ReportConfig;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static holder for the router link. The connector is only used while started, connected and a
 * non-null connector all hold at once (see isRouterConnected).
 */
public class RouterManager {

    /**
     * In seconds. keepHeartbeat multiplies it by 1000 before comparing with a millisecond
     * duration, so 30 means 30 000 ms. Overwritten from cloud config in tryConnectWifiRouter.
     */
    private static long backgroundTimeout = 30;
    /**
     * In milliseconds. Passed with every heartbeat dispatch and overwritten from cloud config when
     * a port list is configured.
     */
    private static int heartbeatInterval = 5 * 1000;

    private static boolean started = false;
    private static boolean connected = false;
    private static RouterConnector connector = null;
    /** The heartbeat chain the last handshake started; an earlier chain's event ends it. */
    private static int heartbeatChain = 0;
    /**
     * Last non-empty tuple list received. It is kept while unconnected so connectRouter can replay
     * it after a new connection.
     */
    private static List<RouterTuple> lastTuples = null;

    /**
     * 4: look for the router at the gateway, 6: heartbeat, 7: tuples, 8: release the link,
     * 9: router command, 10: payload.
     */
    private static final EventDispatcher.EventHandler routerEvents = new EventDispatcher.EventHandler() {
        @Override
        public void onEvent(int event, String data) {
            if (event == 4) {
                tryConnectWifiRouter();
            } else if (event == 6 && String.valueOf(heartbeatChain).equals(data)) {
                keepHeartbeat();
            } else if (event == 7) {
                sendTuplesToRouter(data);
            } else if (event == 8) {
                disconnectRouter();
            } else if (event == 9 && isRouterConnected()) {
                connector.sendCommand(data);
            } else if (event == 10 && isRouterConnected()) {
                connector.sendPayload(data);
            }
        }
    };

    // convert tuple list to json string
    private static String tuplesToJson(List<RouterTuple> list) {
        // Stays null if serialization throws, so callers can receive null rather than a partial
        // string.
        String tuplesJson = null;
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (RouterTuple tuple : list) {
                array.put(tuple.toJson());
            }

            json.put("tuples", array);
            tuplesJson = json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tuplesJson;
    }

    // parse tuples from tuples json: {"tuples": [ ... ]}
    private static List<RouterTuple> parseTuples(String tuplesJson) {
        // Returns null only for null input. Malformed JSON returns whatever tuples were added
        // before the exception, possibly an empty list. Entries for which fromJson returns null
        // are dropped.
        List<RouterTuple> list = new ArrayList<RouterTuple>();

        if (tuplesJson == null) {
            list = null;
            return list;
        }

        try {
            JSONObject json = new JSONObject(tuplesJson);
            JSONArray array = json.getJSONArray("tuples");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonTuple = array.getJSONObject(i);
                RouterTuple tuple = RouterTuple.fromJson(jsonTuple);
                if (tuple != null) {
                    list.add(tuple);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.debug("the ip/port tuples data parse exception! ple check!");
        }

        return list;
    }

    // report data to router
    public static void reportToRouter(int connId, String data) {

        if (data == null) {
            LogUtil.debug("report data to router failed! data is null!");
            return;
        }

        if (!isRouterConnected()) {
            LogUtil.debug("report data to router failed! router is not connected!");
            return;
        }

        // connId goes out as its decimal string.
        connector.send(String.valueOf(connId), data);
    }

    /**
     * Does nothing unless startRouter succeeded and a port probe marked the router connected. Any
     * previous connector is disconnected before being replaced, so only one is held at a time.
     */
    private static void connectRouter(final String routerIp, final int routerPort) {
        if (!started || !connected) {
            LogUtil.debug("this sdk or wifi don't support start acceleration !");
            return;
        }

        if (connector != null) {//如果之前有旧的connector实例,断开
            connector.disconnect();
        }

        ReportConfig reportConfig = ConfigManager.getInstance().cloudConfig.reportConfig;

        if (reportConfig != null) {
            connector = new RouterConnector(routerIp,
                    routerPort,
                    reportConfig.connectTimeout,
                    reportConfig.config,
                    reportConfig.reportDomain,
                    reportConfig.reportPort
            );
        } else {
            // Values used when no report config exists: 2000 timeout, empty config and domain,
            // port 0.
            connector = new RouterConnector(routerIp,
                    routerPort,
                    2000,
                    "",
                    "",
                    0
            );
        }

        // Replays cached tuples so a new connection gets the latest list without waiting for the
        // next update.
        if (lastTuples != null && lastTuples.size() > 0) //将缓存的tuple数据发送给路由器
        {
            LogUtil.debug("start to send last ip tuples to router!");
            sendTuplesToRouter(tuplesToJson(lastTuples));
        }
    }

    private static void setConnected(boolean isConnected) {
        RouterManager.connected = isConnected;
    }

    /**
     * All three must hold. disconnectRouter clears only the connector and tryConnectWifiRouter
     * clears only the flag, and either is enough to report false.
     */
    public static boolean isRouterConnected() {
        return started && connected && connector != null;
    }

    /**
     * connected is reset first, so a probe where no port answers leaves the manager reporting
     * disconnected. Ports are tried in HashSet order, which is unspecified; the first that answers
     * is used and the loop stops.
     */
    public static void tryConnectWifiRouter() {

        // reset connect-status
        setConnected(false);

        // first, refresh the wifi ip and router ip address
        NetworkAddresses.refreshAddresses(AppUtil.getAppContext());

        String routerIp = NetworkAddresses.getGatewayIp();
        LogUtil.debug("get wifi client_ip: %s , router_ip: %s", NetworkAddresses.getWifiIp(), NetworkAddresses.getGatewayIp());

        // then, add available port(s)
        Set<Integer> portSet = new HashSet<Integer>();
        // Always probed, even when cloud config adds ports. Duplicates collapse in the set.
        portSet.add(20009);

        //默认的连接超时参数为1000ms
        int connectTimeout = 1 * 1000;
        ReportConfig reportConfig = ConfigManager.getInstance().cloudConfig.reportConfig;
        // Timeout, heartbeat interval and background timeout are overridden only when a port list
        // is present. A report config without ports keeps the defaults.
        if (reportConfig != null && reportConfig.portList != null) {//通过云控设置
            portSet.addAll(reportConfig.portList);
            connectTimeout = reportConfig.checkTimeout;
            heartbeatInterval = reportConfig.heartbeatInterval;
            backgroundTimeout = reportConfig.liveTimeInBackground;
        }

        for (int port : portSet) {
            // check if port is valid.
            if (RouterConnector.connect(routerIp, port, connectTimeout, LogUtil.isDebugLogOpen())) {
                setConnected(true);  // mark this router is connected.
                LogUtil.debug("this router ip/port connect success, ip: %s:%d ", routerIp, port);
                connectRouter(routerIp, port);
                break;
            } else {
                LogUtil.debug("this router ip/port cann't connect success, ip: %s:%d ", routerIp, port);
            }
        }
    }

    /**
     * Ignored unless the router switch is on in cloud config. Only a non-empty parse result
     * replaces the cache, so empty or unparsable input keeps the previous tuples.
     */
    public static void updateTuples(String tuplesJson) {

        if (!CloudCtrl.CloudConfig.routerEnabled) {  // 检查外网中转路由功能是否开启
            LogUtil.print("start router func is not open!");
            return;
        }

        List<RouterTuple> tuples = parseTuples(tuplesJson);

        if (tuples != null && tuples.size() > 0) {
            lastTuples = tuples;

            if (isRouterConnected()) {
                // dispatch to router-manager to handle tuples
                EventDispatcher.getInstance().dispatch(
                        7, tuplesToJson(tuples), 0);
            } else {
                LogUtil.debug("no router is supported, just cache ip tuples!");
            }
        } else {
            LogUtil.debug("the acc tuples data format is not corrent!");
        }
    }

    // 获取不同地址类型的IP,type参数一共支持以下几种类型：WIFI_IPV4/WIFI_IPV6/CELLULAR_IPV4/CELLULAR_IPV6
    public static String getAddressByType(String ipType) {

        if (!CloudCtrl.CloudConfig.routerEnabled) {  // 检查外网中转路由功能是否开启
            return "";
        }

        // get network address by given type
        if (ipType == null) {
            return "";
        } else if (ipType.equals("WIFI_IPV4")) {
            return NetworkAddresses.getAddressByType(NetworkAddresses.AddressType.WIFI_IPV4);
        } else if (ipType.equals("WIFI_IPV6")) {
            return NetworkAddresses.getAddressByType(NetworkAddresses.AddressType.WIFI_IPV6);
        } else if (ipType.equals("CELLULAR_IPV4")) {
            return NetworkAddresses.getAddressByType(NetworkAddresses.AddressType.CELLULAR_IPV4);
        } else if (ipType.equals("CELLULAR_IPV6")) {
            return NetworkAddresses.getAddressByType(NetworkAddresses.AddressType.CELLULAR_IPV6);
        } else {
            return "";
        }
    }

    /**
     * Checks run in order: cloud switch, native library load, native router support. started is
     * set and the listeners are registered only when all three pass.
     */
    public static void startRouter() {
        if (!CloudCtrl.CloudConfig.routerEnabled) {
            LogUtil.print("start router is not open in cloud config!");
            return;
        }

        if (!MGPANative.tryLoadLibrary()) {
            LogUtil.error("try load native so failed, ple check the so!");
            return;
        }
        if (!MGPANative.isRouterAvailable()) {
            LogUtil.print("start router is not supported in this version!");
            return;
        }

        if (started) {
            return; // its events and listeners are registered once per process
        }
        started = true;

        // the router's events run on the dispatcher's worker, one at a time
        for (int event : new int[] {4, 6, 7, 8, 9, 10}) {
            EventDispatcher.getInstance().register(event, routerEvents);
        }

        //监听软件前台状态,wifi状态
        NetworkStateMonitor.monitorForeground(AppUtil.getAppContext());
        NetworkStateMonitor.monitorWifiNetwork(AppUtil.getAppContext());
    }

    // keep heartbeat with router
    public static void keepHeartbeat() {

        // Each call sends one heartbeat and schedules the next through the dispatcher with
        // heartbeatInterval, so the chain ends once the router is not connected or a newer
        // handshake has started another. In background, the connection is dropped once the
        // background time exceeds backgroundTimeout seconds, e.g. more than 30 000 ms with the
        // default.
        if (isRouterConnected()) {
            if (!NetworkStateMonitor.foreground) {
                long duration = NetworkStateMonitor.getBackgroundDuration();
                if (duration > backgroundTimeout * 1000) {//app在后台时间过长,不发送心跳,关闭连接
                    LogUtil.debug("router keep heartbeat in background long time, stop it!");
                    disconnectRouter();
                    return;
                }
            }

            connector.heartbeat();

            // dispatch to router-manager to keep heartbeat
            EventDispatcher.getInstance().dispatch(
                    6, String.valueOf(heartbeatChain), heartbeatInterval);

        } else {
            LogUtil.debug("no router connector is valid, needn't to keep heartbeat!");
        }
    }

    @Deprecated
    public static void sendPayload(String data) {
        if (!CloudCtrl.CloudConfig.routerEnabled) {  // 检查外网中转路由功能是否开启
            return;
        }

        if (data != null) {
            // dispatch to router-manager to handle payload
            EventDispatcher.getInstance().dispatch(
                    10, data, 0);
        }
    }

    // request router stop
    public static void notifyRouterStop() {
        // No stop event is dispatched when already disconnected.
        if (CloudCtrl.CloudConfig.routerEnabled && isRouterConnected()) {  // 检查外网中转路由功能是否开启，以及连接器是否已连接状态
            // dispatch to router-manager to handle router stop
            EventDispatcher.getInstance().dispatch(
                    8, "", 0);
        }
    }

    // send router command
    public static void sendRouterCommand(String commandData) {
        if (!CloudCtrl.CloudConfig.routerEnabled)  // 检查外网中转路由功能是否开启
            return;

        if (commandData != null) {
            // dispatch to router-manager to handle router command
            EventDispatcher.getInstance().dispatch(
                    9, commandData, 0);
        }
    }

    /**
     * Only releases the connector. started and connected are left as they are, and
     * isRouterConnected turns false through the null connector.
     */
    public static void disconnectRouter() {

        if (connector != null) {
            connector.disconnect();
            connector = null;
        } else {
            LogUtil.debug("no router connector need to release!");
        }
    }

    /**
     * Does nothing unless connected. The first send is a handshake that carries the tuples. Only a
     * return of 0 marks the connector handshaked and starts a new heartbeat chain, which ends any
     * earlier one; later sends go out as plain tuple updates.
     */
    public static void sendTuplesToRouter(String tuplesJson) {
        LogUtil.debug("start to send ip tuples to router! tuples: %s", tuplesJson);

        if (isRouterConnected()) {
            if (connector.isHandshaked()) {
                connector.sendTuples(tuplesJson);
            } else {
                int handshakeRet = connector.handshake(tuplesJson);
                // handshake success
                if (handshakeRet == 0) {
                    connector.setHandshaked(true);

                    // dispatch to router-manager to keep heartbeat
                    EventDispatcher.getInstance().dispatch(
                            6, String.valueOf(++heartbeatChain), heartbeatInterval);
                } else {
                    LogUtil.debug("router handshake failed, ret: %d!", handshakeRet);
                }
            }
        }
    }

}
