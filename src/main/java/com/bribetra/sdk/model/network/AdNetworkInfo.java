/*
 * Plain holder of an ad network's id and class name.
 */
package com.bribetra.sdk.model.network;

public class AdNetworkInfo {

    public String id;
    public String className;
}
