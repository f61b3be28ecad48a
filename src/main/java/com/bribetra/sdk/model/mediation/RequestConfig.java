/*
 * Country plus an extended-data flag that is false until set.
 */
package com.bribetra.sdk.model.mediation;

public class RequestConfig {

    public String country;
    public boolean extendedDataAllowed = false;

    public boolean isExtendedDataAllowed() {
        return this.extendedDataAllowed;
    }
}
