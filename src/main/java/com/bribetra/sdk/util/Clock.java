/*
 * Gives the current time as a new Date on each call.
 */
package com.bribetra.sdk.util;

import java.util.Date;

public class Clock {

    public static Date now() {
        return new Date();
    }
}
