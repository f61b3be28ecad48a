package com.bribetra.sdk.manager.advertising;

import com.bribetra.sdk.model.AdvertisingIdInfo;

/**
 * Stand-in for the advertising ID service: on a phone the ID comes from Google Play services,
 * which is not part of this library. It gives the ID as last handed in, null until then.
 */
public class AdvertisingIdProvider {

    private static final AdvertisingIdProvider instance = new AdvertisingIdProvider();

    /**
     * This is volatile so that a value handed in on one thread is seen by the request threads.
     */
    private volatile AdvertisingIdInfo advertisingIdInfo;

    public static AdvertisingIdProvider getInstance() {
        return instance;
    }

    /**
     * This is null until an ID has been handed in, or after null is handed in.
     */
    public AdvertisingIdInfo getAdvertisingIdInfo() {
        return this.advertisingIdInfo;
    }

    public void setAdvertisingIdInfo(AdvertisingIdInfo advertisingIdInfo) {
        this.advertisingIdInfo = advertisingIdInfo;
    }
}
