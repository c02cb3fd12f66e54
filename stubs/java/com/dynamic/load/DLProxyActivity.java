package com.dynamic.load;

import android.app.Activity;

/**
 * Stand-in for the plug-in host's proxy activity. The module only tests contexts with instanceof.
 */
public class DLProxyActivity extends Activity {
}
