/*
 * Plain holder of a request count, zero until set.
 */
package com.bribetra.sdk.model.config;

public class FillRateInfo {

    public int requestCount;
}
