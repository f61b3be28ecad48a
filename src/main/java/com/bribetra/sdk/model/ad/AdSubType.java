/*
 * Plain holder of one id string for an ad subtype.
 */
package com.bribetra.sdk.model.ad;

public class AdSubType {

    public String id;
}
