/*
 * Plain holder for an advertising ID and a limit-ad-tracking flag, false until set.
 */
package com.bribetra.sdk.model;

public class AdvertisingIdInfo {

    public String advertisingId;
    public boolean limitAdTracking;
}
