/*
 * Asks Android's WebSettings for the default WebView user agent of the given context.
 */
package com.bribetra.sdk.util.platform;

import android.content.Context;
import android.webkit.WebSettings;

public class UserAgentUtil {

    /**
     * The browser's default user agent.
     */
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
