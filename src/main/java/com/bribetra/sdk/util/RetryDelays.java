package com.bribetra.sdk.util;

public class RetryDelays {

    /**
     * In ms: one more second for each try when backing off, a short fixed delay otherwise.
     */
    public static int getDelay(int retryCount, boolean backOff) {
        // For example, try 3 with backing off waits 3000 ms, and try 0 waits nothing.
        return backOff ? retryCount * 1000 : 500;
    }
}
