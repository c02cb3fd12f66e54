package com.alvilin.music.widget;

/**
 * Receives player error and info codes as what and extra.
 */
public interface VideoStateListener {
    void onError(int what, int extra);

    void onInfo(int what, int extra);
}
