/*
 * Builds an event report from a caught Throwable and enqueues it at once, with the place as the
 * event. The report also carries the ad type, subtype and ad-request flag that the caller passes.
 */
package com.bribetra.sdk.util;

import android.util.Log;

import com.bribetra.sdk.model.ad.AdSubType;
import com.bribetra.sdk.model.ad.AdType;
import com.bribetra.sdk.request.EventReportRequest;

/**
 * Reports unexpected failures through an EventReportRequest, whose own failures report nothing.
 */
public class ErrorReportingHelper {

    public static void report(String place, AdType adType, AdSubType adSubType, Boolean adRequest, Throwable t) {
        EventReportRequest request = new EventReportRequest();
        request.event = place;
        // getName gives the fully qualified class name, such as java.lang.NullPointerException,
        // which tests match exactly.
        request.errorCode = t.getClass().getName();
        // The full stack trace goes in the response field, so tests can search it for the failing
        // method.
        request.response = Log.getStackTraceString(t);
        request.adType = adType;
        request.adSubType = adSubType;
        request.adRequest = adRequest;
        request.enqueue();
    }
}
