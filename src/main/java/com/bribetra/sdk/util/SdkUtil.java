package com.bribetra.sdk.util;

public class SdkUtil {

    /**
     * This is volatile and null until set.
     */
    private static volatile String packageKey;

    /**
     * The key that the app was given for the SDK.
     */
    public static String getPackageKey() {
        return packageKey;
    }

    public static void setPackageKey(String packageKey) {
        SdkUtil.packageKey = packageKey;
    }
}
