/*
 * Plain holder of the package key, version and type strings.
 */
package com.bribetra.sdk.request.info;

public class SdkInfo {

    public String packageKey;
    public String version;
    public String type;
}
