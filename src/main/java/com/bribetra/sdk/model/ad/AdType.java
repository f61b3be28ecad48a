/*
 * Plain holder of one id, compared by identity, not id.
 */
package com.bribetra.sdk.model.ad;

public class AdType {

    public String id;
}
