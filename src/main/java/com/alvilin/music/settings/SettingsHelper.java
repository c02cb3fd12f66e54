/*
 * Reads and writes playback preferences in Android system settings: the decoder, the up/down key
 * behaviour and the last music label. When a key is unset, defaults come from player capabilities
 * or from the online switch_provider_config parameter.
 */
package com.alvilin.music.settings;

import android.content.Context;
import android.provider.Settings;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.base.util.StringUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import org.json.JSONObject;

public class SettingsHelper {

    /**
     * The computed default is used only when no tv_decoder value is stored.
     */
    public static final int getDecoderSetting(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "tv_decoder", getDefaultDecoder());
    }

    public static final void setUpDownKeySetting(Context context, int keyConfig) {
        Settings.System.putInt(context.getContentResolver(), "up_down_key_setting", keyConfig);
    }

    public static final String getLastLabel() {
        return Settings.System.getString(ApplicationInfo.sContext.getContentResolver(), "music_last_label");
    }

    /**
     * A null or empty label is stored as an empty string rather than removed; the result is
     * whether the write succeeded.
     */
    public static final boolean setLastLabel(String label) {
        if (!StringUtil.isEmptyString(label)) {
            return Settings.System.putString(ApplicationInfo.sContext.getContentResolver(), "music_last_label", label);
        } else {
            return Settings.System.putString(ApplicationInfo.sContext.getContentResolver(), "music_last_label", "");
        }
    }

    /**
     * Yields 0 only when software decoding is supported and hardware decoding is not the default;
     * otherwise 1.
     */
    public static final int getDefaultDecoder() {
        return (AbsMediaPlayer.isSupportSoftDecode() && !AbsMediaPlayer.isDefaultUseHardwareDecode()) ? 0 : 1;
    }

    public static final int getUpDownKeySetting(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "up_down_key_setting", getDefaultUpDownKey(context));
    }

    /**
     * Returns 1 only when video_up_down_key_select_episode is 1 and not_support_model is empty or
     * not matched by findFeature; a missing config or a parse failure leaves 0.
     */
    private static int getDefaultUpDownKey(Context context) {
        int result = 0;
        String jsonStr = OnlineParamsLoader.getJson("switch_provider_config");
        if (!StringUtil.isEmptyString(jsonStr)) {

            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.optInt("video_up_down_key_select_episode") == 1) {
                    String notSupportStr = jsonObject.optString("not_support_model");
                    if (StringUtil.isEmptyString(notSupportStr) || !AbsMediaPlayer.findFeature(notSupportStr)) {
                        result = 1;
                    }
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
