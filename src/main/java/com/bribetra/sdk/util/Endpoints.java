package com.bribetra.sdk.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The tracking server's report URLs. They start on https:// and move to http:// once
 * useFallback() is called; pointing them at a host starts again from https://.
 */
public class Endpoints {

    /**
     * Both fields are volatile because request threads read them while callers set them.
     */
    private static volatile String host;
    private static volatile boolean fallback = false;

    public static void setHost(String host) {
        Endpoints.host = host;
        Endpoints.fallback = false;
    }

    public static boolean needsFallback() {
        // This is true while still on https, that is, while a switch to http is still available.
        return !fallback;
    }

    public static void useFallback() {
        fallback = true;
    }

    public static URL getClickUrl() throws MalformedURLException {
        return getUrl("click");
    }

    public static URL getImpressionUrl() throws MalformedURLException {
        return getUrl("impression");
    }

    public static URL getEventReportUrl() throws MalformedURLException {
        return getUrl("event-report");
    }

    public static URL getFillRateReportUrl() throws MalformedURLException {
        return getUrl("fill-rate-report");
    }

    public static URL getLiarNetworkReportUrl() throws MalformedURLException {
        return getUrl("liar-network-report");
    }

    private static URL getUrl(String path) throws MalformedURLException {
        return new URL((fallback ? "http" : "https") + "://" + host + "/" + path);
    }
}
