package com.alvilin.music.widget;

/**
 * Receives the buffering state (1 stalled, 2 moving again) and the playing position with the
 * duration.
 */
public interface VideoStateListener {
    void onBufferingStateChanged(int state, int extra);

    void onProgress(int position, int duration);
}
