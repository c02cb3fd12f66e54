/*
 * Checks two device settings. The first is the decoder type that a fresh MusicVideoView reports,
 * both by default and after the "tv_decoder" system setting is written. The second is the up/down
 * key setting, which follows the "switch_provider_config" online parameter unless the device model
 * appears in that parameter's not_support_model list. A value stored through setUpDownKeySetting
 * then takes over from both.
 */
package com.alvilin.music.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.music.widget.MusicVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void decoderAndUpDownKeyDefaultsAndStoredValues() {
        Application app = RuntimeEnvironment.getApplication();
        // OnlineParamsLoader.getJson returns null while ApplicationInfo.sContext is unset, so it
        // points at the application before any online parameter is looked up.
        ApplicationInfo.sContext = app;
        // no soft decoder on this device: the hardware decoder (1) unless tv_decoder says otherwise
        assertEquals(1, new MusicVideoView(app).getDecoderType());
        // Writing 0 selects the other decoder, and the next view built reads it.
        Settings.System.putInt(app.getContentResolver(), "tv_decoder", 0);
        assertEquals(0, new MusicVideoView(app).getDecoderType());

        // With nothing stored and no online parameter, the setting is 0.
        assertEquals(0, SettingsHelper.getUpDownKeySetting(app));
        String config = "{\"video_up_down_key_select_episode\": 1, \"not_support_model\": \"%s\"}";
        // An empty not_support_model list excludes no model, so the online value 1 applies.
        online(app, String.format(config, ""));
        assertEquals(1, SettingsHelper.getUpDownKeySetting(app));
        // Once Build.MODEL is in the comma-separated list, the online value is ignored and the
        // setting falls back to 0.
        online(app, String.format(config, "other, " + Build.MODEL));
        assertEquals(0, SettingsHelper.getUpDownKeySetting(app));
        // A stored value wins even on a listed model.
        SettingsHelper.setUpDownKeySetting(app, 1);
        assertEquals(1, SettingsHelper.getUpDownKeySetting(app));
    }

    /**
     * Writes under the key the code reads from "online_params" (OnlineParamsLoader.PREFS_NAME).
     * commit() writes synchronously, so the next assertion sees the new config.
     */
    private static void online(Context context, String config) {
        context.getSharedPreferences("online_params", Context.MODE_PRIVATE).edit()
                .putString("switch_provider_config", config).commit();
    }
}
