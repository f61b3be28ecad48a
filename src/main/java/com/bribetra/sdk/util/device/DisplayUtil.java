/*
 * Reads display metrics such as size and density from the context's resources.
 */
package com.bribetra.sdk.util.device;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
