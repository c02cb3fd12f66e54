// Stand-in for the host library's OnlineParamsLoader: reads online parameters that the host
// stored as JSON strings in the SharedPreferences file "online_params".
package com.alvilin.base.setting;

import android.content.Context;

public class OnlineParamsLoader {
    /** Name of the SharedPreferences file the host writes the online parameters to. */
    public static final String PREFS_NAME = "online_params";

    private OnlineParamsLoader() {
    }

    /** Returns the string stored under key, or null when there is none or no context is set. */
    public static String getJson(String key) {
        Context context = ApplicationInfo.sContext;
        if (context == null || key == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}
