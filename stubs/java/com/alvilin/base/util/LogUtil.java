// Stand-in for the host library's LogUtil: thin wrappers over android.util.Log.
package com.alvilin.base.util;

import android.util.Log;

public class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /** Trace message about a notable event (e.g. a reconnect); logged at warning level. */
    public static void t(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
