/*
 * Reacts to broadcasts carrying a network-info extra and, when that network reports connected,
 * reads the current Wi-Fi SSID from WifiManager.
 */
package com.selrorex.triccyx.relay.Configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {

    @Override
  public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // Intents without the extra yield null and are ignored.
        if (networkInfo != null && networkInfo.isConnected()) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();

        }
    }
}
