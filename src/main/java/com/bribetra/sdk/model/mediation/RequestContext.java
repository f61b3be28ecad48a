/*
 * Session context: a config, null by default, and a network name.
 */
package com.bribetra.sdk.model.mediation;

public class RequestContext {

    public RequestConfig config;
    public String networkName;
}
