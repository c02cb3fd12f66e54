/*
 * Callback fired after the video surface is created or changed.
 */
package com.alvilin.music.widget;

/**
 * surface listener
 */
public interface OnSurfaceCreatedListener {
    void onSurfaceCreated();
}
