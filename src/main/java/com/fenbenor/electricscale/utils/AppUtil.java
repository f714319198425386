/*
 * Reads the Wi-Fi gateway address as dotted text and gives null-or-empty checks for strings and
 * lists.
 */
package com.fenbenor.electricscale.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.List;

public class AppUtil {

    /**
     * 路由器ip（Wi-Fi 的网关）
     */
    public static String getRouterIp(Context context) {
        // The gateway int is split low byte first, so 0x0100007F gives 127.0.0.1.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // gateway 以小端序保存ip
        return HexUtil.getIpShow(HexUtil.int2byteLitEndia(wifiManager.getDhcpInfo().gateway, 4));
    }

    /**
     * Both null and zero length count as empty, while a string of spaces does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }
}
