/*
 * Reads the active network's info from the connectivity service. A SecurityException is turned
 * into null, so callers treat a missing permission like having no network.
 */
package com.bribetra.sdk.util.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateUtil {

    /**
     * Null with no active network, or without ACCESS_NETWORK_STATE.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }
}
