/*
 * Keeps placement IDs in one shared instance whose methods lock on it, so any thread can set or
 * read them.
 */
package com.bribetra.sdk.util.platform;

import com.bribetra.sdk.model.ad.AdType;

import java.util.HashMap;
import java.util.Map;

/**
 * The placement IDs that the app set, one per ad type.
 */
public class PlatformUtil {

    private static final PlatformUtil instance = new PlatformUtil();

    /**
     * AdType overrides neither equals nor hashCode, so a lookup finds only the same AdType object
     * that was stored, not another with an equal id.
     */
    private final Map<AdType, String> placementIds = new HashMap<>();

    public static PlatformUtil getInstance() {
        return instance;
    }

    public synchronized String getPlacementId(AdType adType) {
        return this.placementIds.get(adType);
    }

    public synchronized void setPlacementId(AdType adType, String placementId) {
        this.placementIds.put(adType, placementId);
    }
}
