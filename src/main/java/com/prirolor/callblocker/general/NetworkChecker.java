/*
 * Decides whether the app may use the network now. It needs an active network and reads the
 * "pref_only_on_wifi" preference from the default shared preferences. A missing
 * ConnectivityManager or no active network gives false.
 */
package com.prirolor.callblocker.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class NetworkChecker {

    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isNetworkUsable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        boolean onlyOnWifi = preferences.getBoolean("pref_only_on_wifi", false);

        // With the Wi-Fi-only preference on and both network infos present, the two checks
        // together are true exactly when Wi-Fi is connected, whatever the mobile state. If either
        // info is null, the active network's state decides instead.
        if (onlyOnWifi) {
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && mobile != null) {
                boolean isWifiConnectedOnly = wifi.isConnected() && !mobile.isConnected();
                boolean isWifiAndMobileConnected = wifi.isConnected() && mobile.isConnected();
                return isWifiConnectedOnly || isWifiAndMobileConnected;
            } else {
                return networkInfo.isConnected();
            }
        } else {
            return networkInfo.isConnected();
        }
    }
}
