package com.alvilin.mediacenter.player;

import android.os.Build;
import android.view.SurfaceHolder;

import com.alvilin.base.setting.OnlineParamsLoader;

/**
 * Stand-in for the host's player abstraction. This device has no soft decoder and no NEON, so
 * every decoder type gets a SystemMediaPlayer, which hands on to android.media.MediaPlayer.
 */
public abstract class AbsMediaPlayer {

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AbsMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(AbsMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(AbsMediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AbsMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height);
    }

    public static AbsMediaPlayer getMediaPlayer(int decoderType) {
        return new SystemMediaPlayer();
    }

    public static boolean isSupportSoftDecode() {
        return false;
    }

    public static boolean hasNEON() {
        return false;
    }

    public static boolean isDefaultUseHardwareDecode() {
        return !isSupportSoftDecode();
    }

    /**
     * False: the player leaves volume to the module's own overlay.
     */
    public static boolean isUseSystemVolume() {
        return false;
    }

    public static boolean isWeboxDevice() {
        return Build.MODEL != null && Build.MODEL.toLowerCase().contains("webox");
    }

    /**
     * True when this device's model is one of the comma-separated models given.
     */
    public static boolean findFeature(String models) {
        if (models == null || Build.MODEL == null) {
            return false;
        }
        for (String model : models.split(",")) {
            if (model.trim().equalsIgnoreCase(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The online parameter under key as an int, else the default.
     */
    public static int getPlayerTimeoutFromUmeng(String key, int defaultValue) {
        try {
            String value = OnlineParamsLoader.getJson(key);
            if (value != null) {
                return Integer.parseInt(value.trim());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public abstract void setOnPreparedListener(OnPreparedListener listener);

    public abstract void setOnErrorListener(OnErrorListener listener);

    public abstract void setOnCompletionListener(OnCompletionListener listener);

    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * startPosition is the offset in ms a soft decoder starts at.
     */
    public abstract void setDataSource(String url, int startPosition) throws Exception;

    public abstract void setDisplay(SurfaceHolder holder);

    /**
     * format is the soft decoder's pixel format.
     */
    public abstract void setDisplay(SurfaceHolder holder, int format);

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void seekTo(int msec);

    public abstract void release();

    public abstract boolean isPlaying();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract int getFrameRate();
}
