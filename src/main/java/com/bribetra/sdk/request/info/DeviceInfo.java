/*
 * Plain holder of device fields: identifiers, user agent, OS, screen, network, locale and hardware
 * details. Boxed fields such as limitAdTracking, networkType and networkSubtype can stay null when
 * unknown, while the primitive screen fields default to zero.
 */
package com.bribetra.sdk.request.info;

public class DeviceInfo {

    public String androidId;
    public String advertisingId;
    public Boolean limitAdTracking;
    public String userAgent;
    public String platform;
    public String osVersion;
    public String imei;
    public String imeiSha1;
    public String macAddress;
    public String macAddressSha1;
    public int screenWidth;
    public int screenHeight;
    public int screenDpi;
    public float screenDensity;
    public Integer networkType;
    public Integer networkSubtype;
    public String networkOperator;
    public String networkOperatorName;
    public String countryCode;
    public String language;
    public String manufacturer;
    public String model;
    public String product;
    public String cpuAbi;
}
