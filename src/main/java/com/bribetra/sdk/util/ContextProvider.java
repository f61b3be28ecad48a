package com.bribetra.sdk.util;

import android.content.Context;

/**
 * The application Context that the SDK's caller hands in.
 */
public class ContextProvider {

    /**
     * This is volatile so that request threads see the context once it is set.
     */
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        // Keeping the application context means an Activity handed in is not held. A null argument
        // throws NullPointerException.
        ContextProvider.context = context.getApplicationContext();
    }
}
