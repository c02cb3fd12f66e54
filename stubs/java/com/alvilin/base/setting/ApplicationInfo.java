// Stand-in for the host library's ApplicationInfo: process-wide context and screen metrics,
// filled in by the plug-in host (or its stand-in) before the module runs.
package com.alvilin.base.setting;

import android.content.Context;

public class ApplicationInfo {
    public static Context sContext;
    public static float sDensity;
    public static int sWidthPixels;
    public static int sHeightPixels;

    private ApplicationInfo() {
    }
}
