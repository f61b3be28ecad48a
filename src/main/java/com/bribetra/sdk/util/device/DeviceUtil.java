/*
 * Names the platform, always the fixed string Android.
 */
package com.bribetra.sdk.util.device;

public class DeviceUtil {

    public static String getPlatform() {
        return "Android";
    }
}
