/*
 * Reads the Wi-Fi IPv4 address and DHCP gateway from WifiManager, finds IPv6 and cellular
 * addresses by scanning network interfaces, and reports which network type is up. Results are
 * cached in public static strings, where an empty string means not read yet, so each getter reads
 * once and retries only while the value stays empty. RouterManager calls refreshAddresses to
 * overwrite the Wi-Fi and gateway values before it takes the gateway as the router address.
 * Interface scans use the Wi-Fi IPv4 address to tell the Wi-Fi interface apart from the others.
 */
package com.belmeno.mgpa.l;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkAddresses {

	public enum AddressType{
		CELLULAR_IPV4,
		CELLULAR_IPV6,
		WIFI_IPV4,
		WIFI_IPV6
	}
	
    /**
     * These are shared across the process and public, so other code may read or set them. An empty
     * string marks a value as not read yet, and the getters below read it only on that condition.
     */
    public static String gatewayIp = "";
    public static String wifiIp = "";
    public static String cellularIpv4 = "";
    public static String cellularIpv6 = "";

    public static String getGatewayIp(){
        if(TextUtils.isEmpty(gatewayIp)){
            gatewayIp = readGatewayIp(AppUtil.getAppContext());
        }

        return gatewayIp;
    }

    /**
     * Takes the first octet from the lowest byte, the order WifiManager and DhcpInfo use, e.g.
     * 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intToIp(int i) {
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF);
    }

    /**
     * A null ipType matches no branch and yields an empty string.
     */
    public static String getAddressByType(AddressType ipType){
        // Wi-Fi's IPv4 comes from WifiManager, its IPv6 from its interface.
        if(ipType == AddressType.WIFI_IPV4){
            return getWifiIp();
        }else if(ipType == AddressType.WIFI_IPV6){
            return fetchInterfaceAddress(true, true);
        }else if(ipType == AddressType.CELLULAR_IPV4){
            return getCellularIp(false);
        }else if(ipType == AddressType.CELLULAR_IPV6){
            return getCellularIp(true);
        }else {
            return "";
        }
    }

    // Get the first non-loopback IP address of the given family, on Wi-Fi's interface (the one
    // holding Wi-Fi's IPv4 address) or, for cellular, on any other
    private static String fetchInterfaceAddress(boolean useIPv6, boolean onWifi) {
        try {
            // getByInetAddress returns null when no interface holds the Wi-Fi address. Then no
            // interface equals wifiIntf, so a Wi-Fi scan finds nothing and a cellular scan covers
            // every interface.
            NetworkInterface wifiIntf = NetworkInterface.getByInetAddress(InetAddress.getByName(readWifiIp(AppUtil.getAppContext())));
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Keeps only the Wi-Fi interface when onWifi is true, and only the other
                // interfaces when it is false.
                if (intf.equals(wifiIntf) != onWifi) {
                    continue;
                }
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // The first match in enumeration order wins. IPv6 scope is not checked, so a
                    // link-local address, printed with its %interface suffix, can be returned.
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (useIPv6) {
                            if (addr instanceof Inet6Address)
                                return sAddr;
                        } else {
                            if (addr instanceof Inet4Address) {
                                return sAddr;
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
        }

        // Reached when nothing matches or an IOException is thrown, so callers get an empty string
        // and the cached getters try again on their next call.
        return "";
    }

    /**
     * Rereads the Wi-Fi and gateway addresses every time and replaces the cached values; the
     * cellular caches are left as they are.
     */
    public static void refreshAddresses(Context context){
        wifiIp = readWifiIp(context);
        gatewayIp = readGatewayIp(context);
    }

    public static String getWifiIp(){
        if(TextUtils.isEmpty(wifiIp)){
            wifiIp = readWifiIp(AppUtil.getAppContext());
        }

        return wifiIp;
    }

    // 获取当前活动网络类型：0:尚未连接、1:wifi、2:数据、3:以太网
    public static String getActiveNetworkType(Context context) {
        if(context == null)
            return "0";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                return "0";
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (null == activeNetworkInfo || !activeNetworkInfo.isAvailable()) {
                return "0";
            }
            // Checks Wi-Fi, then Ethernet, then mobile, and the first one connected or connecting
            // wins, so Wi-Fi is reported whenever it is up, whatever the active network's own
            // type; if none is up, the result falls through to 0.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != networkInfo) {
                NetworkInfo.State state = networkInfo.getState();
                if (null != state) {
                    if (state == NetworkInfo.State.CONNECTED ||
                            state == NetworkInfo.State.CONNECTING) {
                        return "1";
                    }
                }
            }
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (null != networkInfo) {
                NetworkInfo.State state = networkInfo.getState();
                if (null != state) {
                    if (state == NetworkInfo.State.CONNECTED ||
                            state == NetworkInfo.State.CONNECTING) {
                        return "3";
                    }
                }
            }
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (null != networkInfo) {
                NetworkInfo.State state = networkInfo.getState();
                if (null != state) {
                    if (state == NetworkInfo.State.CONNECTED ||
                            state == NetworkInfo.State.CONNECTING) {
                        return "2";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Interfaces other than Wi-Fi's are scanned, so the result is the first address of the family
     * on any of them, not only on a cellular one.
     */
    public static String getCellularIp(boolean useIPv6) {
        String addr = "";
        if(useIPv6) {
            if (TextUtils.isEmpty(cellularIpv6)) {
                cellularIpv6 = fetchInterfaceAddress(useIPv6, false);
            }

            addr = cellularIpv6;
        }else{
            if (TextUtils.isEmpty(cellularIpv4)) {
                cellularIpv4 = fetchInterfaceAddress(useIPv6, false);
            }

            addr = cellularIpv4;
        }

        return addr;
    }

    private static String readGatewayIp(Context context){
        // Unlike readWifiIp, this has no catch, so a failure here reaches getGatewayIp or
        // refreshAddresses.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo lanInfo = wm.getDhcpInfo();
        return intToIp(lanInfo.gateway);
    }

    private static String readWifiIp(Context context){
        String wifiIP = "";

        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiIP = intToIp(wm.getConnectionInfo().getIpAddress());
        } catch (Exception ex) {
        }

        return wifiIP;
    }

    //detect if wifi is connected
    public static boolean isWifiConnected(Context context){
        boolean wifiConnected = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From API 23 the active network must offer internet and use Wi-Fi transport. Earlier
        // versions only ask the legacy Wi-Fi NetworkInfo whether it is connected, whether or not
        // it is the active network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities nwk = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if(nwk!=null){
                if(nwk.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
                    if (nwk.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                        wifiConnected = true;
                    }
                }
            }
        }else{
            wifiConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }

        return wifiConnected;
    }
}
