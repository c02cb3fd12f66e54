package com.dynamic.load;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.alvilin.base.setting.ApplicationInfo;

/**
 * Stand-in for the plug-in host's base activity. Here the plug-in runs as a plain activity, so
 * {@code that} is the activity itself. Before the plug-in's own onCreate code runs, the screen
 * and context facts the plug-in reads from ApplicationInfo are filled in. Back is offered to the
 * plug-in's onKeyBackPressed() first and finishes the activity only when that returns false.
 */
public class DLBasePluginFragmentActivity extends Activity {

    protected Activity that = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ApplicationInfo.sContext = getApplicationContext();
        ApplicationInfo.sDensity = dm.density;
        ApplicationInfo.sWidthPixels = dm.widthPixels;
        ApplicationInfo.sHeightPixels = dm.heightPixels;
    }

    /**
     * Returns true when the plug-in handled Back itself.
     */
    public boolean onKeyBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!onKeyBackPressed()) {
            super.onBackPressed();
        }
    }
}
