package com.example.ev_capture.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * The current Wi-Fi network's name and this device's address on it.
 */
public class WifiUtils {

    /** The SSID, or "" when Wi-Fi is off or not connected. */
    public static String getWifiName(Context context) {
        WifiInfo info = connection(context);
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) return "";
        return ssid;
    }

    /** The dotted IPv4 address, or "" when Wi-Fi is off or has none. */
    public static String getIpAddress(Context context) {
        WifiInfo info = connection(context);
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) return "";
        return String.format(Locale.US, "%d.%d.%d.%d",
                ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    private static WifiInfo connection(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) return null;
        return wifi.getConnectionInfo();
    }
}
