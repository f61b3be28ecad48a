package com.bribetra.sdk.util.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device's IMEI and Wi-Fi MAC address; null where the device gives none or a permission is
 * missing.
 */
public class HardwareIdentifiers {

    // What Android gives in place of a MAC address that it hides.
    private static final String HIDDEN_MAC_ADDRESS = "02:00:00:00:00:00";

    public static String getImei(Context context) {
        try {
            // A SecurityException is thrown without READ_PHONE_STATE, or where the app may not
            // read device identifiers.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The IMEI's digits only.
     */
    public static String getNormalizedImei(Context context) {
        String imei = getImei(context);
        // For example, "35-209900-176148-1" becomes "352099001761481".
        return imei == null ? null : imei.replaceAll("[^0-9]", "");
    }

    public static String getMacAddress(Context context) {
        try {
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // getConnectionInfo may give null, which is treated as no address.
            String macAddress = info == null ? null : info.getMacAddress();
            // The hidden placeholder becomes null, so it is never sent as if it were the device's
            // address.
            return HIDDEN_MAC_ADDRESS.equals(macAddress) ? null : macAddress;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The MAC address's hex digits only, upper-cased.
     */
    public static String getNormalizedMacAddress(Context context) {
        String macAddress = getMacAddress(context);
        // For example, "a4:5e:60:e8:8f:1c" becomes "A45E60E88F1C". A fixed locale keeps the result
        // the same whatever the default locale is.
        return macAddress == null ? null : macAddress.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }
}
