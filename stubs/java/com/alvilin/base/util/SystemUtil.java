// Stand-in for the host library's SystemUtil: tells whether the active network is a mobile one.
package com.alvilin.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtil {
    private SystemUtil() {
    }

    /** True when the active network is connected and of type TYPE_MOBILE. */
    @SuppressWarnings("deprecation")
    public static boolean isMobileNetwork(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected()
                    && info.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (SecurityException e) {
            // no ACCESS_NETWORK_STATE permission: treat as not mobile
            return false;
        }
    }
}
