/*
 * Plain holder of a mediated network's name, network info and custom value.
 */
package com.bribetra.sdk.model.mediation;

import com.bribetra.sdk.model.network.AdNetworkInfo;

public class MediationResult {

    public String networkName;
    public AdNetworkInfo adNetwork;
    public String customValue;
}
